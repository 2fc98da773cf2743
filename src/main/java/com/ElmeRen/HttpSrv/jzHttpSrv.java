/*
 * Runs one or more listening HTTP or HTTPS servers and holds the process-wide settings they share.
 * loadStaticProperties reads the server properties file once into static fields and one shared
 * Properties object. saveStaticProperties writes the current values back, plus one startServer
 * entry per registered server. The first constructor call or initLoadServers runs startServers,
 * which hands the loading work to a new thread; loadServers reads the startServer entries and
 * starts a server for each. start binds the socket, runs the accept loop in run and registers the
 * server by its description, and accepted sockets go to that server's ThreadPool; closeListener
 * and unloadAllServerInstances undo this.
 */
package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.srvDB.IServerUserDB;
import com.ElmeRen.HttpSrv.srvDB.ServerUser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance is one listener on one port and optional address, while the static members hold
 * the settings, web applications, JNDI task, user database and server registry shared by all
 * instances.
 */
public final class jzHttpSrv implements Runnable,StringSource
{
/**
 * Read from ENCPASSWORD and saved back; only the text true, in any case, sets it.
 */
public static boolean encPassword=false;
static final String loggerClassKey="HTTPLOGGERCLS";

/**
 * Captured once at class load; startServers clears forceUnicode when this locale's language is not
 * English.
 */
private static final java.util.Locale defaultLocale=java.util.Locale.getDefault();
/**
 * Shared by every WebApp built in initHomeDirectory, so setLoaderLimit affects all of them.
 */
private static final com.ElmeRen.HttpSrv.clsLdr.ByteBudget loaderFactory = new com.ElmeRen.HttpSrv.clsLdr.ByteBudget();

public static boolean checkIllegalStates=true;

/**
 * Guards startServers so its setup runs once, until unloadAllServerInstances clears it.
 */
private static boolean initialized=false;

/**
 * Persisted as ShowUI; when true and -noui is not given, main opens the UI instead of starting
 * servers itself.
 */
private static boolean showUi = true;

//should each http request be logged?
public static boolean logHttpMessages = true;

//should we log error messages?
public static boolean logErrorMessages = true;

/**
 * Either empty or ending in a slash or backslash, rebuilt from the BajieTemp system property on
 * every loadStaticProperties call.
 */
public static String	tempDir="";

static final ServerLogger logger=ServerLogger.getInstance();

//if it's true, already compiled jsp classes will be used.
private static boolean useExistingJspClasses = true;

/**
 * Null until loadUserDatabase finds USERDATABASECLASS; authUser and digestAuth return null while
 * it is null.
 */
private static IServerUserDB userDatabase;

/**
 * Web application for the home directory; getLoader falls back to it for null or unknown names.
 */
private static WebApp	rootLoader;
/**
 * Maps virtual host names, plus the home directory path, to their WebApp.
 */
private static final java.util.Hashtable loaderTable=new java.util.Hashtable();
/**
 * Set at the end of the first load even when reading failed, and cleared by
 * unloadAllServerInstances so the file is read again.
 */
private static boolean propertiesLoaded=false;
/**
 * The one Properties object that loading fills and saving rewrites; stopServer also deletes a
 * stopped server's start entry from it.
 */
private static final java.util.Properties staticProperties=new java.util.Properties();

private static String serverClassPath=null;

/**
 * Loaded by initJndi; stopJndi calls its execute method.
 */
private static Task jndiStarter=null;

/**
 * Cleared by startServers for a non-English locale, then possibly changed from FORCEUNICODE in
 * loadServers.
 */
public static boolean forceUnicode = true;

public static boolean useContentEncoding=false;

public static String encoding = "UTF-8";

private final String bindAddress;

/**
 * A negative value reaches ServerSocket unchanged only for plain http without a bind address,
 * where the ServerSocket default backlog applies; https and address-bound sockets use 5 instead.
 */
private final int backLog;

private final String sslKeyFile;

private final String sslKeyPassword;

private final int port;
/**
 * Passed with every accepted socket to the pool; loadServers sets it to HTTPPORT unless PROXYPORT
 * is given.
 */
private final int proxyPort;

/**
 * Running servers keyed by getDescription; two servers with the same port and address share a key,
 * so the later one replaces the earlier.
 */
private static final java.util.Hashtable servers=new java.util.Hashtable();
private String serverName;

private String scheme;

/**
 * Sized from maxThreads and initThreads at construction, so later changes to those fields reach
 * only servers built afterwards.
 */
private final ThreadPool threadPool;

private static int loaderCount=0;

//default thread pool sizes, can be changed by THREADSPOOLSIZE and INITTHREADSPOOLSIZE in the properties file
private static int maxThreads = 100;
private static int initThreads=10;

/**
 * Non-null while the accept loop should keep going; closeListener nulls it to end run.
 */
private Thread 		serverThread=null;
private ServerSocket	serverSocket=null;
static Class classLoaderClass,threadClass;

/**
 * Forwarded to the shared loader factory, so the limit applies to every web application that uses
 * it.
 */
public static final void setLoaderLimit(int max)
{
	loaderFactory.setMaxBytes(max);
}

public final static String getVersion()	{ return "bJSrv/0.95zzi"; }

private final static boolean isDebugMode() {return ServerLogger.isDebugMode();}

public final static void setUseExistingJspClasses(boolean out)	{ useExistingJspClasses=out; }
public final static boolean isUseExistingJspClasses()		{ return useExistingJspClasses; }

/**
 * Opens the UI and persists ShowUI=true; here a save failure reaches the caller, while hideUi only
 * logs it.
 */
public static final void showUi() throws Exception
{
	showUi = true;
	Controler.showUI();
	saveStaticProperties();
}

public static final void hideUi()
{
	showUi = false;
	try
	{
		Controler.hideUI();
		saveStaticProperties();
	} catch(Exception ex) {
		ServerLogger.logError("Can't save UI state",ex);
	}
}

/**
 * Without -noui and with ShowUI not false, opens the UI and returns without starting servers here;
 * if opening the UI throws, the error is printed and startup falls through to initLoadServers.
 */
public static void main(String[] args) throws Exception {
	boolean noUi = false;
	if (args != null) {
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-noui")) {
				noUi = true;
			}
		}
	}
	// Must run before the showUi test because ShowUI in the file can switch the UI off.
	loadStaticProperties();
	try {
		if(showUi && !noUi)	{
			Controler.showUI();
			return;
		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	initLoadServers();
}

final static String getServerClassPath()	{ return serverClassPath; }

public static final int getMaxThreads()
{
	return maxThreads;
}
public static final int getInitThreads()
{
	return initThreads;
}

/**
 * Only servers constructed after this call get the new size; saveStaticProperties stores it as
 * THREADSPOOLSIZE.
 */
public static final void setMaxThreads(int max)
{
	maxThreads = max;
}
public static final void setInitThreads(int init)
{
	initThreads = init;
}
/**
properties load default at first call and return in each subsequent call.
*/
public synchronized static java.util.Properties loadStaticProperties()
{

	//if set, use system properties tempDir over default in property files.
	tempDir= System.getProperty("BajieTemp","");
	if(tempDir==null)	{ tempDir=""; }
	// Example: BajieTemp set to tmp becomes tmp/, while C:\temp\ stays as it is; this runs before
	// the loaded check, so a changed system property takes effect on every call.
	tempDir=tempDir.trim();
	if(	(tempDir.length()>0)	)
	{ 	if(	(!tempDir.endsWith("/")	)&&(!tempDir.endsWith("\\")) 	)
		{	tempDir=tempDir+"/";	}
	}

	// Later calls return the cached object without rereading the file.
	if (propertiesLoaded)	{ return staticProperties; }
	java.util.Properties props=staticProperties;
	com.ElmeRen.HttpSrv.ServerLogger.getInstance();
	com.ElmeRen.HttpSrv.ServletResponseImpl.initDateFormats();

	java.io.FileInputStream input=null;
	try
	{
		try
		{
			// If the file cannot be opened, saveStaticProperties writes the current defaults and
			// the file is opened again; if that retry fails, the handlers below log it and the
			// current values stay in effect.
			input=new java.io.FileInputStream(
				com.ElmeRen.util.FileUtil.getFile(ServerConfig.PROPERTIES_FILE));
		}
		catch(Exception ex)
		{
			saveStaticProperties();
			input=new java.io.FileInputStream(
				com.ElmeRen.util.FileUtil.getFile(ServerConfig.PROPERTIES_FILE));
		}
		props.load(input);
		String dbg=(String)props.get("DEBUGMODE");
		// An absent DEBUGMODE leaves the logger's debug state unchanged; any value other than OFF
		// turns it on.
		if(dbg!=null)
		{
			if (dbg.equalsIgnoreCase("OFF")) {
				ServerLogger.setDebugMode(false);
			}else {
				ServerLogger.setDebugMode(true);
				logMessage("Server: debugMode is on");
			}
		}
		String soTO=props.getProperty("SOTIMEOUT");
		// A non-numeric SOTIMEOUT is printed and the previous timeout is kept.
		if(soTO!=null)
		{
			try
			{Controler.soTimeout=Integer.parseInt(soTO);}
			catch(Exception ex)
			{System.out.println("Error parse SOTIMEOUT :"+ex);}
		}
		// Only the text false changes the flag; any other value leaves Controler.tcpNoDelay as it
		// was.
		String noDly=props.getProperty("TCPNODELAY");
		if(	(noDly!=null)	&&	(noDly.equalsIgnoreCase("false"))	)
		{	Controler.tcpNoDelay=false;	}

		String uiTxt=staticProperties.getProperty("ShowUI");
		if(uiTxt!=null)
		{
			if (uiTxt.equalsIgnoreCase("FALSE")) 	{ showUi = false; }
			else									{ showUi = true; }
		}

		String errstr= staticProperties.getProperty("PropLogErrorMsg");
		if(errstr!=null)
		{
			if(errstr.equalsIgnoreCase("FALSE"))	{ logErrorMessages=false; }
			else									{ logErrorMessages=true; }
		}

		String httpstr= staticProperties.getProperty("PropLogHttpMsg");
		if(httpstr!=null)
		{
			if(httpstr.equalsIgnoreCase("FALSE"))	{ logHttpMessages=false; }
			else									{ logHttpMessages=true; }
		}

		String CLASSPATHTAG = staticProperties.getProperty("CLASSPATHTAG");
		if(CLASSPATHTAG!=null)	{ JspCompiler.classpathOption = CLASSPATHTAG; }
		else					{ JspCompiler.classpathOption = "-classpath"; }

		// Example: INITTHREADSPOOLSIZE=0 or -3 gives 10, and abc keeps the earlier value and logs
		// it; THREADSPOOLSIZE below works the same way with 100 as the fallback.
		String strt= (String)staticProperties.get("INITTHREADSPOOLSIZE");
		if (strt != null){
			try	{
				initThreads = Integer.parseInt(strt);
				if (initThreads <= 0)	{ initThreads = 10; }
			}
			catch (Exception ex){
				ServerLogger.logServer("Error parse integer value initial threads "+strt+", set to "+initThreads);
			}
		}

		String str = (String)props.get("THREADSPOOLSIZE");
		if (str != null)	{
			try {
				maxThreads = Integer.parseInt(str);
				if (maxThreads <= 0)	{ maxThreads = 100; }
			}
			catch (Exception ex)	{
				ServerLogger.logServer("Error parse integer value max threads "+str+", set to "+maxThreads);
			}
		}

		// The flags below follow one pattern: an absent key keeps the current value, and a present
		// key is compared case-insensitively with a single word, so a misspelt value lands in the
		// else branch.
		String autoreload = (String) props.get("SERVLETAUTORELOAD");
		if (autoreload != null) {
			if (autoreload.equalsIgnoreCase("FALSE"))
				com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.checkModified = false;
			else
				com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.checkModified = true;
		}

		String beanrw = (String) props.get("JSPBEANAUTORELOAD");
		if (beanrw != null) {
			if (beanrw.equalsIgnoreCase("TRUE"))
				com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.jspBeanAutoReload = true;
			else
				com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.jspBeanAutoReload = false;
		}

		String hlog = (String) props.get("AllowHttpLog");
		if (hlog != null) {
			if (hlog.equalsIgnoreCase("FALSE"))
				com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.allowHttpLog = false;
			else
				com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.allowHttpLog = true;
		}

		String preload = (String) props.get("PreLoadWars");
		if (preload != null) {
			if (preload.equalsIgnoreCase("FALSE"))
				com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.preloadWars = false;
			else
				com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.preloadWars = true;
		}

		String pp = (String) props.get("CHECKILLEGALSTATES");
		if (pp != null) {
			if (pp.equalsIgnoreCase("FALSE"))
				checkIllegalStates=false;
			else
				checkIllegalStates=true;
		}

		// ON or true, in any case, turns mapping on; any other present value turns it off.
		String autoAdd = props.getProperty("AUTOADDSERVLETMAPPING");
		if (autoAdd != null)	{
			if (autoAdd.equalsIgnoreCase("ON") || autoAdd.equalsIgnoreCase("true"))	{
				com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.autoAddServletMapping = true;
			}	else	{ com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.autoAddServletMapping = false; }
		}

		String allowClsOnly = props.getProperty("ALLOWCLSONLYJSP");
		if (allowClsOnly != null) {
			if (allowClsOnly.equalsIgnoreCase("ON") || allowClsOnly.equalsIgnoreCase("true")) {
				logMessage("Will allow pre-compiled jsp to run with source jsp removed");
				com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.allowClassOnlyJsp = true;
			}
			else {
				com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.allowClassOnlyJsp = false;
			}
		}

		String perlLoc = (String) props.get("PERLEXECLOC");
		if (perlLoc != null)	RequestProcessor.setPerlPath(perlLoc);

		String bajieSrv= (String)props.get("BAJIESRVDBGMODE");
		if(	(bajieSrv!=null)	&&	(bajieSrv.startsWith("alexis"))	)
		{
			String bajieSrv2= bajieSrv.substring(6).trim();
			ServerLogger.logServer("Server: debugMode is on :"+bajieSrv2);
		}

		// Compared case-sensitively, so only the exact text false turns reuse off and FALSE leaves
		// it on.
		String jspwc=(String)props.get("UseExistingJspCompiledClasses");
		if(jspwc!=null) {
			if (jspwc.equals("false")) {
				useExistingJspClasses = false;
			}
			else {
				useExistingJspClasses = true;
			}
		}

		serverClassPath=(String)props.get("SERVERCLASSPATH");
		if(serverClassPath==null)	{ serverClassPath="htdocs/WEB-INF/classes;servlets"; }

		String jspCompiler=props.getProperty("JSPCOMPILERSTR");
		if(jspCompiler!=null)	{ JspCompiler.setCompilerCommand(jspCompiler); }

		// Reset before reading so that a missing key means false; new Boolean yields true only for
		// true in any case, so yes gives false.
		com.ElmeRen.jspCompiler.JspServletLoader.enabled=false;
		String dynInc=props.getProperty("PROPSupportDynIncOfStaticPages");
		try
		{
			if(dynInc==null)	{ dynInc="false"; }
			com.ElmeRen.jspCompiler.JspServletLoader.enabled=new Boolean(dynInc).booleanValue();
		}catch(Exception ex)	{}

		//to set false, set String FORCEUSEJSP=false in properties file.
		com.ElmeRen.HttpSrv.clsLdr.WebAppConfig.jspEnabled=true;
		// Only false, in any case, disables JSP; the reset above makes a missing key mean enabled.
		String jsp=props.getProperty("FORCEUSEJSP");
		if(	(jsp!=null)	&&	(jsp.equalsIgnoreCase("false"))	)
		{	com.ElmeRen.HttpSrv.clsLdr.WebAppConfig.jspEnabled=false;	}

		com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.wrapJspException=true;
		String wrapped=props.getProperty("wrappedJspException");
		try
		{	if(wrapped!=null)
			{ com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.wrapJspException=new Boolean(wrapped).booleanValue(); }
		}catch(Exception ex)	{}

		// ENCPASSWORD and LOWRESOURCECOMPILE below are reset to false first, so a missing key or
		// any value other than true leaves them false.
		encPassword=false;
		String encryptStr=props.getProperty("ENCPASSWORD");
		try
		{	if(encryptStr!=null)	{ encPassword=new Boolean(encryptStr).booleanValue(); }
		}catch(Exception ex)	{}

		JspCompiler.lowResourceCompile = false;
		String resourceStr = props.getProperty("LOWRESOURCECOMPILE");
		try {
			if (resourceStr == null)	{ resourceStr = "false"; }
			JspCompiler.lowResourceCompile = new Boolean(resourceStr).booleanValue();
		} catch (Exception ex) { }
	}
	catch(java.io.FileNotFoundException ex)
	{	ServerLogger.logError(ServerConfig.PROPERTIES_FILE+" not found, using defaults",null);	}
	catch(Throwable ex)
	{
		// Other failures are printed and logged but not rethrown, so callers still receive the
		// partly filled properties.
		ex.printStackTrace();
		ServerLogger.logError("getServerStaticProperties:"+ex,ex);
	}
	finally
	{	try{ if(input!=null)	{input.close();}	}catch(Exception ex){}	}
	// Set after failures too, so a broken file is not reread on each call.
	propertiesLoaded=true;
	return staticProperties;
}

/**
 * Replaces the user database: the old one is destroyed, then USERDATABASECLASS is loaded through
 * the root web application's compiled cache, created with its no-argument constructor and
 * initialised. It needs rootLoader to be set. With the key absent no database remains, and
 * authentication calls return null.
 */
public final static synchronized void loadUserDatabase() throws Exception	{
	if (userDatabase != null)	userDatabase.destroy();
	userDatabase = null;
	String userAuth = staticProperties.getProperty("USERDATABASECLASS");
	if (userAuth != null) {
		Class authClass = rootLoader.getCompiledCache().loadClass(userAuth);
		if (authClass != null) {
			userDatabase = (IServerUserDB)authClass.newInstance();
			userDatabase.init();
		} else
			throw new ClassNotFoundException("Warning: can't find user auth class "+userAuth+", no login service provided");
	}
}

/**
 * Loads the JNDI task and the user database through the root web application's class loader;
 * failures in either are logged instead of thrown, so startup goes on.
 */
private final static void initJndi()	{
	java.lang.ClassLoader cl=rootLoader.getCompiledCache();
	try {
		// If loading fails, jndiStarter keeps its previous value.
		Class jndiStarterClass=cl.loadClass("com.ElmeRen.j2ee.jndi.jndiStarter");
		if(jndiStarterClass!=null)	jndiStarter=(Task)jndiStarterClass.newInstance();
	}catch (Throwable ex) {
		logMessage("Warning jndi loading error: "+ex);
		ex.printStackTrace();
	}
	try {
		loadUserDatabase();
	}catch (Throwable ex) {
		ServerLogger.logError("unable load server user database ",ex);
		System.out.println("unable load server user database "+ex);
	}
}

/**
 * Uses loadAll true so the startServer entries are read; returns before they are started because
 * startServers hands the work to another thread.
 */
public final static void initLoadServers() throws Exception {
		startServers(true);
}

/**
 * Returns an empty string rather than null when HTTPLOGGERCLS is unset.
 */
public static final String getHttpLoggerClass()	{
	java.util.Properties props=loadStaticProperties();
	String cls=props.getProperty(loggerClassKey);
	if(cls!=null)	{ return cls; }
	else			{ return ""; }
}

/**
 * Runs RestartJndiTask on a new thread and blocks until synch[0] reads true or 30000 ms (30 s)
 * pass; on timeout a warning is logged and the method returns.
 */
public static final void restartJndi() {
	final boolean[] synch=new boolean[1];
	startThread(new RestartJndiTask(synch));
	try {
		// The flag is checked inside the lock before waiting, so a task that finished before the
		// wait began does not cause a full 30 s wait.
		synchronized(synch)	{
			if(!synch[0])	{
				synch.wait(30000l);
			}
		}
		if(!synch[0]) {
			ServerLogger.logError("Warning: restart jndi timeout", null);
		}
	}
	catch (Exception ex) {
	}
}

/**
 * The flag is set before any work, so only the first caller runs this; later calls, including the
 * one every constructor makes, return at once, and the first caller's loadAll value is the one handed
 * to the task.
 */
private final static synchronized void startServers(boolean loadAll) throws Exception {
	if (initialized)  return;
	initialized = true;

	try
	{
		// Uses reflection to check that Thread has setContextClassLoader(ClassLoader); if it does,
		// context loaders are marked supported, and otherwise the failure is only logged.
		threadClass = threadClass==null ? loadClassByName("java.lang.Thread") : threadClass;
		classLoaderClass = classLoaderClass==null ? loadClassByName("java.lang.ClassLoader") : classLoaderClass;
		threadClass.getMethod("setContextClassLoader",
			new Class[] {classLoaderClass});
		com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.contextLoaderSupported = true;
	}
	catch (Throwable ex)	{
		logMessage("Warning: JVM version<1.2 "+ex);
	}

	// A default locale whose language is not English clears forceUnicode; loadServers can still
	// change it from FORCEUNICODE.
	if(!defaultLocale.getLanguage().equals("en"))	{
		forceUnicode=false;
	}

	// The task runs on its own thread, so constructors and initLoadServers return before servers
	// start.
	startThread(new LoadServersTask(loadAll));
}

private static final void startThread(Runnable r)	{
	Thread t=new Thread(r);
	t.start();
}

/**
 * Reads settings, installs the logger named by HTTPLOGGERCLS, starts JNDI and the user database,
 * applies the encoding options, then starts servers. A port system property takes priority: one
 * http server on that port for all addresses is started, and the startServer entries are not read.
 */
private final static void loadServers(boolean loadAll) throws Exception
{
	java.util.Properties props=loadStaticProperties();

	//log start message.
	try {
		// A failure here is printed and the rest of startup continues.
		String loggerClass=props.getProperty(loggerClassKey);
		ServerLogger.setCustomLogger(loggerClass);
	}
	catch (Throwable ex) {
		ex.printStackTrace();
	}
	ServerLogger.logServer(getVersion());
	ServerLogger.logServer("http://www.server.example/websrv/");
	// Needs rootLoader, since initJndi loads classes through it.
	initJndi();

	// Any FORCEUNICODE value clears forceUnicode except the text false, which sets it;
	// saveStaticProperties writes TRUE when the flag is off, so a saved file restores the same
	// state.
	String fu=props.getProperty("FORCEUNICODE");
	if(fu!=null)
	{
		forceUnicode=false;
		if(fu.equalsIgnoreCase("false"))	{ forceUnicode=true; }
	}

	String enc = props.getProperty("UseEncoding");
	if (enc != null)	encoding = enc;

	String utf = props.getProperty("UseContentEncodingOnUrls");
	if(utf!=null)
	{
		useContentEncoding=false;
		if(utf.equalsIgnoreCase("true"))	{ useContentEncoding=true; }
		if(useContentEncoding)	{ System.out.println("Force using content-encoding to parse request is on"); }
	}

	// Example: -Dport=8080 starts one http server with port and proxy port 8080 and the default
	// backlog; a non-numeric value throws NumberFormatException out of this method.
	String port=System.getProperty("port");
	if(port!=null)
	{
		int _port = Integer.parseInt(port);
		jzHttpSrv httpServer = new jzHttpSrv(null, _port, _port, -1, null, null, null);
		httpServer.start();
		return;
	}

	// With loadAll false, no configured servers are started.
	if (!loadAll)	return;

	// Each key starting with startServer describes one server as comma-separated NAME=value pairs,
	// for example SCHEME=http,HTTPPORT=8080,HTTPBACKLOG=10.
	java.util.Enumeration keys=props.keys();
	while (keys.hasMoreElements())
	{
		String key=(String)keys.nextElement();
		String value=props.getProperty(key);
		if (key.startsWith("startServer"))
		{
			// Entries whose prefix is not startServerServer followed by a space or an underscore
			// are removed from the properties but still started below. Space-keyed entries are
			// removed too; once running, the server is saved again under the underscore key from
			// getStartKey.
			boolean spaceKey=key.startsWith("startServerServer ");
			boolean underLine=key.startsWith("startServerServer_");
			if(spaceKey||underLine)	{}
			else
			{
				System.out.println("jview messedup, removing: "+key);
				props.remove(key);
			}
			if(spaceKey)	{ props.remove(key); }
			java.util.Properties conFigure=new java.util.Properties();
			// Each token is split at its first equals sign and both halves are trimmed; a token
			// without one is dropped, and a repeated name keeps its last value.
			java.util.StringTokenizer tok=new java.util.StringTokenizer(value, ",");
			while (tok.hasMoreTokens())
			{
				String t=tok.nextToken();
				for (int i = 0; i < t.length(); i++)
				{
					if (t.charAt(i)=='=')
					{
						String tKey=t.substring(0,i).trim();
						String tValue=t.substring(i+1).trim();
						conFigure.put(tKey, tValue);
						break;
					}
				}
			}
			String scheme = conFigure.getProperty("SCHEME");
			String httpPortStr=conFigure.getProperty("HTTPPORT");
			String backLog=conFigure.getProperty("HTTPBACKLOG");
			String httpSrvAddr=conFigure.getProperty("HTTPSRVADDR");
			String sslKeyFile = conFigure.getProperty("SSLKeyFile");
			String sslKeyPassword = conFigure.getProperty("SSLKeyPassword");
			String serverName = conFigure.getProperty("ServerName");

			String proxyPortStr = conFigure.getProperty("PROXYPORT");

			// A missing HTTPPORT leaves -1, which the constructor turns into the scheme's default
			// port; a malformed one throws out of the loop, so later entries are not started.
			int httpPort=-1;
			try
				{
						if(httpPortStr!=null)	{ httpPort=Integer.parseInt(httpPortStr); }
				}catch(Exception ex){
						throw new IllegalArgumentException("Bad port number for "+key+":"+httpPortStr);
				}

			// PROXYPORT defaults to the parsed HTTPPORT; a malformed PROXYPORT is only logged.
			int proxyPort = httpPort;
			if (proxyPortStr != null){
					try	{	proxyPort = Integer.parseInt(proxyPortStr); }
					catch (Exception ex)	{ ServerLogger.logServer(ex.toString()); }
			}

			// Backlog defaults to 5 here; a malformed HTTPBACKLOG throws out of the loop in the
			// same way as a bad port.
			int back=5;
			try	{
					if(backLog!=null)	{ back=Integer.parseInt(backLog); }
				}catch(Exception ex){
						throw new IllegalArgumentException("Bad backLog number for "+key+":"+backLog);
				}
			// A failure to build or bind one server is logged and the loop moves on to the next
			// entry; a BindException adds a hint that the port may be in use.
			try
			{
				jzHttpSrv httpServer=new jzHttpSrv(httpSrvAddr,httpPort, proxyPort,back, scheme, sslKeyFile, sslKeyPassword);
				if (serverName != null) httpServer.setServerName(serverName);
				logMessage("start server with scheme "+scheme+" ip "+httpSrvAddr+":"+httpPort+" backlog "+back+" ssl key "+sslKeyFile);
				httpServer.start();
			} catch (java.net.BindException ex) {

				ServerLogger.logServer("Error start server  Exception "+ex);
				ServerLogger.logServer("Check if port "+httpPort+" already taken by another server");
			}
			catch (Exception ex) {
				ServerLogger.logError("Exception doing initLoadServer ",ex);
				ServerLogger.logServer("Server not started "+ex);
			}
		}
	}

}

public final static boolean isAutoAddServletMapping()	{
	return com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.autoAddServletMapping;
}
public final static void setAutoAddServletMapping(boolean on) {
	com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.autoAddServletMapping = on;
}

/**
 * Copies the current settings into staticProperties and stores them in the properties file, so
 * values changed at runtime survive a restart. HTTPBACKLOG, JSPCOMPILERSTR and USERDATABASECLASS
 * are written only when absent, so values set by hand are kept. The stream is closed even when
 * storing fails, and IOExceptions reach the caller.
 */
public final static synchronized void saveStaticProperties() throws java.io.IOException
{
	java.io.FileOutputStream output=null;
	try
	{
		output=new java.io.FileOutputStream(ServerConfig.PROPERTIES_FILE);

		// A null class path removes the key, so a later load falls back to its built-in default.
		String classPath=serverClassPath;
		if(classPath==null)	{ staticProperties.remove("SERVERCLASSPATH"); }
		else			{ staticProperties.put("SERVERCLASSPATH",classPath); }

		staticProperties.put("SERVLETAUTORELOAD",new Boolean(com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.checkModified).toString());
		staticProperties.put("JSPBEANAUTORELOAD",new Boolean(com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.jspBeanAutoReload).toString());

		staticProperties.put("PropLogErrorMsg", new Boolean(logErrorMessages).toString());
		staticProperties.put("PropLogHttpMsg", new Boolean(logHttpMessages).toString());

		staticProperties.put("AllowHttpLog", new Boolean(com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.allowHttpLog).toString());

		staticProperties.put("PreLoadWars", new Boolean(com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.preloadWars).toString());

		staticProperties.put("CHECKILLEGALSTATES",new Boolean(checkIllegalStates).toString());

		staticProperties.put("INITTHREADSPOOLSIZE",(new Integer(initThreads)).toString());
		staticProperties.put("THREADSPOOLSIZE",(new Integer(maxThreads)).toString());

		staticProperties.put("ShowUI", new Boolean(showUi).toString());

		if(staticProperties.getProperty("HTTPBACKLOG")==null)
		{	staticProperties.put("HTTPBACKLOG","5");	}

		staticProperties.put("UseExistingJspCompiledClasses",new Boolean(useExistingJspClasses).toString());

		if(staticProperties.getProperty("JSPCOMPILERSTR")==null)
		{	staticProperties.put("JSPCOMPILERSTR","javac -classpath jzHttpSrv.jar");	}

		staticProperties.put("ALLOWCLSONLYJSP",""+com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.allowClassOnlyJsp);

		staticProperties.put("AUTOADDSERVLETMAPPING",""+com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.autoAddServletMapping);

		// A timeout of zero or less is not written, so an earlier SOTIMEOUT entry stays in the
		// file.
		if(Controler.soTimeout>0)
		{	staticProperties.put("SOTIMEOUT",String.valueOf(Controler.soTimeout));	}

		staticProperties.put("TCPNODELAY",String.valueOf(Controler.tcpNoDelay));

		String dbg;
		if(isDebugMode())	{ dbg="ON"; }
		else				{ dbg="OFF"; }
		staticProperties.put("DEBUGMODE",dbg);



		staticProperties.put("PROPSupportDynIncOfStaticPages",
			""+com.ElmeRen.jspCompiler.JspServletLoader.enabled);

		staticProperties.put("LOWRESOURCECOMPILE",
						""+JspCompiler.lowResourceCompile);

		staticProperties.put("FORCEUSEJSP",
			""+com.ElmeRen.HttpSrv.clsLdr.WebAppConfig.jspEnabled);

		staticProperties.put("wrappedJspException",
			""+com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.wrapJspException);

		staticProperties.put("ENCPASSWORD",String.valueOf(encPassword));

		String uclass=(String)staticProperties.get("USERDATABASECLASS");
		if (uclass == null)
			staticProperties.put("USERDATABASECLASS","com.ElmeRen.HttpSrv.srvDB.simpleUserDB");

		String perl=RequestProcessor.getPerlPath();
		if (perl != null)
			staticProperties.put("PERLEXECLOC",perl);

		if(!forceUnicode)	{ staticProperties.put("FORCEUNICODE", "TRUE"); }
		else				{ staticProperties.remove("FORCEUNICODE"); }

		if (encoding != null)	staticProperties.put("UseEncoding", encoding);

		if (useContentEncoding)	{
				staticProperties.put("UseContentEncodingOnUrls", "true");
		} else {
			staticProperties.remove("UseContentEncodingOnUrls");
		}

		// Example: an http server on port 8080 with no bind address, backlog 5 and no name is
		// saved as
		// startServerServer_on_port_8080_all_IPs=SCHEME=http,PROXYPORT=8080,HTTPPORT=8080,HTTPBACKLOG=5,
		// with a trailing comma that the tokenizer in loadServers skips.
		java.util.Enumeration serverEnum=getServers();
		while(serverEnum.hasMoreElements())	{
			jzHttpSrv httpServer=(jzHttpSrv)serverEnum.nextElement();
			String key=httpServer.getStartKey();
			StringBuffer val=new StringBuffer();
			String sc=httpServer.scheme;
			String addr=httpServer.getBindAddress();

			if (sc != null)
				val.append("SCHEME="+ sc+",");
			val.append("PROXYPORT="+httpServer.proxyPort+",");
			val.append("HTTPPORT="+httpServer.port+",");
			val.append("HTTPBACKLOG="+httpServer.backLog+",");

			if(addr!=null)	{ val.append("HTTPSRVADDR="+addr+","); }
			if (httpServer.sslKeyFile != null)
				val.append("SSLKeyFile="+httpServer.sslKeyFile+",");
			if (httpServer.sslKeyPassword != null)
				val.append("SSLKeyPassword="+httpServer.sslKeyPassword+",");
			if (httpServer.getServerName() != null)
				val.append("ServerName="+ httpServer.getServerName()+",");
			staticProperties.put(key,val.toString());
		}
		com.ElmeRen.util.PropertiesStore.store(staticProperties, output,"Auto Generated by WebServer");
	}
	finally
	{
		if(output!=null) 	{ output.close(); }
	}
}

/**
 * Binds first, so a bind failure throws before any thread starts or the server is registered;
 * registration under getDescription happens only after the accept thread is running.
 */
public synchronized void start(int utPort)  throws Exception
{
	bindSocket(utPort);
	serverThread=new Thread(this);
	serverThread.start();
	servers.put(getDescription(),this);
	ServerLogger.logPort(utPort, true);
}

public final void start() throws Exception	{ start(port); }

public final int getProxyPort() {return proxyPort; }
public final int getPort() {return port; }

public final String getBindAddress()	{ return bindAddress; }

public final String getScheme()	{ return scheme; }
/**
 * Resolves the bind address if one is set, then opens the listening socket: https goes through
 * ServerSockets with the key file and password, and plain http uses ServerSocket directly. An
 * address that cannot be resolved is logged and rethrown.
 */
private final void bindSocket(int portLocal)
	throws java.net.UnknownHostException, Exception
{
	InetAddress bindAddr=null;
	String addr=bindAddress;
	try
		{
			if(addr!=null)	{ bindAddr=InetAddress.getByName(addr); }
		}catch(java.net.UnknownHostException ex){
			ServerLogger.logError("Error resolve server address "+addr, ex);
			throw ex;
	}

	int backLog = this.backLog;


	//support https connection
	ServerSocket ss = null;
	if ((scheme.equals("https"))) {
		ss = ServerSockets.createServerSocket(portLocal, scheme, sslKeyFile, sslKeyPassword, backLog, bindAddr);
	}
//normal http connection
	else {
		// Without an address, a negative backlog selects the ServerSocket default; the constructor
		// that takes an address also needs a backlog number, so 5 is used there.
		if(addr==null)	{
			if(backLog<0)	{ ss=new ServerSocket(portLocal); }
			else			{ ss=new ServerSocket(portLocal, backLog); }
		}  else {
			if(backLog<0)	{ backLog=5; }
			ss=new ServerSocket(portLocal, backLog, bindAddr);
		}
	}
	serverSocket = ss;
}

public static final java.util.Enumeration getServers() { return servers.elements(); }
public static final int getServerCount()			  { return servers.size(); }
public static final jzHttpSrv getServer(String key) { return (jzHttpSrv)servers.get(key); }
/**
 * Used as the key in servers and, through getStartKey, in the saved properties.
 */
public final String getDescription() { return "Server on port "+port+" "+(getBindAddress()==null ? "all IPs" : getBindAddress()); }
/**
 * Spaces become underscores so the key matches the startServerServer_ prefix that loadServers
 * accepts.
 */
private final String getStartKey() { return ("startServer" + this.getDescription()).replace(' ', '_'); }

public final static void stopServerByKey(String key)
{
	jzHttpSrv httpServer=(jzHttpSrv)servers.remove(key);
	if(httpServer!=null) 	{ stopServer(httpServer); }
}

/**
 * Removing the start entry keeps a later saveStaticProperties from restarting this server on the
 * next launch.
 */
public final static void stopServer(jzHttpSrv httpServer)
{
	servers.remove(httpServer.getDescription());
	staticProperties.remove(httpServer.getStartKey());
	logMessage("stopping "+httpServer.getDescription()+" "+httpServer);
       	httpServer.closeListener();
}

private final static void stopJndi()	{
	try {
		if (jndiStarter!=null) jndiStarter.execute();
	} catch (Exception ex) {
		ServerLogger.logError("Error stop jndi", ex);
	}
}

/**
 * Listeners close first so no new requests arrive, then web applications are unloaded, JNDI is
 * stopped, and last the logger and the user database. Servers stay in the servers table. Clearing
 * initialized and propertiesLoaded lets a later constructor or initLoadServers repeat the whole
 * start-up and reread the file.
 */
public final static void unloadAllServerInstances()	{
	propertiesLoaded = false;
	java.util.Enumeration keys=servers.keys();
	while(keys.hasMoreElements()) {
		String key=(String)keys.nextElement();
		((jzHttpSrv)servers.get(key)).closeListener();
	}
	System.out.println("all server stopped");

	destroyLoaders();

	stopJndi();

	System.out.println("Stopping logger");

	destroyUserDatabase();

	initialized = false;
}

public final boolean isRunning()       	{ return ((serverThread!=null)&&(serverThread.isAlive())); }

public final String getServerName()       { return serverName; }

public final void setServerName(String serverName) { this.serverName = serverName; }

public static final com.ElmeRen.HttpSrv.clsLdr.ByteBudget getLoaderFactory()	{ return loaderFactory; }

public final String getName()			     { return scheme; }
public static final IServerUserDB getUserDatabase()   { return userDatabase; }
/**
 * Returns null when no user database is loaded; otherwise the database decides.
 */
protected static final ServerUser authUser(String name, String password)	{
	if (userDatabase == null)	return null;
	return userDatabase.authUser(name, password);
}

/**
 * Follows the same null rule as authUser, for digest credentials passed as a table.
 */
protected static final ServerUser digestAuth(Hashtable root) throws java.security.NoSuchAlgorithmException	{
	if (userDatabase == null)	return null;
	return userDatabase.digestUser(root);
}

public final ThreadPool getThreadPool() {return threadPool; }


/**
 * Builds the root web application from HOMEDIR, plus one WebApp per entry of the virtual host
 * file, keyed by host name. Example: HOMEDIR=C:\www\ becomes C:/www, and a virtual host value must
 * equal that text exactly for its WebApp to replace the root. A missing home directory only
 * produces a warning.
 */
private final static void initHomeDirectory() throws Exception
{
	String str=staticProperties.getProperty("HOMEDIR");
	if(str==null)	{ str="htdocs"; }
	str=str.replace('\\','/');
	if(str.endsWith("/"))	{ str=str.substring(0,str.length()-1); }
	if(new java.io.File(str).exists()==false)
	{	System.out.println("Warning: home dir "+str+" doesn't exist");	}

	loaderCount=1;
	rootLoader=new WebApp("",null,str,loaderFactory);
	java.io.File file= com.ElmeRen.util.FileUtil.getFile(ServerConfig.VIRTUAL_HOST_FILE);
	java.util.Properties props=new java.util.Properties();
	if(file.exists())
	{
		java.io.FileInputStream in=new java.io.FileInputStream(file);
		try	{ props.load(in); }
		finally	{ in.close(); }
		java.util.Enumeration keys=props.keys();
		while(keys.hasMoreElements())
		{
			String keyStr=(String)keys.nextElement();
			String value=props.getProperty(keyStr);
			WebApp currentLoader = new WebApp("",null,value,loaderFactory);
			loaderTable.put(keyStr, currentLoader);
			if(rootLoader==null)	{ rootLoader = currentLoader; }
			if(value.equals(str))	{ rootLoader=currentLoader; }
			++loaderCount;
		}
	}
	// The home path is mapped last, so it points at the root even if a virtual host used the same
	// name.
	loaderTable.put(str, rootLoader);
}
public final static int getLoaderCount()
{
	return loaderCount;
}
public final static WebApp getRootLoader()
{
	return rootLoader;
}
/**
 * Null or unknown names get the root web application, so a lookup falls back to it instead of
 * returning null.
 */
public final static WebApp getLoader(String name)
{
	if (name==null)	{ return rootLoader; }
	WebApp webApp=(WebApp)loaderTable.get(name);
	if(webApp!=null) 	{ return webApp; }
	else			{ return rootLoader; }
}
public final static Enumeration getLoaderNames()
{
	return loaderTable.keys();
}

public jzHttpSrv(String listenip, int port) throws Exception
{
	this(listenip, port, port, -1, null, null, null);
}

/**
 * Validates and stores the settings without binding; start opens the socket. Calls
 * startServers(false) first, so the first server built in a process also starts the shared setup,
 * with loadAll false. https needs a key file and a password, and a port of -1 selects the scheme's
 * default.
 */
public jzHttpSrv(String listenIP, int port, int proxyPort, int backLog, String scheme, String sslKeyFile, String sslKeyPassword) throws Exception
{
	startServers(false);
	if(logger==null)	{ throw new IllegalStateException("Can't start server after logger is stopped"); }

	// Pool sizes are taken from the static settings at this point.
	threadPool=new ThreadPool(maxThreads, initThreads,this);
	// A null scheme means http; only http and https pass, and any other scheme throws
	// ParseException with offset 0.
	if(scheme == null) scheme = "http";
	if(	(!scheme.equals("http"))	&&	(!scheme.equals("https"))	)
	{
		StringBuffer sb=new StringBuffer();
		sb.append("can't start server, scheme should be either http or https, not ");
		sb.append(scheme);
		throw new ParseException(sb.toString(), 0);
	}
	// For https a negative backlog becomes 5 before it is stored.
	if(scheme.equals("https"))
	{
		if(backLog < 0)
			backLog = 5;
		if(sslKeyFile == null)
			throw new ParseException("need specify keystore file in property with entry 'SSLKeyFile'", 0);
		if(sslKeyPassword == null)
			throw new ParseException("need specify keystore file password in property with entry 'SSLKeyPassword'", 0);
	}
	if(port == -1)
	{
		if(scheme.equals("https"))
			port = ServerConfig.DEFAULT_HTTPS_PORT;
		else
			port = ServerConfig.DEFAULT_HTTP_PORT;
	}
	bindAddress=listenIP;
	this.port = port;
	this.proxyPort = proxyPort;
	this.backLog = backLog;
	this.scheme = scheme;
	this.sslKeyFile = sslKeyFile;
	this.sslKeyPassword = sslKeyPassword;
}

/**
 * Clears serverThread and closes the socket under the lock, which makes the blocked accept in run
 * throw so its loop ends; the port is then reported to the logger as closed. The join happens
 * after the lock is released, so other synchronized calls on this server are not held up while it
 * waits.
 */
private void closeListener() {
	Thread thread=null;
	synchronized(this) {
		thread=serverThread;
		serverThread=null;
		try {
			if(serverSocket!=null) 	{ serverSocket.close(); }
		} catch(IOException ex)	{}
		ServerLogger.logPort(serverSocket.getLocalPort(),false);
	}
	// in ISPONLY mode the listener thread itself serves the request that stops it
	if(thread!=null && thread!=Thread.currentThread())	{
		try { thread.join(); }
		catch(InterruptedException ex){}
	}
}


//call this when completely done with the server
private final synchronized static void destroyUserDatabase()
{
	//finally stop logger
	logger.stop();

	// The logger is stopped just above, so errors here go to standard output.
	try {
		if (userDatabase != null)	userDatabase.destroy();
		userDatabase = null;
	 }
	catch (Exception ex) {
		System.out.println("Error destroy server user database "+ex);
		ex.printStackTrace();
	}
}

/**
 * Accept loop for one server: it runs until closeListener clears serverThread and closes the
 * socket, and the resulting SocketException ends the loop without logging; other exceptions are
 * logged. Idle pool threads are closed afterwards.
 */
public void run()
{
	String str = "Server started on port " + serverSocket.getLocalPort();
	ServerLogger.logServer(str);
	try
	{
		// With ISPONLY present, serveSocket is called on this thread; otherwise a thread is taken
		// from the pool and the socket is assigned to it.
		if (isServerOnly())	{
			while (serverThread != null) {
				Socket socket = serverSocket.accept();
				threadPool.serveSocket(socket,proxyPort);
			}
		} else	{
			while (serverThread != null)	{
				Socket socket = serverSocket.accept();
				threadPool.obtainThread().assign(socket,proxyPort);
			}
		}
	}
	catch (SocketException ex)      { }
	catch (Exception ex)            { ServerLogger.logError("jzHttpSrv.run() :",ex); }
	if (isDebugMode())      System.out.println("stoping queued threads");
	threadPool.closeIdleThreads();
	if (isDebugMode())      System.out.println("all queued thread stopped");
	ServerLogger.logServer("Server on port " + serverSocket.getLocalPort() + " stopped");
}

public final static Vector findRoutes(ServerContext context)
{
	return ServletWrapper.getServletNames(context);
}

/**
 * Debug-only; messages go to the UI log, not the server log.
 */
private final static void logMessage(String message) { if (isDebugMode()) com.ElmeRen.HttpSrv.Controler.uiLog(message); }

/**
 * Unloads every virtual host web application, then the root in finally so the root is unloaded
 * even if another unload throws; the identity check skips the root's own entries in loaderTable.
 */
private final static void destroyLoaders()
{
	try {
		Enumeration loaderNames=getLoaderNames();
		while (loaderNames.hasMoreElements()) {
			WebApp web=getLoader((String)loaderNames.nextElement());
			if (web != rootLoader)	{ web.unload(); }
		}
	} finally {
		rootLoader.unload();
	}
}

/**
 * True when ISPONLY is present with any value; reading through loadStaticProperties also refreshes
 * tempDir.
 */
public final static boolean isServerOnly()
{
	java.util.Properties props=jzHttpSrv.loadStaticProperties();
	return ( props.getProperty("ISPONLY") != null );
}

static WebApp getDefaultLoader() {return rootLoader; }

static void shutdownJndi()	{	stopJndi(); }

static void reloadJndi() 	{	initJndi(); }

/**
 * Turns a missing class into NoClassDefFoundError so callers need not handle a checked exception.
 */
static Class loadClassByName(String name)	{
	try {
		return Class.forName(name);
	} catch (ClassNotFoundException ex)	{
		throw new NoClassDefFoundError(ex.getMessage());
	}
}

static void initLoaders() throws Exception	{ initHomeDirectory(); }

/**
 * Runs loadServers on the calling thread.
 */
static void startServersAsync(boolean loadAll) throws Exception {loadServers(loadAll); }

static Hashtable getServerTable()	{ return servers; }

}
