/*
 * Builds one web application context from a document root and serves its configuration, class
 * loading, tag libraries, wars and error pages. The constructor reads WEB-INF/web.xml into a
 * WebAppConfig, creating a default file first when none exists, and then prepares a temp
 * directory. It then builds a DelegatingClassLoader over WEB-INF/classes and the WEB-INF/lib jars,
 * with a static shared loader as its parent. Only after that does it create the
 * ServletContextImpl, load tag libraries and preload servlets, and that order is required because
 * TLD loading goes through both the loader and the servlet context. The root context, whose name
 * is empty, also registers the JSP servlet, rebuilds the shared library path and loads wars.
 * Unloading runs the JSP, filter and servlet destroy tasks through runWithClassLoader, which may
 * wait up to two minutes for each.
 */
package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.clsLdr.ByteBudget;
import com.ElmeRen.HttpSrv.clsLdr.DelegatingClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.JarLocator;
import com.ElmeRen.HttpSrv.clsLdr.LoaderSettings;
import com.ElmeRen.HttpSrv.clsLdr.NamedTable;
import com.ElmeRen.HttpSrv.clsLdr.ServerConfig;
import com.ElmeRen.HttpSrv.clsLdr.StreamUtil;
import com.ElmeRen.HttpSrv.clsLdr.WebAppConfig;
import com.ElmeRen.HttpSrv.util.MapEntry;
import com.ElmeRen.jspCompiler.TldLibraryInfo;
import com.ElmeRen.jspCompiler.gzJspComponent;
import com.ElmeRen.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipFile;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * this class represents a web application context
 *
 * once an object of this class is created, it processes
 * http requests sent to the context
 *
 */
public final class WebApp implements ServerContext {

    public static boolean verbose = false;
    /**
     * Maps filter names to FilterHolder objects, filled through setFilterHolder and also reachable
     * through the static getFilterHolders.
     */
    private final Hashtable filterHolders = new Hashtable();
    /**
     * Holds two kinds of element: String resource names supplied by classLoader.collectTlds, and
     * File objects found under WEB-INF. loadTagLibraries reads each kind differently.
     */
    private final Vector tldFiles = new Vector();
    /**
     * Filled by TLD parsing only when loadTagLibraries runs without a type, and handed to
     * registerListeners in the constructor.
     */
    private final Hashtable tagLibraries = new Hashtable();
    /**
     * Records whether tldFiles has been collected, so later lookups reuse the same list unless
     * refresh is requested.
     */
    private boolean loaded = false;
    private final WebAppConfig config;
    private final ServletContextImpl servletContext;
    private final String docBase;
    private final String tempDir;
    private final ServerContext parent;
    private final String contextPath;
    /**
     * Replaced by a new instance on each initClassLoader, so a reference taken earlier from
     * getCompiledCache can point to an older loader.
     */
    private DelegatingClassLoader classLoader = null;
    private static final String pathSeparator = File.pathSeparator;
    private String classPath;
    /**
     * One static loader shared by every WebApp and passed as the parent when each context loader
     * is initialised. initLibPath re-initialises it from the servlets directory and the lib/ jars.
     */
    private static final DelegatingClassLoader sharedLoader = new DelegatingClassLoader(null);
    /**
     * Static class path suffix written by initLibPath; when not empty it already begins with a
     * path separator, so initClassLoader can append it directly.
     */
    private static String libClassPath = null;
    /**
     * Returned as the live table by getServletWrappers, not as a copy.
     */
    private final Hashtable servletWrappers = new Hashtable(64);
    public final gzJspComponent jspComponent;

    

    /**
     * @return the holder registered for the given filter name
     */
    public final FilterHolder getFilterHolder(String filterName) {
        return (FilterHolder) filterHolders.get(filterName);
    }

    /**
     * registers a holder for the given filter name
     */
    public final void setFilterHolder(String filterName, FilterHolder holder) {
        filterHolders.put(filterName, holder);
    }

