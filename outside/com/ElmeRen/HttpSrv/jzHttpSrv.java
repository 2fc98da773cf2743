/*
 * Runs one or more embedded HTTP listeners that share static configuration loaded once from
 * config/jzHttpSrv.properties, a shared cache, a virtual-host table and a pooled logging pipeline.
 * initLoadServers reads the configuration, loads the virtual hosts, then builds and starts one
 * instance per startServer* entry. Each instance binds a ServerSocket and runs an accept loop on
 * its own thread, handing every client socket to its HttpWorkerGroup along with a ServerInfo view
 * of its port, scheme, cache and sessions. Started instances are registered by ID so they can be
 * listed, saved back to the file, or stopped. The logger must be running before any instance is
 * constructed; unloadAllServerInstances stops every listener and then shuts the logger down.
 */
package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.clsLdr.ClassLoaderSupporter;
import com.ElmeRen.HttpSrv.clsLdr.gzCache;
import com.ElmeRen.HttpSrv.srvDB.IServerUserDB;
import com.ElmeRen.HttpSrv.srvDB.ServerUser;
import com.ElmeRen.j2ee.jndi.jndiStarter;
import com.ElmeRen.jspCompiler.gzJspComponent;
import com.ElmeRen.util.gzFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;


/**
 *
 *<p>
 * bajie embed http server
 *</p>
 *<p>
 *Configurations taken in via config/jzHttpSrv.properties file
 *</p>
 */
public final class jzHttpSrv implements Runnable{
    /**
     * One cache shared by every instance and every root context; ServerInfo.getCache hands it to
     * workers and loadVirtualHosts passes it to each context.
     */
    private final static gzCache httpCache = new gzCache();
    /**
      * set this to false for improving performance
      * user can also set this to false using property CHECKILLEGALSTATES=FALSE
      * default is true
      */
    public static boolean catchIllegalStates = true;
    /**
     * Set from UseExistingJspCompiledClasses; only the exact lowercase value "false" turns it off.
     */
    private static boolean useExistingJspCompiledClasses = true;
    private static boolean debugMode = false;
    /**
     * Set only from the BAJIESRVDBGMODE property; getBajieSrvDbgMode compares requested levels
     * against it.
     */
    private static transient int debugLevel = 0;
    /**
     * Stays null unless USERDATABASECLASS names a class, in which case getServerUser returns null
     * for every name.
     */
    private static IServerUserDB userDB;
    /**
     * Context used when a request host is null or unknown: the first virtual host loaded, replaced
     * by one whose docBase is "htdocs", or else a context built on "htdocs" with an empty host
     * name.
     */
    private static ContextInfoImpl defaultRootCtx;
    /**
     * Host name to document base, as read from config/virtualHost.properties.
     */
    private static final Properties vhostsTbl = new Properties();
    /**
     * Host name to the ContextInfoImpl built for it; searchRootContext looks hosts up here by
     * exact key.
     */
    private static final Hashtable vhostContexts = new Hashtable();
    /**
     * Once true, getServerStaticProperties returns the cached properties without reading the file
     * again; nothing here resets it.
     */
    private static boolean staticPropsLoaded = false;
    private final static Properties serverStaticProps = new Properties();
    /**
     * Taken from SERVERCLASSPATH, defaulting to "htdocs/WEB-INF/classes;servlets" when the key is
     * absent.
     */
    private static String defaultClassPath = null; //server's class path
    /**
     * Address or host name to bind to; null binds every local address.
     */
    private final String bindAddress;
    /**
     * A negative value means "use a default": https and address-bound http sockets use 5, plain
     * http on all addresses uses the ServerSocket default.
     */
    private final int backlog;
    /** May specify the key store file for SSL **/
    private final String sslKeyFile;
    /** key store file password **/
    private final String sslKeyPassword;
    /**
     * Already resolved by the constructor, so -1 never reaches here; it becomes 80 or 443.
     */
    private final int port;

    /**
     * Registry of started instances keyed by getServerID; two instances with the same port and
     * address share an ID, so the later start replaces the earlier entry.
     */
    private final static Hashtable servers = new Hashtable();

    /**
     * Optional name applied from the ServerName entry and written back when the configuration is
     * saved.
     */
    private String serverName; /** server name for name field in HttpServletResponse's setServer **/

    /**
     * Null until startLogger runs; flushLogs, backupLogs and the remove*Listener methods use it
     * without a check.
     */
    private static jHttpSrvLogger logger = null;
    private static boolean loggerStarted = false;

    /**
     * The array may hold up to this many recycled messages, but startLogger only pre-fills 200 of
     * its slots.
     */
    private static int msgPoolCapacity = 2048;
    private static jHttpSrvLogger.DMsg [] msgPool = new jHttpSrvLogger.DMsg [msgPoolCapacity];
    /**
     * Number of ready messages at the bottom of msgPool; obtainMsg pops from and
     * returnHeaderInfoLogMsgStore pushes to index msgPoolCount.
     */
    private static int msgPoolCount = 0;
    private static final Object msgPoolLock = new Object();

    /**
     * Per-instance session table with initial capacity 512, shared with workers through
     * ServerInfo.getSessions.
     */
    private final Hashtable sessions = new Hashtable(512);
    /**
     * http or https
     */
    private String scheme;

    /**
     * Created once per instance and passed to the worker group and to every startService call.
     */
    private final ServerInfo serverInfo;
    /**
     * Sized from maxThreads and initThreads at construction time, so later changes to those
     * statics affect only servers built afterwards.
     */
    private final HttpWorkerGroup workerGroup;

    /**
     * Counts entries loaded from the virtual-host file; it stays 0 when the file is missing, even
     * though a default context is then created.
     */
    private static int rootCtxCount = 0;

    /**
     *
     *<p>
     *return server version
     *</p>
     */

    public static final String getServerVersion() {  return "BajieJSrv/0.95za"; }

    /**
     *
     *<p>
     *set http cache size
     *</p>
     */

