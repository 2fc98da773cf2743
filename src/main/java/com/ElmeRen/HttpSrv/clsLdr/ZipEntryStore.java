/*
 * Zip entry handler that reads each entry fully and stores its bytes in the shared table under the
 * entry name.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import java.util.Hashtable;
import java.util.zip.ZipInputStream;

class ZipEntryStore implements ZipEntryHandler
{
	private final Hashtable store;
	public ZipEntryStore( Hashtable store )
	{
        this.store=store;
    }
	/**
	 * A read failure is logged and the entry left out of the table. It returns true in both the
	 * success and the failure case.
	 */
	public boolean handleEntry( String entryName,ZipInputStream zis )
	{
		byte bytes[]=null;
		try
		{
			bytes=StreamUtil.readAllBytes( zis );
		}
		catch( Exception ex1 )
		{
			LoaderSettings.logError( "Error read zipentry",ex1 );
			return true;
		}
		this.store.put( entryName,bytes );
		return true;
	}
}