    /**
     * Returns the WebAppConfig read from web.xml; the war, mapping and error page methods below
     * all read configuration through it.
     */
    public final WebAppConfig getClassLoader() {
        return config;
    }

    public NamedTable getFilter(String filterName) {
        return config.getFilter(filterName);
    }

    /**
     * Returns the current per-context loader, which is null until initClassLoader has run.
     */
    public final DelegatingClassLoader getCompiledCache() {
        return classLoader;
    }

    public final long getLastModified() {
        return -1;
    }

    /**
     * The shared library path is rebuilt first because initClassLoader appends libClassPath to the
     * context class path.
     */
    public final void reload() {
        initLibPath();
        initClassLoader();
    }

    private final File getWebInfDir() {
        // Built from docBase, so the path always uses forward slashes.
        return FileUtil.getFile(docBase + "/WEB-INF");
    }

    private final File getWebXmlFile() {
        return FileUtil.getFile(getWebInfDir(), "web.xml");
    }

    public String getName() {
        return contextPath;
    }

    /**
     * @param context context name
     * @param parent parent server context
     * @param documentRoot context root directory
     * create a context object, and setup our classloader to add any jars and zip
     * files present in the servlets directory
     * @throws IOException
     * @throws FileNotFoundException
     */
    public WebApp(String context, ServerContext parent, String documentRoot,
            ByteBudget staticBudgetController) throws FileNotFoundException, IOException {

        contextPath = context;
        // An empty context name marks the root context; doInit is false for it.
        boolean doInit = !"".equals(contextPath);
        this.parent = parent;
        // Backslashes become forward slashes so the later string concatenations with "/WEB-INF"
        // and "WEB-INF/lib/" produce consistent paths.
        docBase = documentRoot.replace('\\', '/');

        // Only ':' is replaced, so a root such as "C:\web" becomes "C_\web" and can serve as part
        // of the temp directory name.
        String safeDocBase = documentRoot.replace(':', '_');
        // Still null when passed to the WebAppConfig below, so loadWebXml is skipped there and a
        // default configuration is saved.
        InputStreamReader webXmlReader = null;
        File webInfDir = getWebInfDir();
        File webXmlFile = getWebXmlFile();
        try {
            if (!webInfDir.exists()) {
                webInfDir.mkdirs();
            }
            ServerConfig sc = new ServerConfig(FileUtil.getFile(getWebInfDir(), "bjServer.xml"));
            // A missing web.xml is written out first so the FileReader below can open it. If
            // saving fails, the error is logged and the FileReader then throws.
            if (!webXmlFile.exists()) {
                WebAppConfig dd = new WebAppConfig(webXmlReader, "",
                        staticBudgetController, sc);
                try {
                    if (webXmlReader != null) {
                        dd.loadWebXml();
                    }
                    dd.save(webXmlFile);
                } catch (Exception ex) {
                    ServerLogger.logError("Error open or save config file " + webXmlFile, ex);
                    ex.printStackTrace();
                }
            }
            webXmlReader = new FileReader(webXmlFile);
            config = new WebAppConfig(webXmlReader, webXmlFile.getAbsolutePath(),
                    staticBudgetController, sc);
            config.loadWebXml();
            // The root context, marked by doInit being false, registers the JSP servlet as soon as
            // the configuration is loaded.
            if (!doInit) {
                config.registerJspServlet();
            }
        } finally {
            if (webXmlReader != null) {
                webXmlReader.close();
            }
            String errorMsg = "Can't process '" + webXmlFile + "', if this file is currupted, delete it and the server will generate a new one";
            // The reader is null here only when an exception was thrown before the file was
            // opened; the message is logged and the exception still propagates.
            if (webXmlReader == null) {
                ServerLogger.logError(errorMsg, null);
            }
        }
        if (!doInit) {
            try {
                // Any failure while adding the default JSP servlet mapping is logged and
                // construction carries on.
                config.addDefaultJspServlet();
            } catch (Throwable ignore) {
                ServerLogger.logError("Error insert jsp servlet mapping", ignore);

            }
        }
        // For example, a safeDocBase of "/srv/site" gives tmpBase + "/srv/site", while "C_\web"
        // does not start with "/" and gives tmpBase + "/C_\web".
        String tmpBase = jzHttpSrv.tempDir + "defaultTmp";
        String tmpDirName = tmpBase + "/" + safeDocBase;

        if (safeDocBase.startsWith("/")) {
            tmpDirName = tmpBase + safeDocBase;
        }

        ServerLogger.logMessage("Using temp dir " + tmpDirName);
        // workDir is only passed to the ServletContextImpl; the only directory created here is
        // tempDir.
        File workDir = FileUtil.getFile(tmpDirName, "tmp");
        // Either way tempDir ends in exactly one "/_BajieJspTemp/", with a single slash before it.
        if (tmpDirName.endsWith("/")) {
            tempDir = tmpDirName + "_BajieJspTemp/";
        } else {
            tempDir = tmpDirName + "/_BajieJspTemp/";
        }
        FileUtil.getFile(tempDir).mkdirs();
        checkConfig();
        if (doInit == false) {
            // The root context defaults its servlets directory to "servlets", and an empty value
            // is replaced by the server class path.
            if (config.getServerConfig().getClassPath() == null) {
                config.getServerConfig().setClassPath("servlets");
            }
            if ("".equals(config.getServerConfig().getClassPath())) {
                config.getServerConfig().setClassPath(jzHttpSrv.getServerClassPath());
            }
            // The root context rebuilds the shared loader before its own loader and then reloads
            // every war. Other contexts only build their own loader on top of the shared loader as
            // it currently stands.
            reload();
            reloadWars();
        } else {
            initClassLoader();

        }

        // The loader is registered and the servlet context created before loadTagLibraries, which parses
        // TLDs through classLoader and servletContext.
        RequestProcessor.setContextLoader(getCompiledCache());
        servletContext = new ServletContextImpl(context, this, workDir);
        // Called without a type, so every TLD is parsed into tagLibraries and the result is always
        // false.
        loadTagLibraries("", null, null, false);
        servletContext.registerListeners(tagLibraries);
        jspComponent = new gzJspComponent(this);
        config.preloadServlets(this);
    }