    public static final void setHttpCacheSize(int s) {
        // Resizes the cache shared by every server and context, not just one instance.
        httpCache.setMaxCacheSize(s);
    }

    /**
     *
     *<p>
     * Manually triggers flush of logs to be written
     *</p>
     */

    public static void flushLogs() {
        // Requires the logger to have been created by startLogger or by any call that starts it,
        // since logger is null before that.
        logger.flush();
    }

    /**
     *
     *<p>
     * Manually triggers backup of logs
     *</p>
     */

    public static void backupLogs() {
        logger.backup();
    }

    /**
     *
     *<p>
     * Starts the logger and its message pool if not yet started
     *</p>
     */
    public static void startLogger() {
        // Idempotent while the logger runs; the pool is filled with 200 messages before the logger
        // exists so the first log calls can reuse objects.
        if (!loggerStarted) {
            initMsgPool(200);
            logger = new jHttpSrvLogger();
            loggerStarted = true;
        }
    }

    public static final String getServerVersionString() {
       return getServerVersion();
    }

    /**
     *<p>
     * returns boolean debugmode flag.
     * by default, this is false
     *</p>
     *
     * @return         debug mode flag.
     * @See debugLog
     *
     */

    public static final boolean getDebugMode() {
        return debugMode;
    }

    /**
     * True only when debug mode is on and the requested level does not exceed debugLevel; with
     * debugLevel 3, level 2 yields true and level 4 false, and with the default 0 only levels of 0
     * or below pass.
     */
    public static final boolean getBajieSrvDbgMode(int level) {
        if (debugMode && level <= debugLevel) {
            return true;
        }
        return false;
    }
    /**
     *
     *<p>
     * set debugMode flag.
     * by default, this is false.
     * application can set a true value to help generate debug message log
     *</p>
     *
     */

    public static final void setDebugMode(boolean v) {
        debugMode = v;
    }

    public static final void setUseExistingJspCompiledClasses(boolean v) {
        useExistingJspCompiledClasses = v;
    }

    public static final boolean getUseExistingJspCompiledClasses() {
        return useExistingJspCompiledClasses;
    }

