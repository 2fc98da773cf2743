/*
 * Reads a whole zip file into an in-memory name-to-bytes table the first time any entry is needed,
 * then answers lookups from that table. Loading goes through ZipUtil.readZipFile with a
 * ZipEntryStore filling the table. clearEntries empties the table and resets the loaded flag, so
 * the next access reads the file again. The loaded flag and the table are changed together under
 * the table's lock.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ZipSource
{
	private final File zipFile;
	private final Hashtable entries;
	private boolean loaded;
	public ZipSource( File zipFile )
	{
		this.loaded=false;
        this.zipFile=zipFile;
        this.entries=new Hashtable();
	}
	/**
	 * The "" lookup only forces the full load; its result is ignored.
	 */
	public final boolean containsEntry( String ename ) throws IOException
	{
		if( !loaded )
            loadEntry( "" );//force entire file loaded
        return ( entries.get( ename )!=null );
	}
	/**
	 * loaded is checked again under the entries lock, so the file is read once even under
	 * concurrent calls. If reading throws, loaded stays false and the next call retries.
	 */
	private final synchronized byte[] loadEntry( String entryName ) throws IOException {
        byte[] bytes;
        synchronized( entries )
        {
            if( !this.loaded )
            {
                ZipEntryHandler zipLoader=new ZipEntryStore( entries );
                ZipUtil.readZipFile( zipFile,zipLoader );
                this.loaded=true;
            }
            bytes=( byte[] )entries.get( entryName );
        }
        return bytes;
    }
	/**
	 * Runs under the same lock as loading, so a clear never interleaves with a load in progress.
	 */
	public final void clearEntries( boolean clearCache )
	{
        synchronized( entries )
        {
            entries.clear();
            loaded=false;
        }
    }
	public InputStream openStream() throws IOException
	{
        return new FileInputStream( zipFile );
	}
	/**
	 * After a load failure it logs and returns whatever keys are present, possibly none.
	 */
	public final Enumeration entryNames()
	{
		try
		{
            loadEntry( "" );
        }
		catch( IOException ioe )
		{
            LoaderSettings.logError( "can't load content for zip "+this.zipFile,ioe );
        }
		return entries.keys();
	}
	public String getLocation()
	{
        StringBuffer buf=new StringBuffer( zipFile.getAbsolutePath() );
        buf.append( "!" );
        return buf.toString();
    }
	/**
	 * Backslashes become slashes and one leading slash is removed, so "\META-INF\x" looks up
	 * "META-INF/x". Any exception also yields null, so a read failure looks the same as a missing
	 * entry.
	 */
	public byte[] getEntryBytes( String entryName )
	{
		String name=entryName.replace( '\\','/' );
        if( name.startsWith( "/" ) )
            name=name.substring( 1 );//if start with /, remove /
        try
		{
            return loadEntry( name );
        }
		catch( Exception ex1 )
		{
        }
		return null;
	}
}