    /**
     * Works in two modes. With type null, it parses every collected TLD into tagLibraries and
     * returns false. With a type given, it returns true on the first library whose URI equals type
     * and stores it in results under its prefix, so results must then be non-null. A file that
     * fails is logged and skipped.
     */
    public final boolean loadTagLibraries(String path, String type, Hashtable results,
            boolean refresh) {
        // The TLD list is collected once, from both WEB-INF and the class loader, unless refresh
        // asks for it to be collected again.
        if (!loaded || refresh) {
            tagLibraries.clear();
            tldFiles.removeAllElements();
            collectTldFiles(tldFiles);
            classLoader.collectTlds(tldFiles);

            loaded = true;
        }
        for (Enumeration e = tldFiles.elements(); e.hasMoreElements();) {
            Object libFile = e.nextElement();
            InputStream in = null;
            String name = "";
            try {
                // A fresh TldLibraryInfo is built for each file, and a null type becomes "".
                TldLibraryInfo tldInfo = new TldLibraryInfo(path, type == null ? "" : type, classLoader);
                byte[] bytes = null;
                if (libFile instanceof String) {
                    name = (String) libFile;
                    // String entries are resource names read through the context loader, while
                    // File entries are read from disk and their stream is closed in the finally
                    // block.
                    bytes = classLoader.getResourceBytes(name);
                } else {
                    File f = (File) libFile;
                    in = new FileInputStream(f);
                    try {
                        bytes = StreamUtil.readAllBytes(in);
                    } finally {
                        in.close();
                    }
                    name = f.getAbsolutePath();
                }
                // When a type is searched for, a null map is passed so that tagLibraries is left
                // unchanged.
                tldInfo.parse(new InputStreamReader(new ByteArrayInputStream(bytes)), name, (type != null) ? null : tagLibraries);
                if (type != null && tldInfo.getURI().equals(type)) {
                    results.put(tldInfo.getPrefixString(), tldInfo);
                    return true;
                }
            } catch (Exception ex) {
                ServerLogger.logMessage("Error load tag " + name + " " + ex);
            }
        }
        return false;
    }