    /**
     * "-noui" skips the GUI and starts the configured servers directly; "-con" adds a console wait
     * that is honoured only together with "-noui".
     */
    public static void main(String [] args) {
        boolean showUI = true;
        boolean showConsole = false;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-noui")) {
                    showUI = false;
                } else if (args[i].equals("-con")) {
                    showConsole = true;
                }
            }
        }
        try {
            if (showUI) {
                // In GUI mode nothing else is started here; allocateUI takes over.
                startGUI.allocateUI();
            } else {
                // Without "-con", main returns right after this while the accept threads created
                // from this non-daemon thread keep the process running.
                initLoadServers();
                if (showConsole) {
                    statusLog("Server started. type enter to exit");

                    BufferedReader in =
                        new BufferedReader( new InputStreamReader( System.in ) );
                    // Blocks until a line or end of input arrives, then every server is stopped.
                    in.readLine();
                    if (getDebugMode()) {
                        System.out.println("trying to stop");
                    }
                    unloadAllServerInstances();
                    if (getDebugMode()) {
                        System.out.println("stopped");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any startup failure, instances already started and the logger are shut down too.
            unloadAllServerInstances();
        }
    }

    static final Properties getVHostsTbl() {
        return vhostsTbl;
    }

    static final String getDefaultMainClassPath() {
        return defaultClassPath;
    }

    /**
     * Defaults used when THREADSPOOLSIZE or INITTHREADSPOOLSIZE are absent or not positive.
     */
    private static int maxThreads = 100;
    private static int initThreads = 10;

    public static final int getHttpWorkerMaxThreads() {return maxThreads;}
    public static final int getHttpWorkerInitThreads() {return initThreads;}

    public static final void setHttpWorkerMaxThreads(int v) {
        maxThreads = v;
    }

    public static final void setHttpWorkerInitThreads(int v) {
        initThreads = v;
    }

    /**
     *
     *<p>
     * load server configuration from jzHttpSrv.properties.
     * Thread pool size is by default 100.
     * user can set it to any positive value in jzHttpSrv.properties.
     * name = THREADSPOOLSIZE
     * value = positive integer
     *</p>
     *
     * @return        the Properties object for server
     * @See           HttpWorkerGroup
     *
     */

    public static synchronized Properties getServerStaticProperties() throws IOException {
        // Later calls return the already-filled object; callers share and can mutate it.
        if (staticPropsLoaded) {
            return serverStaticProps;
        }
        Properties prp = serverStaticProps;
        FileInputStream fInStrm = null;
        // The logger is started first so status and error messages written during loading are
        // recorded, and so server constructors that follow do not fail.
        startLogger();
        gzHttpServletResponse.initTimeZone();
        try {
            try {
                // If the file cannot be opened, a configuration is first written from the current
                // in-memory defaults and then reopened; if that second open also fails, the
                // FileNotFoundException handler below keeps the defaults.
                fInStrm = new FileInputStream(gzFile.getFile("config/jzHttpSrv.properties"));
            } catch (Exception e) {saveCommonServerProperty();fInStrm = new FileInputStream(gzFile.getFile("config/jzHttpSrv.properties"));}
            prp.load(fInStrm);
            try {
                // Runs after load so USERDATABASECLASS is available; a failure is only logged and
                // the rest of the configuration still applies.
                reloadServerUserDataBase();
            } catch (Exception e) {
                errorLog("unable load server user database ", e);
            }
            String tmp;
            // Any value other than OFF (any case) turns debug mode on.
            if ((tmp = (String)prp.get("DEBUGMODE")) != null) {
                if (tmp.equalsIgnoreCase("OFF")) {
                    debugMode = false;
                } else {
                    debugMode = true;
                    debugLog("Server: debugMode is on");
                }
            }
            String classPathTag;
            // Option name placed before the class path when JSP pages are compiled, defaulting to
            // "-classpath".
            if ((classPathTag = serverStaticProps.getProperty("CLASSPATHTAG")) != null) {
                gzJspComponent.CMPOPTCLASSPATH = classPathTag;
            } else {
                gzJspComponent.CMPOPTCLASSPATH = "-classpath";
            }
            // A non-positive value resets to 10, while an unparsable one leaves the current value
            // and logs it.
            if ((tmp = (String)prp.get("INITTHREADSPOOLSIZE")) != null) {
                try {
                    initThreads = Integer.parseInt(tmp);
                    if (initThreads <= 0) {
                        initThreads = 10;
                    }
                } catch (Exception e) {
                    statusLog("Error parse integer value initial threads " + tmp + ", set to " + initThreads);
                }
            } 
            // Same rules as the initial size, resetting to 100 when not positive.
            if ((tmp = (String)serverStaticProps.get("THREADSPOOLSIZE")) != null) {
                try {
                    maxThreads = Integer.parseInt(tmp);
                    if (maxThreads <= 0) {
                        maxThreads = 100;
                    }
                } catch (Exception e) {
                    statusLog("Error parse integer value max threads " + tmp + ", set to " + maxThreads);
                }
            }
            // Only FALSE (any case) disables auto reload; any other value enables it.
            if ((tmp = (String)prp.get("SERVLETAUTORELOAD")) != null) {
                if (tmp.equalsIgnoreCase("FALSE")) {
                    ClassLoaderSupporter.autoReload = false;
                } else {
                    ClassLoaderSupporter.autoReload = true;
                }
            }
            if ((tmp = (String)prp.get("CHECKILLEGALSTATES")) != null) {
                if (tmp.equalsIgnoreCase("FALSE")) {
                    catchIllegalStates = false;
                } else {
                    catchIllegalStates = true;
                }
            }
            // Unlike the keys above, this one needs ON or true to enable; any other value disables
            // the feature.
            if ((tmp = prp.getProperty("AUTOADDSERVLETMAPPING")) != null) {
                if (tmp.equalsIgnoreCase("ON") || tmp.equalsIgnoreCase("true")) {
                    ClassLoaderSupporter.autoAddServletMapping = true;
                } else {
                    ClassLoaderSupporter.autoAddServletMapping = false;
                }
            }
            if ((tmp = (String)prp.get("PERLEXECLOC")) != null) {
                httpRequestHandler.setPerlExecLoc(tmp);
            }
            // The value must start with a fixed six-character prefix, and whatever follows it,
            // once trimmed, is the level; a prefix followed by " 2" gives level 2. An unparsable
            // remainder leaves debugLevel unchanged, and debugMode still has to be on for
            // getBajieSrvDbgMode to report true.
            if ((tmp = (String)prp.get("BAJIESRVDBGMODE")) != null && tmp.startsWith("jinlin")) {
                String level = tmp.substring(6).trim();
                statusLog("Server: debugMode is on :" + level);
                try {
                    debugLevel = Integer.parseInt(level);
                } catch (Exception ee) {}
            }
            String useExistingJspComp;
            if ((useExistingJspComp = (String)prp.get("UseExistingJspCompiledClasses")) != null) {
                // Only exact lowercase "false" disables reuse; "FALSE" keeps it enabled.
                if (useExistingJspComp.equals("false")) {
                    useExistingJspCompiledClasses = false;
                } else {
                    useExistingJspCompiledClasses = true;
                }
            }
            defaultClassPath = (String)prp.get("SERVERCLASSPATH");
            if (defaultClassPath == null) {defaultClassPath = "htdocs/WEB-INF/classes;servlets";}
            // Overrides the compiler command only when present; saveCommonServerProperty writes a
            // default value when the key is missing.
            String jspCompStr = prp.getProperty("JSPCOMPILERSTR");
            if (jspCompStr != null){ 
                gzJspComponent.setCompilerString(jspCompStr);
            }
        } catch (FileNotFoundException ew) {
            errorLog("config/jzHttpSrv.properties not found, using defaults", null);
        } catch (Exception e) {
            errorLog("getServerStaticProperties:" + e, e);
            e.printStackTrace();
        } finally {
            // An IOException from close is the only way this method throws.
            if (fInStrm != null) { fInStrm.close(); }
        }
        staticPropsLoaded = true;
        return serverStaticProps;
    }

    /**
     * Destroys any existing database before building a new one, so the previous instance is never
     * reused after a reload.
     */
    public static final synchronized void reloadServerUserDataBase() throws Exception {
         if (userDB != null) {
            userDB.destroy();
        }
        userDB = null;
        String userDbClassStr = null;
        Class dbClass;
        if ((userDbClassStr = serverStaticProps.getProperty("USERDATABASECLASS")) != null) {
             // Class.forName throws rather than returning null, so a missing or bad class surfaces
             // as an exception with userDB left null.
             if ((dbClass = Class.forName(userDbClassStr)) != null) {
                userDB = (IServerUserDB)dbClass.newInstance();
                userDB.init();
            }
        }
    }
    /**
     *
     *<p>
     * load servers from configuration file enreties
     * that has starts with "startServer"
     * Example, to start server with port = 9090,
     *     the config file entry is
     * startServer9090=HTTPPORT=9090
     * to start a secure server with port 9092
     * SSLKeyFile is needed to sepecify the
     * key store file that contains the server certificate.
     * sslkey should be generated with keytool
     * or from third party key signing authorities.
     *startServer9092=SCHEME=https,HTTPPORT=9092,HTTPBACKLOG=20,SSLKeyFile=/path/to/sslkey,SSLKeyPassword=&lt;password&gt;
     *To start multiple servers, use one entry per server:
     *startServerOne=SCHEME=http,HTTPPORT=8080,HTTPSRVADDR=203.0.113.10,HTTPBACKLOG=10
     *startServerTwo=SCHEME=http,HTTPPORT=8081
     *</p>
     *
     * @See           jzHttpSrv
     *
     */

    public static final void  initLoadServers() throws IOException, Exception {
        // Must come first: it loads the configuration and starts the logger that the constructor
        // below requires.
        Properties serverProperties = getServerStaticProperties();
        loadVirtualHosts();
        try {
            // Any failure here, including Errors, is logged in debug mode only and does not stop
            // server startup.
            new jndiStarter();
        } catch (Throwable e) {
            debugLog("Warning jndi loading error: " + e);
        }
        statusLog("Bajie Http JServer ver " + getServerVersion());
        statusLog("Author: Jane Doe (jdoe@mail.example)");
        statusLog("http://www.homepage.example/ or http://redirect.example/bajie");

        // Hashtable key order is unspecified, so servers from several startServer entries start in
        // no guaranteed order.
        Enumeration  er = serverProperties.keys();
        while ( er.hasMoreElements()) {
            String startServNm;
            if (((String) (startServNm = (String)er.nextElement())).startsWith("startServer")) {
                String serverPropLine = (String) serverProperties.getProperty(startServNm);
                // Commas become newlines so Properties.load reads each pair as its own entry, and
                // the trailing newline ends the last one; "SCHEME=https,HTTPPORT=9092" yields
                // SCHEME and HTTPPORT. A value therefore cannot contain a comma.
                serverPropLine = serverPropLine.replace(',','\n');
                String serverProp = serverPropLine + '\n';
                // -1 marks "no HTTPPORT given", which the constructor turns into 80 or 443.
                int port = -1;
                Properties servProps = new Properties();
                servProps.load(new StringBufferInputStream(serverProp));
                String scheme = servProps.getProperty("SCHEME");
                String httpPort = servProps.getProperty("HTTPPORT");
                String httpBacklog = servProps.getProperty("HTTPBACKLOG");
                String httpSrvAddr = servProps.getProperty("HTTPSRVADDR");
                String sslKeyFile = servProps.getProperty("SSLKeyFile");
                String sslKeyPassword = servProps.getProperty("SSLKeyPassword");
                String serverName = servProps.getProperty("ServerName");
                try {
                    if (httpPort != null) {
                        port = Integer.parseInt(httpPort);
                    }
                } catch (Exception e) {
                    // Thrown outside the per-server try block, so a bad port aborts
                    // initLoadServers and the remaining entries are not started.
                    throw new IllegalArgumentException("Bad port number for " + startServNm + ":" + httpPort);
                }

                // Default when HTTPBACKLOG is absent; a malformed value aborts the whole load like
                // a bad port does.
                int backlog = 5;
                try {
                    if (httpBacklog != null) {
                        backlog = Integer.parseInt(httpBacklog);
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException("Bad backLog number for " + startServNm + ":" + httpBacklog);
                }
                try {
                    // The constructor validates scheme and SSL settings; its exceptions are caught
                    // below, so one faulty entry does not prevent the others from starting.
                    jzHttpSrv server = new jzHttpSrv(httpSrvAddr, port, backlog, scheme, sslKeyFile, sslKeyPassword);
                    if (serverName != null) {
                        server.setServerName(serverName);
                    }
                    debugLog("start server with scheme " + scheme +
                              " ip "  + httpSrvAddr + ":" + port +
                              " backlog " + backlog + " ssl key " + sslKeyFile);
                    server.start();
                } catch (BindException e) {
                    statusLog("Error start server  Exception " + e);
                    statusLog("Check if port " + port + " already taken by another server");
                } catch (Exception e) {
                    errorLog("Exception doing initLoadServer ", e);
                    statusLog("Server not started " + e);
                }
            }
        }
    }

    /**
     *
     *<p>
     * get autoAddServletMapping attr
     * when autoAddServletMapping is set to true, server
     * will automatically add uri for a loaded servlet
     * that the servlet does not have mapping for.
     * for example, if a servlet class with name of abc.
     * and abc does not have mapping for uri other than
     * abc/*, when using this feature, abc can be accessed via
     * /servlets/abc
     * when this is turned off
     * use web.xml to specify the mapping in the standard way
     *</p>
     *
     *
     */
    public static final boolean getAutoAddServletMapping() {return ClassLoaderSupporter.autoAddServletMapping;}

    /**
     *
     *<p>
     * set autoAddServletMapping attr
     *
     *</p>
     *
     *@See getAutoAddServletMapping
     */
    public static final void setAutoAddServletMapping(boolean autoAddServler) {ClassLoaderSupporter.autoAddServletMapping = autoAddServler;}

    /**
     *
     *<p>
     * save current server configuration to file
     *</p>
     */
    public static final synchronized void saveCommonServerProperty() throws IOException {
        // Merges the current runtime settings into serverStaticProps, so the in-memory properties
        // change too, and then writes every key, including ones read from the file that are not
        // touched here.
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream("config/jzHttpSrv.properties");
            String cl;
            if ((cl = defaultClassPath) == null) {
                serverStaticProps.remove("SERVERCLASSPATH");
            } else {
                serverStaticProps.put("SERVERCLASSPATH", cl);
            }
            serverStaticProps.put("SERVLETAUTORELOAD",  new Boolean(ClassLoaderSupporter.autoReload).toString());
            serverStaticProps.put("CHECKILLEGALSTATES",  new Boolean(catchIllegalStates).toString());
            serverStaticProps.put("INITTHREADSPOOLSIZE", new Integer(initThreads).toString());
            serverStaticProps.put("THREADSPOOLSIZE", new Integer(maxThreads).toString());
            // Only filled in when absent, so a configured value is kept.
            if (serverStaticProps.getProperty("HTTPBACKLOG") == null) {
                serverStaticProps.put("HTTPBACKLOG", "5");
            }
            serverStaticProps.put("UseExistingJspCompiledClasses",  new Boolean(useExistingJspCompiledClasses).toString());
            if (serverStaticProps.getProperty("JSPCOMPILERSTR") == null) {
                serverStaticProps.put("JSPCOMPILERSTR", "javac -classpath jzHttpSrv.jar");
            }

            serverStaticProps.put("AUTOADDSERVLETMAPPING",ClassLoaderSupporter.autoAddServletMapping + "");
            String dbg;
            if (getDebugMode()) {
                dbg = "ON";
            } else {
                dbg = "OFF";
            }
            serverStaticProps.put("DEBUGMODE", dbg);
            String userDbClassStr;
            // Written only if missing; once saved, the next load instantiates this class as the
            // user database.
            if ((userDbClassStr = (String)serverStaticProps.get("USERDATABASECLASS")) == null) {
                serverStaticProps.put("USERDATABASECLASS",
                    "com.ElmeRen.HttpSrv.srvDB.simpleUserDB");
            }
            String tmp;
            if ((tmp = httpRequestHandler.getPerlExecLoc()) != null) {
                serverStaticProps.put("PERLEXECLOC", tmp);
            }
            // Taken before stale startServer keys are removed; only currently registered instances
            // are written back.
            Enumeration er = getServerList();
            Vector vec = new Vector();
            // Matching keys are collected first and removed in a second pass rather than while the
            // key enumeration is running.
            Enumeration erx = serverStaticProps.keys();
            while (erx.hasMoreElements()) {
                String st;
                if ((st = (String)erx.nextElement()).startsWith("startServer")) {
                    vec.addElement(st);
                }
            }
            erx = vec.elements();
            while (erx.hasMoreElements()) {
                String st = (String)erx.nextElement();
                serverStaticProps.remove(st);
            }
            // With no running server, a plain http entry on port 80 is saved so the next start
            // still has a listener.
            if (!er.hasMoreElements()) {
                serverStaticProps.put("startServerSrv", "SCHEME=http,HTTPPORT=80");
            }

            while (er.hasMoreElements()) {
                jzHttpSrv srv = (jzHttpSrv)er.nextElement();
                // The key embeds the server ID; port 8080 on all addresses gives
                // "startServerServer on port 8080 all IPs", which still matches the startServer
                // prefix when read back.
                String locId = "startServer" + srv.getServerID();
                StringBuffer bf = new StringBuffer();
                String scheme = srv.scheme;
                String addr = srv.getServerAddress();
                if (scheme != null) {
                    bf.append("SCHEME=" + scheme + ",");
                }
                // Each pair ends with a comma; when initLoadServers reads the line back, the
                // trailing comma becomes an empty line that Properties.load ignores.
                bf.append("HTTPPORT=" + srv.getServerPort() + ",");
                bf.append("HTTPBACKLOG=" + srv.backlog + ",");

                if (addr != null) {
                    bf.append("HTTPSRVADDR=" + addr + ",");
                }
                if (srv.sslKeyFile != null) {
                    bf.append("SSLKeyFile=" + srv.sslKeyFile + ",");
                }
                if (srv.sslKeyPassword != null) {
                    bf.append("SSLKeyPassword=" + srv.sslKeyPassword + ",");
                }
                if (srv.getServerName() != null) {
                    bf.append("ServerName=" + srv.getServerName() + ",");
                }
                serverStaticProps.put(locId, bf.toString());
            }
            serverStaticProps.save(fout, "Auto Generated by BajieServer");
        } finally {
            if (fout != null) {fout.close();}
        }
    }

    /**
     * @see  #start
     *<p>
     * start listening on the given port
     *</p>
     */
    public synchronized void start(int port) throws Exception {
        // The socket is bound before the thread starts so run always sees it, and a bind failure
        // throws before any thread or registry entry exists.
        createServerSocket(port);
        thread = new Thread(this);
        thread.start();
        servers.put(getServerID(), this);
    }

    public final void start() throws Exception {
            // Uses the port resolved by the constructor.
            start(port);
    }

    /**
     * @see start
     *<p>
     * @return port number that server is listening
     */
    public final int getServerPort() { return port; }

    /**
     * @see start
     *<p>
     * @return port address that is bind to
     */
    public final String getServerAddress() { return bindAddress; }

    /**
     * @see start
     *<p>
     * @return scheme of the server, http or https
     */
    public final String getServerScheme() { return scheme; }


    /**
     * Resolves the bind address first; a null address leaves svrAddr null, which means every local
     * address.
     */
    private final void createServerSocket(int port) throws UnknownHostException, Exception {
        InetAddress svrAddr = null;
        String localAddress = bindAddress;
        try {
            if (localAddress != null) {
                svrAddr = InetAddress.getByName(localAddress);
            }
        } catch (UnknownHostException e) {
            errorLog("Error resolve server address " + localAddress, e);
            throw e;
        }
        int lBacklog = backlog;
        ServerSocket s = null;
        // The constructor has already required a key file and password for https, and forced a
        // negative backlog to 5.
        if (scheme.equals("https")) {
            s = gzSSLFact.getServerSocket(port,
                    scheme, sslKeyFile, sslKeyPassword, lBacklog, svrAddr);
        } else {
            // Plain http on all addresses: a negative backlog falls back to the ServerSocket
            // default; with a bind address the three-argument constructor is used, so a negative
            // backlog becomes 5.
            if (localAddress == null) {
                if (lBacklog < 0) {
                    s = new ServerSocket(port);
                } else {
                    s = new ServerSocket(port, lBacklog);
                }
            } else {
                if (lBacklog < 0) {
                   lBacklog = 5;
                }
                s = new ServerSocket(port, lBacklog, svrAddr);
            }
        }
        serverSocket = s;
    }

   /**
     *
     *<p>
     * return enumuration of all jzHttpSrv servers current running
     *</p>
     *
     * @return         enumeration of current servers.
     *
     *@See       jzHttpSrv.getServerAddress
     *@See       jzHttpSrv.getServerPort
     *
     */
    public static final Enumeration getServerList() {
        // Lists registered instances only; entries are added by start and removed by removeServer.
        return servers.elements();
    }

    public static final int getNumServersInList() {
        return servers.size();
    }

   /**
     *
     *<p>
     * return jz http server from local list currently running
     *</p>
     *
     * @return         the server with the given id, or null.
     *
     *@See       jzHttpSrv.getServerList
     *
     */
    public static final jzHttpSrv getServerInList(String serverId) {
        return (jzHttpSrv)servers.get(serverId);
    }
   /**
     *
     *<p>
     * return id built from
     * jzHttpSrv.getServerPort and
     * jzHttpSrv.getServerAddress
     *</p>
     *
     * @return         server id string.
     *
     */
    public final String getServerID() {
        return "Server on port " + getServerPort() + " " + (getServerAddress() == null ? "all IPs" : getServerAddress());
    }

   /**
     *
     *<p>
     * find server by id, remove it from the list and stop it
     *</p>
     *
     *@See       jzHttpSrv.getServerList
     *
     */
    public static final void removeServer(String serverLocID) {
        jzHttpSrv server;
        // Removes the entry and then blocks in stopThread until the accept thread has finished; an
        // unknown ID does nothing.
        if ((server = (jzHttpSrv) servers.remove(serverLocID))  != null) {
            debugLog("stopping " + serverLocID + " " + server);
            server.stopThread();
        }
    }

    /**
     * stop & remove server by given instance
     */

    public static final void removeServer(jzHttpSrv server) {
        // Stops the given instance whether or not it is still registered.
        servers.remove(server.getServerID());
        debugLog("stopping " + server.getServerID() + " " + server);
        server.stopThread();
    }

   /**
     *
     *<p>
     * stop all server instances
     *</p>
     *
     * @return       none
     *
     *@See        jzHttpSrv
     *
     */

    public static final void unloadAllServerInstances() {
        // Every instance is stopped but left in the registry; afterwards the logger is shut down,
        // so constructing a new server throws until something restarts the logger.
        for (Enumeration en = servers.keys(); en.hasMoreElements(); ) {
            String serverName = (String)en.nextElement();
            jzHttpSrv server = (jzHttpSrv)servers.get(serverName);
            server.stopThread();
        }
        shutdownLogger();
    }

    /**
     *
     *<p>
     * return server status
     *</p>
     *
     * @return       boolean true if thread has been created and is alive.
     */

    public final boolean isStarted() {
        boolean isAlive;
        // False before start and after stopThread has let the accept thread finish.
        if (thread != null && thread.isAlive())  {
            isAlive = true;
        } else {
            isAlive = false;
        }
        return isAlive;
    }

    /**
     *
     *<p>
     * return serverName attribute
     *</p>
     *
     * @return        serverName jzHttpSrv attribute
     *
     */
    public final String getServerName() { return serverName; }

    /**
     *
     *<p>
     * set serverName
     *</p>
     *
     * @param          serverName
     *
     */
    public final void setServerName(String serverName) {this.serverName = serverName; }
    /**
     *
     *<p>
     * server error log.
     *</p>
     *
     * @param          d message
     *
     */
    public static final void errorLog(final String d, Throwable e) {
        // Unlike the Exception overload, this one never starts the logger, so the message is
        // dropped when logging is not running; it records type 1 with source "HttpSrv".
        if (loggerStarted) {
            jHttpSrvLogger.DMsg dmsg = obtainMsg();
            dmsg.initDMsg(-1, (byte) 1, "HttpSrv", d, e);
            logger.addMsg(dmsg);
        }
    }

    /**
     * Type 2 message tagged with the servlet name; dropped when the logger is not running.
     */
    public final static void servletLog(String servlet, String msg) {
        if (loggerStarted) {
            jHttpSrvLogger.DMsg dmsg = obtainMsg();
            dmsg.initDMsg(-1, (byte) 2, servlet, msg);
            logger.addMsg(dmsg);
        }
    }

    protected final static ServerUser getServerUser(String userName) {
        // Null whenever no user database class was configured or loading it failed.
        return (userDB == null ? null : userDB.getUser(userName));
    }


    /**
     * @param rslt result status
     * @param host internet address
     * @param uri requested uri
     */
    protected static void httpMsgLog(int rslt, InetAddress host, String uri) {
        // Type 0 message carrying the result status, client address and URI.
        if (loggerStarted) {
            jHttpSrvLogger.DMsg dm = obtainMsg();
            dm.initDMsg(rslt, (byte) 0, host, uri, null);
            logger.addMsg(dm);
        }
    }

    /**
     *
     *<p>
     * record http errors.
     * such errors includes server can't finish
     * processing request.
     *</p>
     */
    protected final static void httpErrLog(String fileName, int status, String serverName, Exception e) {
        // Type 1 like errorLog, but carrying the HTTP status and file name.
        if (loggerStarted) {
            jHttpSrvLogger.DMsg dm = obtainMsg();
            dm.initDMsg(status, (byte) 1, fileName, serverName, e);
            logger.addMsg(dm);
        }
    }

    /**
     * Type 3 message carrying the caller's error type and servlet class name.
     */
    protected final static void servletErrLog(int errType, String servletClassName, String message, Exception e) {
        if (loggerStarted) {
            jHttpSrvLogger.DMsg dm = obtainMsg();
            dm.initDMsg(errType, (byte) 3, servletClassName, message, e);
            logger.addMsg(dm);
        }
    }

    /**
     * Grows the array only if the request exceeds its length, then refills slots 0 to byOrder-1
     * with new messages; with 200 and the initial length 2048, msgPoolCount ends at 200 and 1848
     * slots remain free for returned messages.
     */
    private static final void initMsgPool(int byOrder) {
        synchronized (msgPoolLock) {
            if (byOrder > msgPool.length) {
                msgPool = new jHttpSrvLogger.DMsg [byOrder];
            }
            msgPoolCount = 0;
            for (int i = 0; i < byOrder; i++) {
                msgPool[i] = new jHttpSrvLogger.DMsg();
                if (msgPool[i] == null) {
                    break;
                }
                msgPoolCount++;
            }
        }
    }
    /**
     * LIFO pop under the lock; when the pool is empty a fresh message is allocated outside the
     * lock, so logging never waits for a returned message.
     */
    private static final jHttpSrvLogger.DMsg obtainMsg() {
        synchronized (msgPoolLock) {
            if (msgPoolCount > 0) {
                return msgPool[--msgPoolCount];
            }
        }
        return new jHttpSrvLogger.DMsg();
    }

    /**
     * Pushes the message back while there is room; once msgPool.length slots are full, extra
     * messages are simply not kept.
     */
    public static final void returnHeaderInfoLogMsgStore(jHttpSrvLogger.DMsg em) {
        synchronized (msgPoolLock) {
            if (msgPoolCount < msgPool.length) {
                msgPool[msgPoolCount++] = em;
            }
        }
    }
    /**
      * removes all http sessions of this server
      */
    public final void clearAllHttpSessions() {
        // Affects only this instance's session table; other servers keep their sessions.
        sessions.clear();
    }

    /**
     * A file with "a.example=site1" and "b.example=htdocs" yields two contexts, and b.example's
     * becomes the default because its docBase is "htdocs". Without an "htdocs" entry the default
     * is whichever host the unordered Hashtable enumeration returns first.
     */
    private static final void loadVirtualHosts() throws Exception {
        rootCtxCount = 0;
        File vhostNameFile = gzFile.getFile("config/virtualHost.properties");
        if (vhostNameFile.exists()) {
            FileInputStream vhostIn = new FileInputStream(vhostNameFile);
            try {
                vhostsTbl.load(vhostIn);
            } finally {
                vhostIn.close();
            }
            for (Enumeration _ve = vhostsTbl.keys(); _ve.hasMoreElements(); ) {
                String vhost = (String)_ve.nextElement();
                String docBase = vhostsTbl.getProperty(vhost);
                ContextInfoImpl ctxInfo = new ContextInfoImpl(docBase, vhost, httpCache);
                vhostContexts.put(vhost, ctxInfo);
                if (defaultRootCtx == null) {
                    defaultRootCtx = ctxInfo;
                }
                if (docBase.equals("htdocs")) {
                    defaultRootCtx = ctxInfo;
                }
                rootCtxCount++;
            }
        }
        // Without the file, or with an empty one, a context on "htdocs" with an empty host name
        // serves every request.
        if (defaultRootCtx == null) {
            defaultRootCtx = new ContextInfoImpl("htdocs", "", httpCache);
        }
    }
    public static final int numRootCtx() {return rootCtxCount;}
    public static final ContextInfoImpl searchRootContext(String host) {
        // Null and unknown hosts both get the default context; lookup is an exact, case-sensitive
        // key match.
        if (host == null) {return defaultRootCtx;}
        ContextInfoImpl ctxInfo;
        if ((ctxInfo = (ContextInfoImpl)vhostContexts.get(host)) != null) {
            return  ctxInfo;
        } else {
            return defaultRootCtx;
        }
    }

    public static final Enumeration getVHosts() {return vhostContexts.keys(); }


  /**
     *
     *<p>
     * constructs Server; call start() afterwards to begin listening
     *</p>
     *
     * @param serverName  is server IP# to bind to, null for all IPs
     * @param port        dedicated port on serverName
     */
    public jzHttpSrv(String serverName,
            int port, int backlog, String scheme, String sslKeyFile, String sslKeyPassword) throws Exception {
        // Also fails after unloadAllServerInstances has shut the logger down, until a later status
        // log, startLogger or listener registration starts it again.
        if (!loggerStarted) {
            throw new IllegalStateException("Can't start server after logger is stopped");
        }
        // Both are built from the current thread-pool settings before the scheme and SSL arguments
        // are validated.
        serverInfo = new ServerInfo(this);
        workerGroup = new HttpWorkerGroup(maxThreads, initThreads, serverInfo);
        if (scheme == null) {
            scheme = "http";
        }
        // The comparison is case-sensitive, so "HTTP" is rejected.
        if (!(scheme.equals("http") || scheme.equals("https"))) {
          throw new ParseException(
              "can't start server, scheme should be either http or https, not " + scheme,
              0);
        }
        // https always needs a key store file and password; a negative backlog is set to 5 here.
        if (scheme.equals("https")) {
          if (backlog < 0) {
              backlog = 5;
          }
          if (sslKeyFile == null) {
              throw new ParseException("need specify keystore file in property with " +
              "entry 'SSLKeyFile'", 0);
          }
          if (sslKeyPassword == null) {
              throw new ParseException("need specify keystore file password " +
              "in property with " + "entry 'SSLKeyPassword'", 0);
          }
        }
        // -1 means no port was given; the scheme picks 80 or 443.
        if (port == -1) {
          //default port
          if (scheme.equals("https")) {
              port = 443;
          } else {
              port = 80;
          }
        }
        debugLog("scheme is " + scheme + ":" + port);
        // The parameter named serverName is the bind address; the serverName field is set
        // separately through setServerName.
        this.bindAddress =  serverName;
        this.port = port;
        this.backlog = backlog;
        this.scheme = scheme;
        this.sslKeyFile = sslKeyFile;
        this.sslKeyPassword = sslKeyPassword;
    }


    /**
     *
     *<p>
     * thread accepting incoming connections
     *</p>
     */
    private Thread thread = null;
    /**
     * Clearing thread and closing the socket under the lock makes the blocked accept in run throw
     * and the loop exit; the join happens outside the lock so other synchronized methods stay
     * usable while it waits. It must not be called from the accept thread itself, because joining
     * that thread would never return.
     */
    private void stopThread() {
        Thread tmpThread;
        synchronized (this) {
           tmpThread = thread;
            thread = null;
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
            }
        }
        if (tmpThread != null) {
           try {
               tmpThread.join();
            } catch (InterruptedException e) {}
        }
   }

    /**
     *
     *<p>
     * listening socket of this server
     *</p>
     */
    private ServerSocket serverSocket = null;

    /**
     * Clears the flag first so log calls that check it stop queueing messages; a later statusLog
     * or errorLog(String, Exception) still calls startLogger and creates a new logger.
     */
    private static synchronized void shutdownLogger() {
        loggerStarted = false;
        logger.stop();
        try {
            if (userDB != null) {
                userDB.destroy();
            }
            userDB = null;
        }catch(Exception r) {
            System.out.println("Error destroy server user database " + r);
            r.printStackTrace();
        }
   }
    /**
     *
     *<p>
     * Accept loop,
     * hands each connection to the worker group.
     *</p>
     *
     */

    public void run() {
        // The loop ends either when stopThread clears thread, or when the socket is closed and
        // accept throws SocketException, which is expected on shutdown; any other exception is
        // logged and also ends the loop.
        statusLog("Server started on port " + serverSocket.getLocalPort());
        try {
            while (thread != null) {
                Socket client = serverSocket.accept();
                workerGroup.startService(client, serverInfo);
            }
        } catch (SocketException se) {
            // socket closed when the server is stopped
        } catch (Exception e) {
            errorLog("jzHttpSrv.run() :", e);
        }
        if (getDebugMode()) System.out.println("stoping queued threads");
        // Runs after the loop exits, for both a normal stop and an error, so queued work is
        // cleared before the stop message is logged.
        workerGroup.clearUsedQueue();
        if (getDebugMode()) System.out.println("all queued thread stopped");
        statusLog("Server on port " + serverSocket.getLocalPort() + " stopped");
    }

    /**
     *
     *<p>
     * unload instantiated servlets.
     *</p>
     *
     * @return        none.
     * @See     ServletReloader
     *
     */

    public static final void unloadServlets(ContextInfoInterface ctxInfo) {
        // Delegates to ServletInfoBag for the given context only.
        ServletInfoBag.unloadAllServlets(ctxInfo);
    }



     /**
     *
     *<p>
     * return servlet names currently in use in a vector
     *</p>
     *
     * @return        vector of string in format className:servlet context
     * @See     ServletReloader
     *
     */
    public static final Vector getServletNames(ContextInfoInterface ctxInfo) {
        return ServletInfoBag.getServletNames(ctxInfo);
    }

     /**
     *
     *<p>
     * unload servlet by class name
     *</p>
     *
     * @return        result of the context's unloadServletByName
     * @See     ServletReloader
     *
     */

    public static final boolean unloadServletByName(ContextInfoInterface ctxInfo, String servletNames) {
        // The result comes directly from the context's own unloadServletByName.
        return ctxInfo.unloadServletByName(servletNames);

    }

    /**
     * Adding a listener starts the logger so registration never meets a null logger; the matching
     * remove calls assume it already exists.
     */
    public static void addHttpListener(jHttpSrvLogger.ServerListener sl) {
        startLogger();
        logger.addHttpListener(sl);
    }

    public static void removeHttpListener(jHttpSrvLogger.ServerListener sl) {
        logger.removeHttpListener(sl);
    }

    public static void addErrorListener(jHttpSrvLogger.ServerListener sl) {
        startLogger();
        logger.addErrorListener(sl);
    }

    public static void removeErrorListener(jHttpSrvLogger.ServerListener sl) {
        logger.removeErrorListener(sl);
    }

    public static void addServletListener(jHttpSrvLogger.ServerListener sl) {
        startLogger();
        logger.addServletListener(sl);
    }

    public static void removeServletListener(jHttpSrvLogger.ServerListener sl) {
        logger.removeServletListener(sl);
    }

    public static void addServletErrListener(jHttpSrvLogger.ServerListener sl) {
        startLogger();
        logger.addServletErrListener(sl);
    }

    public static void removeServletErrListener(jHttpSrvLogger.ServerListener sl) {
        logger.removeServletErrListener(sl);
    }

    public static void addServerMsgListener(jHttpSrvLogger.ServerListener sl) {
        startLogger();
        logger.addServerMsgListener(sl);
    }

    public static void removeServerMsgListener(jHttpSrvLogger.ServerListener sl) {
        logger.removeServerMsgListener(sl);
    }

    /**
     * Routed through statusLog, so debug messages are type 4 status messages and also start the
     * logger when needed.
     */
    public static final void debugLog(String message) {
        if (getDebugMode()) {
            statusLog(message);
        }
    }

    /**
     * Starts the logger on demand, so status messages are never dropped; they are type 4 with no
     * source.
     */
    public static final void statusLog(String message) {
        startLogger();
        if (loggerStarted) {
            jHttpSrvLogger.DMsg dmsg = obtainMsg();
            dmsg.initDMsg(-1, (byte) 4, null, message, null);
            logger.addMsg(dmsg);
        }
    }

    /**
     * Starts the logger on demand; a literal null second argument binds to this overload because
     * Exception is more specific than Throwable.
     */
    public static final void errorLog(String message, Exception e) {
        startLogger();
        if (loggerStarted) {
            jHttpSrvLogger.DMsg dmsg = obtainMsg();
            dmsg.initDMsg(-1, (byte) 1, null, message, e);
            logger.addMsg(dmsg);
        }
    }

    /**
     * Read-only view of one instance handed to workers; getHostName reads serverSocket, so it only
     * works after start has created the socket.
     */
    public static final class ServerInfo {
        private final jzHttpSrv server;
        public ServerInfo(jzHttpSrv server) {this.server = server; }
        public final gzCache getCache() {return httpCache;}
        public final int getLocalPort() {return server.port;}
        public final String getHostName() {return server.serverSocket.getInetAddress().getHostName();}
        public final String getScheme() {return server.scheme;}
        public final Hashtable getSessions() {return server.sessions;}
    }
}
