/*
 * Loads classes and resources from an ordered array of ClassLocators (jars or directories) and
 * caches each class it defines by name. A class lookup tries the cache, then Class.forName, then
 * each locator in order, then the parent DelegatingClassLoader. The resource methods use different
 * orders, as noted on each. copy and resetAll empty the cache and reset the locators so later
 * lookups read fresh bytes. DelegatingClassLoader owns this loader and may replace it through
 * refresh.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * path ->  find class, jar locator
 *  
 */
public class PathClassLoader extends ClassLoader
{
    /**
     * Holds only classes this loader defined itself. Writes happen in defineFromPath while holding
     * the lock on this.
     */
    private final Hashtable classCache=new Hashtable();
    /**
     * Replaced as a whole array by addPaths and never changed in place. It is searched from index
     * 0, so earlier locators win.
     */
    ClassLocator paths[]=new ClassLocator[0];//jar or class directory
	private final DelegatingClassLoader parent;
	private final DelegatingClassLoader owner;
	public String toString()
	{
        return "gzCldr "+( paths==null?super.toString():paths.toString() );
    }
	public PathClassLoader( DelegatingClassLoader parent, DelegatingClassLoader owner )
	{
        this.parent=parent;
        this.owner=owner;
    }
    /**
     * With 2 existing and 3 new locators, the new array has length 5 and the new ones sit at
     * indexes 2 to 4. Each Vector element must be a ClassLocator, or the cast fails.
     */
    public void addPaths( Vector newPaths )
	{
        ClassLocator temp[] =new ClassLocator[paths.length + newPaths.size()];
        for( int i=0 ; i<paths.length; i++ ) temp[i]=paths[i];//把原path所有的加入
        for( int j=0; j<newPaths.size(); j++ )temp[j+paths.length]=(ClassLocator)newPaths.elementAt( j );//把新path加入
        paths=temp;
    }
	public final ClassLoader getParentLoader()
	{
        return parent;
    }
	/**
	 * Passes null as the name to each locator's isModified check.
	 */
	public boolean isStale()
	{
        return isModified( null );
    }
	public boolean isModified( String qualifiedRes )
	{
		for( int i=0;i<paths.length;i++ ) if( paths[i].isModified( qualifiedRes ) ) return true;
		return false;
	}
	/**
	 * Resets this loader before handing its locator array to the fresh loader, so both loaders
	 * share the same locator objects.
	 */
	public PathClassLoader copy() throws IOException
	{
		PathClassLoader newChild=new PathClassLoader( parent, owner );
		resetAll();
        newChild.paths =paths;
        return newChild;
    }
	public void refresh() throws IOException
	{
        owner.refresh();
    }
	/**
	 * Resources visible to the system loader take precedence over this loader's paths.
	 */
	private InputStream openResourceStream( String resPath )
	{
        InputStream resourceStream=ClassLoader.getSystemResourceAsStream( resPath );//先用系统cl去加载
        if( resourceStream!=null ) return resourceStream;//if loaded then return
        if( paths==null ) return null;
        for( int i=0;i<paths.length;i++ )//then traverse all path (jar or classpath)
		{
            resourceStream=paths[i].openStream( resPath );
            if( resourceStream!=null ) return resourceStream;//find resource
        }
        return null;
    }
	/**
	 * The parent is consulted only after the system loader and this loader's own paths.
	 */
	public InputStream getResourceAsStream( String resPath )
	{
		InputStream rs=this.openResourceStream( resPath );
		if( rs!=null ) return rs;
		if( parent!=null ) return parent.getResourceAsStream( resPath );
		return null;
	}
	/**
	 * Searches only this loader's locators, never the system loader or the parent.
	 */
	public byte[] getResourceBytes( String resPath )
	{
		for( int i=0;i<paths.length;i++)//then traverse all path (jar or classpath)
		{
			byte resBytes[]=paths[i].getBytes( resPath );
			if( resBytes!=null ) return resBytes;//find resource
		}
		return null;
	}
	/**
	 * Yields one URL per locator that contains the resource, in path order.
	 */
	protected Enumeration findResources( String resPath ) throws IOException
	{
		Vector pathList=new Vector();
        for( int i=0;i<paths.length;i++ )//then traverse all path (jar or classpath)
			if( paths[i].contains( resPath ) ) 
				pathList.addElement( makeUrl( resPath,paths[i] ) );//make uri
        return pathList.elements();
	}
	protected final URL findResource( String resPath )
	{
		for( int i=0;i<paths.length;i++ )//then traverse all path (jar or classpath)
			if( paths[i].contains( resPath ) )
				return makeUrl( resPath,paths[i] );//make uri
        return null;
	}
	/**
	 * Asks the parent's findResource, which searches only the parent's own locators, then the
	 * system loader, and only then this loader's paths.
	 */
	public final URL getResource( String resPath )
	{
		if( parent!=null )
		{
			URL myResUrl=parent.findResource( resPath );
			if( myResUrl!=null ) return myResUrl;
		}
		URL systemUrl=ClassLoader.getSystemResource( resPath );
		return systemUrl!=null?systemUrl:findResource( resPath );
    }
	/**
	 * Joins the locator prefix, the locator path without one leading slash, and resPath, with no
	 * separator added. Prefix "u:", path "/d/" and resPath "a.txt" give "u:d/a.txt".
	 */
	private static final String buildUrlString( String resPath, ClassLocator classLoc )
	{
		String uri=classLoc.getUrlPrefix();
		String jarName=classLoc.getPath();
        StringBuffer urlString=new StringBuffer( 255 );
        urlString.append( uri );
        if( jarName.startsWith( "/" ) )
            urlString.append( jarName.substring( 1 ) );
		else urlString.append( jarName );
        urlString.append( resPath );
        return urlString.toString();
    }
	/**
	 * Any failure to build the URL, such as a malformed string, yields null instead of an
	 * exception.
	 */
	final URL makeUrl( String resPath, ClassLocator locator )
	{
		try
		{
            return new URL( buildUrlString( resPath,locator )  );
        }
		catch( Exception e )
        {
            return null;
        }
	}
	final public Class loadClass( String name ) throws ClassNotFoundException
	{
        return loadClass( name,false );
    }
	/**
	 * The one-argument Class.forName uses this class's own defining loader, so classes visible
	 * there win over this loader's paths, and any Throwable from it is ignored. Resolution happens
	 * only when a class was found and resolve is true.
	 */
	protected Class loadClass( String className, boolean resolve ) throws ClassNotFoundException
	{
        Class c=( Class ) classCache.get( className );
        if( c!=null )
        {
            return c;
        }
		 
		try
		{
            c=Class.forName( className );
            if( c!=null ) return c;
        }
		catch( Throwable e ) {}
        c=findClass( className );
        if( c==null&&parent!=null )
			c=parent.loadClass( className );
        if( c!=null&&resolve )
        {
            resolveClass( c );
        }
        return c;
    }
	/**
	 * Enumerates only the names of classes this loader defined.
	 */
	final Enumeration classNames()
	{
        return classCache.keys();
    }
	void noteRemoved( String qualifiedRes )
	{
	}
	public final Class getLoadedClass( String qualifiedCls )
	{
        return ( Class ) classCache.get( qualifiedCls );
    }
	
