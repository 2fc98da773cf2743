/*
 * Class loader facade that forwards every class and resource request to an inner PathClassLoader
 * that can be swapped. initClassPath builds that inner loader from a path string, and refresh
 * replaces it with a copy that has an emptied cache. Callers keep this object while the loader
 * behind it changes. checkModified and isModified ask the current locators whether their contents
 * changed.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.HttpSrv.ServerContext;
import com.ElmeRen.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public final class DelegatingClassLoader extends ClassLoader
{
	private PathClassLoader loader;
	public DelegatingClassLoader( PathClassLoader loader )
	{
		this.loader=loader;
	}
	/**
	 * Only jar locators are scanned. The match ignores case and treats backslashes as slashes, but
	 * the entry name is added unchanged. For example, "META-INF\tags\x.TLD" becomes
	 * "meta-inf/tags/x.tld" for the test and is added as written.
	 */
	public final void collectTlds( Vector tldSource )
	{
		ClassLocator paths[] =loader.paths;
        for( int i=0;i<paths.length;i++ )
			if( paths[i] instanceof JarLocator )
			{
				JarLocator jarloc=( JarLocator )paths[i];
				Enumeration enm=jarloc.listResources();
				while( enm.hasMoreElements() )
				{
					String res=( String )enm.nextElement();
					String lowerCase=res.toLowerCase().replace( '\\','/' );
					if( !lowerCase.startsWith( "meta-inf/" ) )continue;
					if( lowerCase.endsWith( ".tld" ) ) tldSource.addElement( res );
				}
			}
	}
	public void clearCache()
	{
		loader.resetAll();
	}
	/**
	 * copy() empties the old loader's cache and forces its locators to reload, and the new loader
	 * shares the same locator array. Classes already loaded stay tied to the old instance.
	 */
	public void refresh() throws IOException
	{
        loader=loader.copy();
	}
	/**
	 * Returns false whenever the checkModified setting is off, without asking the locators.
	 */
	public boolean checkModified()
	{
		if( LoaderSettings.checkModified )
            return loader.isStale();
        return false;
	}
	/**
	 * Splits on the platform path separator, for example "lib/a.jar:classes" on Unix. A missing
	 * entry is logged and skipped, a directory becomes a DirectoryLocator, any other file becomes
	 * a JarLocator, and a locator that fails to build is logged and skipped. The result replaces
	 * the current loader rather than adding to it.
	 */
	public void initClassPath( String classPath, DelegatingClassLoader parent, ServerContext ctx )
	{
		Vector paths=new Vector();
        StringTokenizer tok=new StringTokenizer( classPath,File.pathSeparator );
		while( tok.hasMoreElements() )
		{
			String path=( String )tok.nextElement();
			File f=FileUtil.getFile( path );
			if( !f.exists() )
			{
				LoaderSettings.logError( "Warning: Class path "+f+" doesn't exist",null );
				continue;
			}
            try
			{
				if( f.isDirectory() )
                    paths.addElement( new DirectoryLocator( path,ctx ) );
                else
                    paths.addElement( new JarLocator( f ) );
			}
			catch( Throwable ex1 )
			{
				LoaderSettings.logError( "Error loading class path "+f+":"+ex1,null );
			}
		}
        PathClassLoader l2=new PathClassLoader( parent,this );
        l2.addPaths( paths );
		this.loader=l2;
	}
	public void addPaths( Vector paths )
	{
		this.loader.addPaths( paths );
	}
	public void setForceReload( boolean forceReload )
	{
        loader.setForceReload( forceReload );
	}
	/**
	 * Checks every locator of the current loader and answers true at the first one reporting the
	 * name as modified.
	 */
	public boolean isModified( String name )
	{
		ClassLocator paths[]=loader.paths;
        for( int i =0;i<paths.length; i++ )
		{
			if( paths[i].isModified( name ) )
				return true;
		}
		
		return false;
	}
	public InputStream getResourceAsStream( String name )
	{
        return loader.getResourceAsStream( name );
	}
	public byte[] getResourceBytes( String name ) throws IOException
	{
		return loader.getResourceBytes( name );
	}
	protected Enumeration findResources( String name ) throws IOException
	{
		return loader.findResources( name );
	}
	protected final URL findResource( String name )
	{
		return loader.findResource( name );
	}
	public final URL getResource( String name )
	{
		return loader.getResource( name );
	}
	public final Class loadClass( String name ) throws ClassNotFoundException
	{
		return loader.loadClass( name );
	}//向下传递
	protected Class loadClass( String name,boolean resolve ) throws ClassNotFoundException
	{
		return loader.loadClass( name,resolve );
	}//向下传递
}
