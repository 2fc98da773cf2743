/*
 * Process-wide static switches read by the loader classes, plus logging methods that forward to
 * ServerLogger. jarAvailable is set once at class load by probing for java.util.jar.JarFile.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.HttpSrv.ServerLogger;

public final class LoaderSettings
{
    static boolean jarAvailable=false;
    /**
     * Any Throwable from the probe, such as the class being absent, is swallowed and leaves
     * jarAvailable false.
     */
    static
	{
		try
		{
			Class c1=Class.forName( "java.util.jar.JarFile" );
			if( c1!=null ) jarAvailable=true;
		}
		catch( Throwable ex1 )
        {
        }
    }
    public static final void logError( String msg,Throwable th )
	{
        ServerLogger.logError( msg,th );
    }
	public static final void logWarning( String msg )
	{
        ServerLogger.logServer( msg );
    }
	public static final void logInfo( String msg )
	{
        ServerLogger.logMessage( msg );
    }
    public static boolean preloadWars=false;
    public static boolean allowHttpLog=true;
    public static boolean autoAddServletMapping=true;
    public static boolean allowClassOnlyJsp=false;
	/**
	 * Read by DelegatingClassLoader.checkModified; when false, stale-class checks always report
	 * unchanged.
	 */
	public static boolean checkModified=true;
	/**
	 * When true, PathClassLoader defines a package entry before defining the first class in a
	 * named package.
	 */
	public static boolean contextLoaderSupported=false;
	public static boolean wrapJspException=true;
	public static boolean jspBeanAutoReload=false;
}