	/**
	 * After removal, getLoadedClass returns null for that name.
	 */
	void removeCached( String qualifiedCls )
	{
        classCache.remove( qualifiedCls );
    }
	/**
	 * The first locator that yields a definition wins, and a cache hit skips all of them.
	 */
	protected Class findClass(String className )
	{
		Class aclass=(Class)classCache.get( className );
		if( aclass!=null ) return aclass;//if cache exist
		ClassLocator paths[]=this.paths;
		for( int i=0;i<paths.length;i++)//then traverse all path (jar or classpath)
		{
			aclass=defineFromPath( className,paths[i] );
			if( aclass!=null ) return aclass;
		}
		return null;
	}
	/**
	 * The cache is checked again under the lock, so two threads asking for the same name cannot
	 * both reach defineClass, which would fail on a duplicate definition.
	 */
	private Class defineFromPath( String className, ClassLocator classLoc )
	{
		synchronized( this )//获取this的锁，和this的操作都要等
		{
			Class classFile=(Class)classCache.get( className );
			if( classFile!=null ) return classFile;
			byte classBytes[]=null;
			// "a.b.C" becomes "a/b/C.class".
			String classFileName=new StringBuffer( className.replace( '.','/' ) )//package name to dir path
				.append( ".class" ).toString();
			InputStream is=null;
			try
			{
				classBytes=classLoc.readBytes( classFileName );
			}
			catch( IOException ioe )
			{
			}
			finally
			{
				try
				{
					if( is!=null ) is.close();
				}
				catch( Exception ex1 )
				{
				}
			}
			// An IOException while reading, or a locator without the file, falls through here as
			// null, and the next locator is tried.
			if( classBytes==null ) return null;
			ProtectionDomain pd=classLoc.getProtectionDomain( classFileName );
			// Classes in the default package (no dot) get no package entry. Otherwise a package
			// with all attributes null is defined once, and only if none exists yet.
			if( LoaderSettings.contextLoaderSupported )
			{
				String packageName=null;
				int packageDot=className.lastIndexOf( '.' );
				if( packageDot!=-1 ) packageName=className.substring( 0,packageDot );
				if( packageName!=null )
				{
					Package packageObj=getPackage( packageName );
					if( packageObj==null )
						definePackage( packageName,null,null,null,null,null,null,null );
				}
			}
			// With no protection domain from the locator, the class is defined in the default
			// domain.
			if( pd==null )
			{
				classFile=defineClass( className,classBytes,0,classBytes.length );
			}
			else
			{
				classFile=defineClass( className,classBytes,0,classBytes.length,pd );
			}
	        if( classFile!=null )
			{
				classCache.put( className,classFile );
			}
			return classFile;
		}
	}
	/**
	 * Empties the cache first, then forces every locator to reload on its next use.
	 */
	public void resetAll()
	{
        classCache.clear();
		setForceReload( true );
    }
	public void setForceReload( boolean forceReload )
	{
		for( int i=0;i<this.paths.length;i++ )
			this.paths[i].reset( forceReload );
	}
}
