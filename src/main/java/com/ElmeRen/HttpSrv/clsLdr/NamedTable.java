/*
 * Pairs a name with a Hashtable. getInitParams and getClassName return the same two fields as
 * getTable and getName.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import java.util.Hashtable;

public class NamedTable
{
    private final Hashtable table;
    private final String name;
    /**
     * Any '/' in the name is replaced with '_' after a warning, so "a/b" becomes "a_b". A null
     * name is kept as null, and a null table becomes a new empty Hashtable, so getTable never
     * returns null.
     */
    public NamedTable( String name, Hashtable table )
    {
        if( name!=null&&name.indexOf( '/' )>=0 )
        {
            LoaderSettings.logWarning( "Warning: alias name contains '/' , " +
                    "replaced with '_' "+name );
            name=name.replace( '/','_' );
        }
        this.name=name;
            this.table=table==null?new Hashtable():table;
    }
    public final Hashtable getTable()
    {
        return this.table;
    }
    public final String getName()
    {
        return this.name;
    }
    public final Hashtable getInitParams()
    {
        return this.table;
    }
    public final String getClassName()
    {
        return this.name;
    }
}
