/*
 * Node visitor that, for each URL whose entry and target are both non-null, asks the config to
 * remove that URL's mapping of type 6.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.HttpSrv.util.MapEntry;
import com.ElmeRen.HttpSrv.util.NodeVisitor;

class ReloadListener implements NodeVisitor
{
	private final WebAppConfig config;
    ReloadListener( WebAppConfig context )
	{
        this.config=context;
    }
	public void visit( String url, MapEntry me )
	{
		if( me==null||me.getTarget()==null ) return; 
		config.removeMappingOfType( 6,url ); 
    }
}