    /**
     * add tld files in /WEB-INF/ and sub directories to vector
     */
    private final void collectTldFiles(Vector files) {
        // Goes through the servlet context, so this only works once servletContext has been
        // assigned in the constructor.
        String docBase = getServletContext().getRealPath("/WEB-INF/");
        scanDirForTlds(new File(docBase), files);
    }

    /**
     *  add tld files in directory to vector
     */
    private final void scanDirForTlds(File dir, Vector files) {
        // list returns null for an entry that is not a readable directory, and such an entry is
        // skipped. Subdirectories are searched recursively.
        String[] children = dir.list();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                File abs = new File(dir, children[i]);
                if (abs.isDirectory()) {
                    scanDirForTlds(abs, files);
                } else {
                    // The suffix check ignores case, so "c.TLD" matches as well as "c.tld".
                    if (children[i].toLowerCase().endsWith(".tld")) {
                        files.addElement(abs);
                    }
                }
            }
        }
    }

    public final String getMimeType(String extension) {
        // A miss is passed on to the parent context, and the result is null only when no context
        // in the chain knows the extension.
        String result = config.getMimeType(extension);
        if (result != null) {
            return result;
        } else if (parent != null) {
            return parent.getMimeType(extension);
        } else {
            return null;
        }
    }

    

    public ServletContextImpl getServletContext() {
        return servletContext;
    }

    public final ServletContextImpl getWebApp() {
        return servletContext;
    }

    /**
     * @return context root directory
     */
    public final String getDocBase() {
        return docBase;
    }

    private final String getLibDir() {
        // Ends in a slash, which buildClassPath needs because it joins dirName and the entry name
        // with no separator.
        return docBase + "/" + "WEB-INF/lib/";
    }

    /**
     * scan directory for zip and jar files and add them to classpath
     */
    private final static String buildClassPath(String dirName, DelegatingClassLoader classLoader) {
        // Returns "" when the directory is missing, is not a directory or cannot be read; only the
        // last two cases are logged.
        File libDir = FileUtil.getFile(dirName);
        if (!libDir.exists()) {
            return "";
        }
        if (!libDir.isDirectory()) {
            ServerLogger.logError("Warning: can't load classpath '" + dirName + "' it is not a directory", null);
            return "";
        }
        if (!libDir.canRead()) {
            ServerLogger.logError("Warning: can't load classpath '" + dirName
                    + "', no premission to read", null);
            return "";
        }
        StringBuffer cp = new StringBuffer();
        ZipFile zip;
        Vector jars = new Vector();
        String children[] = libDir.list();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                // For example, with dirName "lib/" and entries a.jar and b.zip on a system using
                // ':', the result is "lib/a.jar:lib/b.zip".
                String jarname = dirName + children[i];
                try {
                    File abs = FileUtil.getFile(jarname);
                    if (!abs.isDirectory()) {
                        // Each file is opened as a ZipFile and closed again only to check that it
                        // is an archive. A failure logs the name and leaves that file out of the
                        // path.
                        zip = new ZipFile(abs);
                        zip.close();
                        if (classLoader != null) {
                            jars.addElement(new JarLocator(abs));
                        }
                        if (cp.length() > 0) {
                            cp.append(pathSeparator);
                        }
                        cp.append(jarname);
                    }
                } catch (Exception ex) {
                    ServerLogger.logMessage("file " + jarname + " is not a jar, not add to classpath: " + ex);
                }
            }
        }
        // All jars found are handed to the loader in one addPaths call, and only when at least one
        // was found.
        if (jars.size() > 0 && classLoader != null) {
            classLoader.addPaths(jars);
        }
        return cp.toString();
    }

    public final String getClassPath() {
        return classPath;
    }

    /**
     * configure class loader for this context, read classpaths from servlet dir
     */
    private final synchronized void initClassLoader() {
        // For example, with servlets dir "servlets", docBase "/w", one jar x.jar and libClassPath
        // ":lib/y.jar", classPath becomes
        // "servlets:/w/WEB-INF/lib/x.jar:/w/WEB-INF/classes:lib/y.jar".
        String classDir = docBase + "/" + "WEB-INF/classes";
        classLoader = new DelegatingClassLoader(null);
        classLoader.initClassPath(classDir, sharedLoader, this);
        String libpath = buildClassPath(getLibDir(), classLoader);
        String path;
        if (libpath != null && libpath.length() > 0) {
            path = pathSeparator + libpath + pathSeparator + classDir;
        } else {
            path = pathSeparator + classDir;
        }
        String sharedPath = libClassPath;
        classPath = getServletsDir() + path + sharedPath;
    }

    private synchronized void initLibPath() {
        // The shared loader is reset to the servlets directory before the jars in the relative
        // "lib/" directory are added to it.
        sharedLoader.initClassPath(getServletsDir(), null, this);
        String libpath = buildClassPath("lib/", sharedLoader);
        // A leading separator is added here so initClassLoader can append the value with no
        // further checks.
        if (libpath != null && libpath.length() > 0) {
            libpath = pathSeparator + libpath;
        } else {
            libpath = "";
        }
        libClassPath = libpath;
    }

    /**
     *
     * @return servlets directory
     */
    public final String getServletsDir() {
        // The servlets directory is stored as the class path of the server configuration.
        return config.getServerConfig().getClassPath();
    }

    public final void setServletsDir(String dir) {
        config.getServerConfig().setClassPath(dir);
    }

    /**
     *  unload all wars in this context
     */
    public final void unloadWars() {
        for (Enumeration e = getWarPaths(); e.hasMoreElements();) {
            String warPath = (String) e.nextElement();
            // deleteFiles is false, so the extracted war files stay on disk.
            removeWar(warPath, false);
        }
    }

    public final Enumeration getWarPaths() {
        // Mappings of type 0 are the ones removeWar deletes.
        return getClassLoader().getMappingsByType(0).keys();
    }

    public final void deployWar(String webPath, String warPath) throws Exception {
        WarDeployer.addWarMapping(webPath, warPath, this);
    }

    public final void loadWar(String war) throws Exception {
        // A leading slash is removed so the name is resolved relative to "wars/".
        if (war.startsWith("/")) {
            war = war.substring(1);
        }
        WarDeployer.loadWarEntry("wars/", war, this);
    }

    public final boolean removeWar(String webPath,
            boolean deleteFiles) {
        // The static war tables are cleared for this path before the mapping is looked up.
        WarDeployer.warMappings.remove(webPath);
        boolean result = false;
        MapEntry ent = config.getMapping(webPath);
        if (ent != null) {
            try {
                WarDeployer deployer = ent.getWarDeployer();
                if (deployer != null) {
                    WarDeployer.warsByPath.remove(webPath);
                    ent.setWarDeployer(null);
                    deployer.stop();
                    if (deleteFiles) {
                        deployer.removeExtractedDir();
                    }
                    result = true;
                }
            } finally {
                // The type 0 mapping is removed even if stopping the deployer throws. The result
                // is true only when a deployer was attached and stopped.
                config.removeMappingOfType(0,
                        webPath);
            }
            ServerLogger.logMessage("removed war " + ent.getWarName() + " file=" + ent.getWarFile());
        } else {
            ServerLogger.logError("Can't remove war " + webPath, null);
        }
        return result;
    }

    public final void reloadWars() {
        loadAllWars(true);
    }

    /**
     * Returns the number of wars loaded from the wars/ directory plus the number from the war map.
     * A failure with the directory is logged, and the war map is still loaded.
     */
    final int loadAllWars(boolean unloadWars) {
        int count = 0;
        if (unloadWars) {
            unloadWars();
        }
        try {
            File warDir = FileUtil.getFile("wars/");
            if (!warDir.exists()) {
                warDir.mkdir();
            }
            count += WarDeployer.loadWarDir(this, "wars/", unloadWars);
        } catch (Exception e) {
            ServerLogger.logError("reloadAllWars:" + e, e);
            System.out.println("error loading wars" + e);
        }
        count += WarDeployer.loadWarMap(this);
        return count;
    }

    

    public final Hashtable getServletWrappers() {
        return servletWrappers;
    }

    /**
     * return  temp servlet directory
     */
    public final String getTempDir() {
        return tempDir;
    }

   
    public final gzJspComponent getJspComponent() {
        return jspComponent;
    }

    private final void checkConfig() {
        // A negative max cache size is raised to 0.
        if (config.getMaxCacheSize() < 0) {
            // Makes sure the configured maximum cache size is never negative.
            config.setMaxCacheSize(0);
        }
        if (config.getCacheReorgInterval() > 0) {
        }
    }

    public final void setLevel(int level) {
        // The given level is stored as the cache reorganisation interval.
        config.setCacheReorgInterval(level);
    }

    public final void saveConfig() throws IOException {
        // Writes the current configuration back to WEB-INF/web.xml.
        getClassLoader().save(getWebXmlFile());
    }

    /**
     * @return parent context
     */
    public final ServerContext getParent() {
        // A context with no parent returns itself, so callers always get a non-null context.
        if (parent != null) {
            return parent;
        } else {
            return this;
        }
    }

    /**
     * launch a servlet in a particular context
     *
     * @return a utility class to ease startup
     */
    public final ServletRequestDispatcher service(String name)
            throws ServletException, IOException {
        return ServletWrapper.loadServlet(null, name, this);
    }

    private final boolean runWithClassLoader(Runnable action) {
        // With allowHttpLog off, the task runs on the calling thread and true is returned.
        if (!LoaderSettings.allowHttpLog) {
            action.run();
            return true;
        }
        boolean[] isDone = new boolean[1];
        // Otherwise the task runs on a SignalingThread whose context class loader is this
        // context's loader, and the caller waits on the isDone array.
        Thread t = new SignalingThread(this, action, isDone);
        t.setContextClassLoader(classLoader);
        t.start();
        synchronized (isDone) {
            // The flag is checked under the array's lock before waiting, so a task that has
            // already finished causes no wait. The wait lasts at most 120000 ms, and an
            // interruption is ignored.
            if (isDone[0] == false) {
                try {
                    isDone.wait(120000);
                } catch (Exception namei) {
                }
            }
        }

        // Stays false if the task had not finished when the wait ended, which callers report as a
        // timeout.
        return isDone[0];
    }

    /**
     * unload jsp pages
     *
     * @param errors collects errors raised while unloading
     * @return false if the unload timed out
     */
    public final boolean unloadJsps(Vector errors) {
        Runnable runnable = new GroupDestroyTask(this, errors);
        boolean done = runWithClassLoader(runnable);
        return done;
    }

    /*
     * unload this context and return the errors collected while doing so
     */
    public final Vector unload() {
        Vector result = new Vector();
        // Only the root context (empty name) unloads its wars first;
        // unloadComponents(false) keeps servlets from being preloaded again.
        if ("".equals(servletContext.getContextPath())) {
            // Only the root context unloads its wars. Passing false to unloadComponents stops
            // servlets from being preloaded again.
            unloadWars();
        }
        getServletContext().invalidateAllSessions();
        unloadComponents(false, result);
        return result;
    }

    /**
     * Looks for an error page in this order: the exception class name, then the HTTP status, then
     * "java.lang.Exception". For example, an IOException with status 500 tries
     * "java.io.IOException", then "500", then "java.lang.Exception". The method returns false when
     * no page is found, the dispatcher is null or the include throws.
     */
    public final boolean reportError(Class<?> exceptionType,
            int httpStatus, Object javaError,
            HttpRequestImpl request,
            HttpServletRequest httpRequest, ServletResponse response) {
        String errorPage = null;
        WebAppConfig ctx = getClassLoader();
        if (exceptionType != null) {
            errorPage = ctx.getExceptionPage(exceptionType.getName());
        }
        if (errorPage == null) {
            errorPage = ctx.getErrorCodePage(Integer.toString(httpStatus));
        }
        if (errorPage == null) {
            errorPage = ctx.getExceptionPage("java.lang.Exception");
        }
        if (errorPage != null) {
            try {
                RequestDispatcher nrd = getServletContext().getRequestDispatcher(errorPage);
                if (nrd == null) {
                    return false;
                }
                String path = httpRequest.getRequestURI();
                if (path == null) {
                    path = "";
                }
                httpRequest.setAttribute("javax.servlet.error.request_uri", path);
                httpRequest.setAttribute("javax.servlet.error.status_code", new Integer(httpStatus));
                if (exceptionType != null) {
                    httpRequest.setAttribute("javax.servlet.error.exception_type", exceptionType);
                }
                // javaError must be non-null because toString is called on it. For a Throwable,
                // its message, or its toString when the message is null, replaces this value.
                httpRequest.setAttribute("javax.servlet.error.message", javaError.toString());
                if (javaError instanceof Throwable) {
                    Throwable srvE = (Throwable) javaError;
                    String message = srvE.getMessage();
                    if (message == null) {
                        message = srvE.toString();
                    }
                    httpRequest.setAttribute("javax.servlet.error.message", message);
                    httpRequest.setAttribute("javax.servlet.error.exception", srvE);
                }
                String sn = request.getMappedPath();
                if (sn != null) {
                    httpRequest.setAttribute("javax.servlet.error.servlet_name", sn);
                }
                // The request state is set before the include, and the current thread must be a
                // ContextThread or the cast fails and false is returned.
                request.setRequestState(this);
                ((ContextThread) Thread.currentThread()).getContext().handle(this);
                nrd.include(httpRequest, response);
                return true;
            } catch (Throwable e) {
                ServerLogger.logErrorWithSource(errorPage, "error report  servlet error", e);
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public final boolean unloadComponents(boolean preload, Vector errors) {
        // All three unload steps run even when an earlier one times out, and each timeout adds its
        // own Exception to errors.
        boolean jspOk = unloadJsps(errors);
        if (!jspOk) {
            errors.addElement(new Exception("Timed out unload jsp"));
        }
        boolean filterOk = unloadFilters(errors);
        if (!filterOk) {
            errors.addElement(new Exception("Timed out unload filter"));
        }
        boolean servletOk = unloadServlets(preload, errors);
        if (!servletOk) {
            errors.addElement(new Exception("Timed out unload servlet"));
        }
        // The non-short-circuit & is used, and the result is true only when all three steps
        // finished in time.
        return jspOk & filterOk & servletOk;
    }

    public final boolean unloadFilters(Vector errors) {
        Runnable runnable = new FilterDestroyer(this, errors);
        boolean done = runWithClassLoader(runnable);
        return done;
    }

    public final boolean unloadServlets(boolean preload, Vector errors) {
        Runnable runnable = new ContextStopper(this, errors);
        boolean done = runWithClassLoader(runnable);
        // Sessions are invalidated and the context shut down even when the stopper timed out; with
        // preload set, servlets are preloaded again.
        servletContext.invalidateAllSessions();
        servletContext.shutdown();
        if (preload) {
            config.preloadServlets(this);

        }
        return done;
    }

    public final void setForceReload(boolean forceReload) {
        classLoader.setForceReload(forceReload);
        // The flag is also set on the static shared loader, so it affects every context that uses
        // that loader.
        sharedLoader.setForceReload(forceReload);
    }

    

    static Hashtable getFilterHolders(WebApp app) {
        return app.filterHolders;
    }

    
}
