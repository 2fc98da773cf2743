/*
 * Processes HTTP requests for the server: handle resets the shared request and response, reads or
 * rebinds the request, picks the web application context by host and passes control through a
 * security filter chain that calls back into dispatchEntry. dispatchEntry chooses by the mapping
 * entry's type between a servlet with its filters, a Perl CGI script, an aliased directory, a
 * cached resource, a compiled JSP, or the generic path of auto-mapped /servlet/ classes, extension
 * servlets and static files. Static files and directories go through serveFile, which may
 * redirect, pick a welcome file, list the directory, or send the bytes and cache them as a type 6
 * mapping. The request, response, filter chains and currentContext are instance state reused for
 * every request, so currentContext must be set by one of the handle methods before service or
 * dispatchEntry run. Most errors caught in handle end in sendError, which lets the context or its
 * parent render them before falling back to a plain page.
 */
package com.ElmeRen.HttpSrv;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;

import com.ElmeRen.HttpSrv.clsLdr.ByteBudget;
import com.ElmeRen.HttpSrv.clsLdr.LoaderSettings;
import com.ElmeRen.HttpSrv.clsLdr.NamedTableEntry;
import com.ElmeRen.HttpSrv.clsLdr.ServerConfig;
import com.ElmeRen.HttpSrv.clsLdr.WebAppConfig;
import com.ElmeRen.HttpSrv.util.MapEntry;
import com.ElmeRen.HttpSrv.util.ResourceEntry;
import com.ElmeRen.HttpSrv.util.SecurityFilterChain;
import com.ElmeRen.HttpSrv.util.UserSecurityFilterChain;
import com.ElmeRen.jspCompiler.JspServletLoader;
import com.ElmeRen.util.FileUtil;

public final class RequestProcessor implements ResultCallback {
    /**
     * Taken from requestImpl in the constructor, so the pair always belong together; it is
     * reinitialized with a new output stream at the start of each handle call.
     */
    private final ServletResponseImpl responseImpl;
    /**
     * Created once and recycled for each request rather than allocated anew.
     */
    private final HttpRequestImpl requestImpl = new HttpRequestImpl();
    /**
     * Chosen once in the constructor by the server-only flag and reset with the current context
     * before each run.
     */
    private final SecurityFilterChain securityChain;

    /**
     * Shared by all processors; when null the script path alone is the command, with no
     * interpreter in front of it.
     */
    private static String perlPath = null;
    /**
     * Context chosen for the request being handled; every path, mapping, class loader, MIME and
     * error-page lookup in this class reads it.
     */
    private ServerContext currentContext;

    /**
     * Passed to the security chain and marked used by serveFile when a file is not kept in memory.
     */
    private final ByteBudget byteBudget;

    /**
     * Reused for servlets that have a filter pattern entry; init must run before each doFilter.
     */
    private final FilterChainImpl filterChain;

    /**
     * Static and shared across threads, so listDirectory formats under a lock on it, since
     * SimpleDateFormat keeps mutable state while formatting.
     */
    private static final SimpleDateFormat httpDateFormat =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

    /**
     * Sets the thread's context class loader only when LoaderSettings allows it, so lookups
     * through the thread resolve in the chosen web application.
     */
    static final void setContextLoader(java.lang.ClassLoader sloader) {
        if (LoaderSettings.contextLoaderSupported)
            java.lang.Thread.currentThread().setContextClassLoader(sloader);
    }

    /**
     * Entry for callers that already know the context; it must run before service, which resets
     * the security chain with currentContext.
     */
    public final void handle(ServerContext serverContext) {
        this.currentContext = serverContext;
        java.lang.ClassLoader scl = serverContext.getCompiledCache();
        setContextLoader(scl);
    }

    public final HttpRequestImpl getRequest() {
        return requestImpl;
    }

    public final ServletResponseImpl getResponse() {
        return responseImpl;
    }


    public static final void setPerlPath(String path) {
        perlPath = path;
    }

    public static final String getPerlPath() {
        return perlPath;
    }

    /**
     * UserSecurityFilterChain is used when jzHttpSrv reports server-only mode, otherwise the plain
     * SecurityFilterChain; either one shares this processor's request, response and byte budget.
     */
    public RequestProcessor(ByteBudget budget) {
        responseImpl = requestImpl.getResponse();
        this.byteBudget = budget;
        filterChain = new FilterChainImpl();
        securityChain = jzHttpSrv.isServerOnly() ?
                            new UserSecurityFilterChain(requestImpl,responseImpl,byteBudget)
                            :
                            new SecurityFilterChain(requestImpl,responseImpl,byteBudget);
    }

    /**
     * Runs an externally supplied request through the shared security chain after resetting it
     * with the current context, this processor as callback and the parser as input.
     */
    public final void service(HttpRequestParser parser, ServletRequest request, ServletResponse response) throws IOException, ServletException {
        SecurityFilterChain chain = securityChain;
        chain.reset(currentContext, this, parser);
        chain.doFilter(request, response);
    }

    /**
     * Full cycle for one request: the response is bound to oStream before the request is recycled,
     * then the request line is either read from iStream or, with a servlet binding, treated as
     * already present. HttpIOException and SocketException end silently, a missing file gets an
     * error page without logging, and any other throwable is logged and then reported. The finally
     * block finishes the response and closes input, swallowing its own failures so they don't
     * replace the outcome above.
     */
    public void handle(final RequestInfo2 requestInfo, InputStream iStream, OutputStream oStream, ServletBinding servletBinding) throws IOException {
        WebApp sloader = null;
        try {
            responseImpl.initialize(oStream);
            requestImpl.recycle(requestInfo);
            // The root loader is the default; it is replaced below only when more than one loader
            // is configured.
            sloader = jzHttpSrv.getRootLoader();
            currentContext = sloader;
            if (servletBinding == null) {
                // Plain request: the request line is parsed from the stream and the request is
                // recorded in requestInfo.
                requestImpl.readRequestLine(iStream);
                requestInfo.setRequest(requestImpl);

            } else {
                // Bound request: input is rewound, and the binding's servlet and info become the
                // auth handler and header sink.
                requestImpl.getInput().reset();
                requestImpl.setAuthHandler(servletBinding.servlet);
                responseImpl.setHeaderSink(servletBinding.info);
            }
            int nloaders = jzHttpSrv.getLoaderCount();

            // With several loaders the host from requestInfo selects the web application; with
            // exactly one, the root loader serves every host.
            if (nloaders != 1)
            { // get loader for the host
                sloader = jzHttpSrv.getLoader(requestInfo.getHost());
                currentContext = sloader;
            }
            // The chain is reset with the final loader before the thread's context class loader is
            // switched and the request is bound to that loader.
            securityChain.reset(sloader, this, requestImpl.getInput());
            setContextLoader(currentContext.getCompiledCache());

            requestImpl.bindState(sloader);
            if (LoaderSettings.allowHttpLog){ServerLogger.logHttpRequest(requestImpl );}
            // The servlet path starts as the whole request URI; dispatchEntry later derives path
            // info from the mapping's match length.
            requestImpl.setServletPath(requestImpl.getParsed().getRequestUri());
            securityChain.doFilter(requestImpl, responseImpl);

        } catch (HttpIOException  e2) {
        } catch (FileNotFoundHttpException fx) {
            sendError(requestImpl, fx);
        } catch (SocketException ex) {// do nothing, socket gone
        } catch (Throwable cause) {
            ServerLogger.logError("requestError on " + requestImpl.getRequestURI(),  cause);
            sendError(requestImpl, cause);
        } finally {
            try {
                responseImpl.finish();
                requestImpl.closeInputStream();
            } catch (Throwable t) {
                }
        }
    }

    /**
     * Called back by the security chain with the mapping entry matched for the request;
     * forwardType is passed on to mapped-servlet and file handling. Types 0, 4, 5 and 10, and a
     * type 6 entry that can't be served from cache, leave the switch for the generic path after
     * it; every other case returns or throws inside the switch, and unknown types return without
     * writing anything.
     */
    public void dispatchEntry(MapEntry mEntry, ServletRequest request, ServletResponse response,byte forwardType)throws IOException, ServletException {
        String servletName;
        // A wrapper set by a filter is recorded so later writes and error pages go to it.
        if (this.responseImpl != response) { //response may be wrapped by filter
            responseImpl.setWrappedResponse(response);
        }
        String realPath;
        String vPath;
        switch (mEntry.getType()) {
        case 0:
        case 4:
        case 5:
        case 10:
            break;
        case 1:
            {
                servletName = mEntry.getPath();/*Servlet Name or Class name*/
                ServletRequestDispatcher dispatcher = mEntry.getServlet();
                // A cached dispatcher is reused unless it is missing or destroyed, or
                // LoaderSettings.checkModified forces a reload on every request.
                if (dispatcher == null || dispatcher.isDestroyed() || LoaderSettings.checkModified) {
                    dispatcher = ServletWrapper.loadServlet(mEntry, servletName, currentContext);
                    mEntry.setServlet(dispatcher);
                }
                if (dispatcher != null) {
                    // the path within the context: a war entered by an alias has its context named after another
                    String rUri = "".equals(currentContext.getName()) ?
                        this.requestImpl.getParsed().getRequestUri() :
                        this.requestImpl.getParsed().getPathInContext();
                    // Path info is whatever follows the match path: match path /app with rUri
                    // /app/x/y gives /x/y; when rUri is no longer than the match path, path info
                    // is left unset.
                    int mlen = mEntry.getMatchPath().length();
                    int rlen = rUri.length();
                    if (rlen > mlen) {
                        this.requestImpl.setPathInfo(rUri.substring(mlen));
                    }
                    // A pattern entry means filters apply to this servlet; they are initialized
                    // lazily, and with checkModified the entry is rebound to the current context
                    // first.
                    if (dispatcher.getPatterns() != null) {
                        MapEntry patternsPath = dispatcher.getPatterns();
                        try {
                            if (LoaderSettings.checkModified)
                                patternsPath.setContext(currentContext);

                            if (patternsPath.needsInit())
                                patternsPath.initialize(currentContext);
                        } catch (Exception ex2) {
                            ServerLogger.logError("can't init filters for servlet " + rUri, ex2);
                            // An init failure stops the request only when the context defines all
                            // the named filters; otherwise it is logged and the request goes on.
                            if (SecurityFilterChain.definesAll(currentContext, patternsPath.getFilterNames()))
                                throw new ServletException("can't init filters for servlet " + rUri, ex2);
                        }
                        try {
                        //Servlet Filter
                            filterChain.init(dispatcher,
                                patternsPath.getFilters(),
                                requestImpl);
                            filterChain.doFilter(request, response);
                        } catch (Exception ex2) {
                            // The exception is rethrown when filters exist; with no filters the
                            // servlet is dispatched directly after logging.
                            if (patternsPath.getFilters() != null)
                                throw ex2;
                            ServerLogger.logError("can't init filters for servlet " + rUri, ex2);
                            dispatcher.dispatch(request, response, requestImpl);
                        }
                        return;
                    } else {
                        dispatcher.dispatch(request, response, requestImpl);
                        return;
                    }
                }
                else {
                    throw new ServletException("Servlet " + servletName + " not found");
                }
            }
        // Perl mapping: the request URI, the mapping prefix and the script directory go to
        // executePerl, which joins and checks them.
        case 2:
            executePerl(this.requestImpl.getParsed().getRequestUri(),
                        mEntry.getPrefix(),
                        mEntry.getPath(),
                        request,
                        response);
            return;

        // Aliased directory: the part after the mapping prefix is checked against climbing above
        // the alias before it is used.
        case 3:
            {
                realPath = "".equals(currentContext.getName()) ?
                    this.requestImpl.getParsed().getRequestUri() :
                    this.requestImpl.getParsed().getPathInContext();
                checkPath(realPath.substring(mEntry.getPrefix().length()));
                String extension = this.requestImpl.getParsed().getExtension();

                vPath = realPath;
                if (ServerLogger.isDebugMode())
                    ServerLogger.log("vpath, get ifle is " + realPath + " vpath " + mEntry.getPath());

                // An extension servlet, such as the JSP one, gets first chance at the request;
                // vPath is also the mapping key it may register.
                boolean doneAs = tryMappedServlet(null,
                    extension,
                    request,
                    response,
                    forwardType, vPath);

                // The file path is the alias directory plus the remainder, with a slash added if
                // needed: prefix /docs, path /srv/d and request /docs/a.txt give /srv/d/a.txt.
                if (!doneAs) {
                    StringBuffer buf = new StringBuffer(256);
                    String p2 = realPath.substring(mEntry.getPrefix().length());
                    buf.append(mEntry.getPath());
                    if (!p2.startsWith("/"))
                        buf.append("/");
                    buf.append(p2);
                    serveFile(vPath,
                        buf.toString(),
                        request,
                        response,
                        this.requestImpl,
                        responseImpl,
                        forwardType);
                }
                return;
            }
        // Resource cached by serveFile; when WarDeployer can't serve it the request falls through
        // to normal file handling below.
        case 6:
            if (WarDeployer.serveCached(mEntry, this.requestImpl,responseImpl, response))
                return;
            break;//serve as file
        // Compiled JSP mapping registered by tryMappedServlet.
        case 7:
            {
                // For forwardType 2 the JSP's dispatcher is destroyed and detached from the entry,
                // and nothing is written.
                if (forwardType == 2) {
                    ServletRequestDispatcher dispatcher = mEntry.getServlet();
                    if (dispatcher != null) {
                        mEntry.setServlet(null);
                        dispatcher.destroy();
                    }
                    return;
                }
                ServletRequestDispatcher dispatcher = mEntry.getServlet();
                // With checkModified, a deleted JSP file destroys its dispatcher and fails the
                // request; a nonzero chkJsp result recompiles it, and result 2 unloads the
                // context's components first.
                if (LoaderSettings.checkModified) {
                    if (!dispatcher.getFile().exists()) {
                        dispatcher.destroy();
                        throw new IOException("Servlet removed");
                    }
                    int chkJsp = currentContext.getJspComponent().chkJsp(dispatcher);
                    if (chkJsp != 0) {
                        if (chkJsp == 2) {
                            currentContext.unloadComponents(true, new Vector());
                        }
                        dispatcher = JspServletLoader.loadServlet(dispatcher.getPath(), currentContext);
                        mEntry.setServlet(dispatcher);
                    }
                }
                dispatcher.dispatch(request, response, requestImpl);
                return;
            }
        default:
            return;
        }// FILE, DIR, EXTENSION
        // Generic path: the root context, named by the empty string, uses the full URI, any other
        // context the path within it.
        String oldPath = "".equals(currentContext.getName()) ?
                             this.requestImpl.getParsed().getRequestUri() :
                             this.requestImpl.getParsed().getPathInContext();
        realPath = oldPath;
        String extension = this.requestImpl.getParsed().getExtension();

        // The traversal check always runs; the WEB-INF check is skipped for includes and forwards,
        // so dispatches made by the application itself can reach files there.
        checkPath(realPath);
        if (this.requestImpl.includeDepth == 0 && !this.requestImpl.forwarded)
            checkWebInf(realPath);
        // Auto mapping of unmapped servlet classes: /servlet/Foo/bar yields class name Foo and
        // path info /bar; with no further slash, path info stays null.
        if (LoaderSettings.autoAddServletMapping && realPath.startsWith("/servlet/")) {
            // p2 is servlet class name, special case
            String p2 = realPath.substring(9);
            String vPath2 = null;
            int indx = p2.indexOf('/');
            if (indx > 0) {
                vPath2 = p2.substring(indx);
                p2 = p2.substring(0, indx);
            }
            boolean found = false;
            try {
                if (ServerLogger.debugMode) logMessage("load servlet class " + p2 + " pathInfo=" + vPath2);
                // A modified class triggers a cache refresh before loading so the newest version
                // is used; any load error becomes a 500.
                if (currentContext.getCompiledCache().isModified(p2)) currentContext.getCompiledCache().refresh();
                java.lang.Class clazz =currentContext.getCompiledCache().loadClass(p2);
                found=clazz !=null;
            } catch (Exception ex) {
                throw new gzHttpException(500,
                    "error auto map servlet class ",
                    "Auto load unmapped servlet " + p2 + " failed",
                    ex.getMessage(),null);
            }
            // If loadClass returns null the request continues to the extension and file handling
            // below.
            if (found) {
                // Optional init parameters come from a Foo.params.properties resource beside the
                // class; a missing or unreadable resource leaves them empty.
                Properties props = new Properties();
                try {
                    InputStream is = currentContext.getCompiledCache().
                        getResourceAsStream(p2
                        + ".params.properties");
                    if (is != null) {
                        try {
                            props.load(is);
                        } finally {
                            is.close();
                        }
                    }
                } catch (Exception ex3) {
                    /* skip */
                }
                // The servlet is registered only once; later requests find the existing entry and
                // the mapping added below.
                if (currentContext.getClassLoader().getServlet(p2) == null) {
                    // anonymous servlet
                    NamedTableEntry e = new NamedTableEntry(p2,null,props);
                    currentContext.getClassLoader().putServlet(p2, e);
                }

                // The mapping key omits the path info, so every /servlet/Foo/... request shares
                // one entry and one dispatcher.
                String vPath3 = "/servlet/" + p2;
                currentContext.getClassLoader().addServletMappingEntry(vPath3, p2);
                mEntry = currentContext.getClassLoader().getMapping(vPath3);
                ServletRequestDispatcher dispatcher = mEntry.getServlet();
                if (dispatcher == null) {
                    dispatcher = ServletWrapper.loadServlet(mEntry, p2, currentContext);
                }
                if (dispatcher != null) {
                    mEntry.setServlet(dispatcher);
                    requestImpl.setPathInfo(vPath2);
                    dispatcher.dispatch(request, response, requestImpl);
                    return;
                }
                else {
                    throw new gzHttpException(500,
                        "Can't find servlet",
                        "servlet " + p2 + " not found",
                        "",null);
                }
            }
        } // allow servlet
        // Extension servlets run before static serving; vPath is null here, so the URL path also
        // serves as the JSP mapping key.
        boolean doneAs = tryMappedServlet(null,
                                          extension,
                                          request,
                                          response,
                                          forwardType,
                                          oldPath);// old path is real path
        if (!doneAs) {

            // Plain files resolve against the context's document base.
            serveFile(oldPath,
                currentContext.getDocBase()+oldPath,
                request,
                response,
                this.requestImpl,
                responseImpl,
                forwardType);
        }
    }

 /**
  * The path is normalized first, so /a/../WEB-INF/web.xml becomes /WEB-INF/web.xml before the
  * test. When the prefix matches, the character after its eight characters decides: end of string,
  * a slash, a control or space character, or a non-ASCII character refuses the path, so /WEB-INF
  * and /WEB-INF/x are hidden while /WEB-INFO is not refused by this test.
  */
 static final void checkWebInf(String vPath) throws FileNotFoundException {
        vPath = java.nio.file.Paths.get(vPath).normalize().toString().replace('\\', '/');
        if (FileUtil.startsWithPath(vPath, "/WEB-INF"))
                if ((vPath.length() == 8) || vPath.charAt(8) == '/'
                    || vPath.charAt(8) == 0 || vPath.charAt(8) <= 32
                    || vPath.charAt(8) >= 128)
            {
                throw new FileNotFoundException("Can't find file " + vPath);
            }
    }



    /**
     * Walks nested gzHttpException causes, storing each as the error exception attribute and
     * taking its status code, until one has no cause; the innermost throwable then selects the
     * error handler. ServerStateException maps to 403 and UnavailableException to 503; anything
     * else keeps 500 or the last gzHttpException code.
     */
    private final void sendError(HttpServletRequest request,Throwable ex)throws IOException {
        responseImpl.setContentType("text/html");
        ServletResponse response;
        // Error output goes to a filter's wrapper when dispatchEntry recorded one.
        if (responseImpl.getWrappedResponse() != null) {
            response = responseImpl.getWrappedResponse();
        } else {
            response = responseImpl;
        }
        int err = 500;
        Class clname;
        WebApp loader;
        if (ex != null) {
            while (ex instanceof gzHttpException) {
                gzHttpException ezx = (gzHttpException)ex;
                request.setAttribute("javax.servlet.error.exception", ezx);
                err = ezx.getErrCode();
                responseImpl.setStatus(err);
                Throwable cause = ezx.getException();
                if (cause == null)
                    break;
                ex = cause;
            }
        }
        clname = ex.getClass();
        if (ex instanceof ServerStateException) {
            err = 403;
        }
        if (ex instanceof UnavailableException) {
            err = 503;
        }
        responseImpl.setStatus(err);
        loader = (WebApp)currentContext;
        // The current context's error handling is tried first, then its parent's when the parent
        // is a different context.
        boolean result = loader.reportError(clname, err, ex, this.requestImpl, request, response);
        if (!result && currentContext != currentContext.getParent()) {
            loader = (WebApp)currentContext.getParent();
            result = loader.
                reportError(clname, err, ex, this.requestImpl, request, response);
        }
        // The fallback page escapes the message so markup in it shows as text, and is padded with
        // spaces to at least 512 characters.
        if (!result) {
            StringBuffer buf = new StringBuffer(128);
            buf.append("<html><body><H1>Error Happened</H1><br><ul>");
            buf.append(escapeHtml(ex.getMessage())).
                append("<br>\n");
            buf.append("</ul></body></html>");
            while (buf.length() < 512)
                buf.append(" ");
            // The content length is set only while headers can still change.
            if (!response.isCommitted())
                response.setContentLength(buf.toString().length());
            // If the writer can't be used, for example because the output stream was already
            // taken, the same text goes to the stream as bytes.
            try {
                response.getWriter().println(buf.toString());
            }
            catch (Exception ex2) {
                response.getOutputStream().write(buf.toString().getBytes());
            }
        } // if result false
    }

    // escapes markup characters before text goes into an HTML page
    private static String escapeHtml(String text) {
        // Null passes through, so appending the result for a missing message puts the text null on
        // the page.
        if (text == null)
            return null;
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Returns true when the caller should produce the listing itself: no directory servlet is
     * configured, it couldn't be loaded, or reading the config or loading or dispatch threw, the
     * last two being logged. Returns false only after the configured directory servlet was
     * dispatched with the given path as path info.
     */
    private static boolean tryDefaultServlet(ServletRequest request,
                                             HttpRequestImpl requestImpl,
                                             ServletResponse response,
                                             String path,
                                             ServerContext currentContext) {
        boolean doIt = true;
        // use default serlvet if any
        String defaultServlet = null;
        try {
            ServerConfig config = currentContext.getClassLoader().getServerConfig();
            if (config != null) {
                defaultServlet = config.getDirServletName();
            }
        }
        catch (Exception ex3) { /* skip */
        }
        if (defaultServlet != null) {
            doIt = false;
            try {
                ServletRequestDispatcher dispatcher = ServletWrapper.loadServlet(null, defaultServlet,
                    currentContext);
                if (dispatcher != null) {
                    requestImpl.setPathInfo(path);
                    dispatcher.dispatch(request, response, requestImpl);
                }
                else {
                    doIt = true;
                }
            }
            catch (Exception ex) {
                ServerLogger.logErrorWithSource(defaultServlet, "servlet error",  ex);
                doIt = true;
            }
        }
        return doIt;
    }

    /**
     * vPath is the URL path used for messages, redirects and mapping keys; path is the file system
     * path to read. Directories are redirected, resolved to a welcome file or listed; files get
     * type, Last-Modified and length headers, then a body from an in-memory copy or from disk.
     */
    private void serveFile(String vPath, String path, ServletRequest request,
                           ServletResponse response, HttpRequestImpl requestImpl,
                           ServletResponseImpl outandIn, byte forwardType) throws
        FileNotFoundException,
        IOException, ServletException {
        File file = FileUtil.getFile(path);
        if (!file.exists()) {
            // The missing-file message reports the URL path, not the disk path.
            throw new FileNotFoundHttpException(vPath + " doesn't exist",
                                                true);
        }
        String suffix = null;
        WebAppConfig config = currentContext.getClassLoader();
        if (file.isDirectory()) {
            // A directory without trailing slash is redirected so relative links resolve: context
            // /app and vPath /docs redirect to /app/docs/.
            if (!vPath.endsWith("/")) { // need to append / to request
                StringBuffer b = new StringBuffer();
                b.append(currentContext.getName()).append(vPath).append("/");
                this.getResponse().sendRedirect(b.toString());
                return;
            }
            response.setContentType("text/html");
            boolean alreadySlash = (path.charAt(path.length() - 1) == '/');

            boolean foundDir = false;
            int wdirState = 0;
            // Directory handling follows the parent context's server config: a state above 1 lists
            // the directory at once, no config refuses, otherwise welcome files are tried.
            ServerConfig wdirconfig = currentContext.getParent().getClassLoader().getServerConfig();
            if (wdirconfig != null)
                wdirState = wdirconfig.getDirProcessing();
            if ( (wdirconfig == null && wdirState == 1)
                || wdirState > 1) {
                listDirectory(file, vPath, request, requestImpl, response,
                              currentContext);
                return;
            } else if (wdirconfig == null) {
                throw new ServletException(
                    "Directory processing not alowed (no default config) " + vPath);
            }
            // Welcome files are searched in the current context, then once in its parent; the loop
            // ends after the parent's pass or at the first regular file found.
            ServerContext ldr = currentContext;
            do {
                Enumeration e = ldr.getClassLoader().getWelcomeFiles();
                while (e.hasMoreElements()) {
                    String curFile = (String) e.nextElement();

                    File newFile = FileUtil.getFile(file, curFile);
                    if (newFile.exists() && !newFile.isDirectory()) {
                        foundDir = true;
                        // The found file's path is rebuilt from the URL path, and its extension
                        // then drives servlet mapping and MIME type.
                        if (!alreadySlash)
                            path = vPath + "/" + curFile;
                        else
                            path = vPath + curFile;
                        file = newFile;
                        suffix = HttpRequestParser.fileExtension(path);
                        break; // find one
                    }
                }
                if (ldr == currentContext.getParent())
                    break;
                ldr = currentContext.getParent();
            }
            while (! (foundDir));
            // With no welcome file, state 0 refuses and any other state lists the directory.
            if (!foundDir) {
                if ((wdirState == 0)) {
                    throw new FileNotFoundException("Directory processing not alowed "
                        + vPath);
                }
                listDirectory(file, vPath, request, requestImpl, response,
                              currentContext);
                return;
            }

            // A welcome file whose extension maps to a servlet, such as a JSP, is handed to that
            // servlet instead of being sent as bytes.
            if (suffix != null &&
                tryMappedServlet(vPath,
                                 suffix,
                                 request, response, forwardType, path)) {
                return;
            }
        } // directory
        long fsize = file.length();
        int length = (int)fsize;

        String contentType = null;
        if (suffix == null)
            suffix = requestImpl.getParsed().getExtension();
        if (suffix != null) {
            contentType = currentContext.getMimeType(suffix);
        }
        // Paths ending in NUL, a slash, a backslash or a space, or in a dot where the separator is
        // a backslash, are refused before any header is set.
        char lastChar = path.charAt(path.length() - 1);
        if (lastChar == 0 || lastChar == '/' || lastChar == '\\' ||
            lastChar == ' '
            || ( (lastChar == '.') && (File.separatorChar == '\\'))) {
            throw new ForbiddenRequestException(path, false);
        } // set some headers
        if (contentType != null)
            outandIn.setContentType(contentType);
        // The content type is set on the response passed in even when it is null because the
        // extension has no MIME type.
        response.setContentType(contentType);
        String lastMod = outandIn.formatDate(file.lastModified());
        outandIn.putHeader("Last-Modified", lastMod);
        response.setContentLength(length);
        // HEAD requests stop here with headers and length but no body.
        if (requestImpl.getParsed().isHead()) {
            return;
        }
        byte[] cache = null;
        // When the config can reserve room, the file is read into a ResourceEntry and registered
        // under the request URI as a type 6 mapping, which dispatchEntry later serves through
        // WarDeployer; if registration throws, the reservation is released but the loaded bytes
        // are still sent.
        if (config.reserveCache(fsize)) {
            ResourceEntry resourceEntry = new ResourceEntry(file, contentType, lastMod);
            cache = resourceEntry.content;
            // cache resource
            String rUri = requestImpl.getRequestURI();
            try {
                config.addMapping(rUri, 6, resourceEntry);
            }
            catch (Throwable t) {
                config.releaseCache(fsize);
            }
        }
        else {
            // Files not kept in memory mark the byte budget as used instead.
            byteBudget.markUsed();
        }
        // When a filter wrapped the response, the helpers write to the wrapper instead of writing
        // directly.
        if (cache != null) {
            if (outandIn == response) {
                outandIn.writeBytes(cache);
            }
            else {
                outandIn.writeBytesTo(response, cache);
            }
        }
        else {
            if (outandIn == response) {
                outandIn.writeFile(file);
            }
            else {
                outandIn.sendFileBytes(response, file);
            }
        }
    }


    /**
     * Gives a configured directory servlet first chance; otherwise writes an HTML table of names,
     * modes, sizes and dates. The writer is preferred, with the output stream used when getWriter
     * throws IllegalStateException because the stream is already in use.
     */
    static void listDirectory(File file, String vPath, ServletRequest request,
                              HttpRequestImpl requestImpl, ServletResponse response,
                              ServerContext currentContext
                              ) throws IOException {
        if (!tryDefaultServlet(request, requestImpl, response,
                               file.getAbsolutePath(), currentContext)) {
            return;
        }
        OutputStream stream = null;
        PrintWriter out = null;
        try {
        out = response.getWriter();
        }catch(IllegalStateException e) {
            stream = response.getOutputStream();
        }
        String[] list = file.list();
        // File.list returns null when the directory can't be read.
        if (list == null)
            throw new FileNotFoundException("Can't list directory " + vPath);
        StringBuffer buf = new StringBuffer(128);
        buf.append("directory list for ").append(escapeHtml(vPath)).append(
            "<br>\r\n<ul>\r\n<table>\r\n");
        if (stream != null) {
            stream.write(buf.toString().getBytes());
        }
        else {
            out.print(buf.toString());
        }
        String sfxpath = "";

        // Without a trailing slash in vPath, links are prefixed with the last segment so they stay
        // inside the directory: /docs/img gives img/, so entry a.png links to img/a.png; a path
        // with no slash gives /.
        if (!vPath.endsWith("/")) {
            int lastSlash = vPath.lastIndexOf("/");
            if (lastSlash >= 0) {
                sfxpath = vPath.substring(lastSlash + 1) + "/";
            }
            else {
                sfxpath = "/";
            }
        }
        for (int i = 0; i < list.length; i++) {
            buf.setLength(0);
            // Odd rows get a yellow background.
            String bgcolor = (i % 2 == 0) ? "" : " bgcolor=yellow ";
            buf.append("<tr").append(bgcolor).append("><td").append(bgcolor).
                append(">");
            File fs = new File(file, list[i]);
            String type = "-";
            StringBuffer encodedName = new StringBuffer();
            String s = list[i];
            // Only ?, & and % are percent-encoded, as %3f, %26 and %25, so names aren't read as
            // query or escape syntax; the href is then HTML-escaped.
            for (int c = 0; c < s.length(); c++) {
                char ch = s.charAt(c);
                switch (ch) {
                    case '?':
                    case '&':
                    case '%':
                        encodedName.append('%').append(Integer.toHexString(ch));
                        break;
                    default:
                        encodedName.append(ch);
                        break;
                }
            }
            buf.append("<a href=\"").append(escapeHtml(sfxpath)).append(escapeHtml(encodedName.toString()));

            if (fs.isDirectory()) {
                type = "d";
                buf.append("/\">").append(escapeHtml(list[i])).append("/</a>");
            }
            else {
                buf.append("\">").append(escapeHtml(list[i])).append("</a>");
            }
            // The mode column shows d or - and repeats r when readable: a readable file shows
            // -r--r--r--.
            String rw = "r";
            if (!fs.canRead())
                rw = "-";
            buf.append("</td><td>").append(type).append(rw).append("--").append(
                rw).append("--").append(rw).append("--</td>");
            String dString;
            synchronized (httpDateFormat) {
                dString = httpDateFormat.format(new Date(fs.lastModified()));
            }
            buf.append("<td>").append(fs.length()).append("</td><td>").append(
                dString).append("</td></tr>\n");
            if (stream != null) {
                stream.write(buf.toString().getBytes());
            }
            else {
                out.print(buf.toString());
            }
        }
        String end = "</table></ul>\r\n";
        if (stream != null) {
            stream.write(end.getBytes());
        }
        else {
            out.print(end);
        }
    }

    /**
     * Looks up a servlet for the extension in the current context and then the parent, returning
     * false when forwardType is 2 or none is found so the caller serves the file. The holder named
     * __BajiejspServlet, compared with ==, compiles path as a JSP and registers the dispatcher
     * under vPath, or path when vPath is null, as a type 7 mapping that later requests reach
     * through dispatchEntry. Any other holder is loaded once, or on every call with checkModified,
     * from the context where it was found.
     */
    private final boolean tryMappedServlet(String vPath, String extension,
                                           ServletRequest request,
                                           ServletResponse response,
                                           int forwardType,
                                           String path) throws IOException,
                                               ServletException {
        if (forwardType == 2)
            return false;
        ServerContext ldr = currentContext;
        NamedHolder thdl = ldr.getClassLoader().getExtensionServlet(extension);
        if (thdl == null) {// get from parent loader
            ldr = currentContext.getParent();
            thdl = ldr.getClassLoader().getExtensionServlet(extension);
        }
        if (thdl == null)
            return false;
        if (thdl.getName() == "__BajiejspServlet") {
            // A findJspExec result of 2 forbids JSP execution under this path with a 403.
            if (currentContext.getClassLoader().getUrlMappings().findJspExec(path) == 2)
                throw new gzHttpException(403, "Forbidden", "Jsp exec not allowed in " + path, "", null);
            if (vPath == null)
                vPath = path;
            ServletRequestDispatcher dispatcher = JspServletLoader.
                loadServlet(path, currentContext);
            if (dispatcher != null) {
                currentContext.getClassLoader().addMapping(vPath,
                    7,
                    dispatcher);
                dispatcher.invoke(request, response, requestImpl, path);
                return true;
            }
            else {
                throw new ServletException("Can't compile jsp servlet " + path);
            }
        }
        else {
            if ( (thdl.holder == null) || LoaderSettings.checkModified)
                thdl.holder = ServletWrapper.loadServlet(null, thdl.getName(), ldr);
            if (thdl.holder != null) {
                thdl.holder.invoke(request, response, requestImpl, path);
                return true;
            }
            else {
                // A missing extension servlet gives status 404.
                throw new gzHttpException(404,
                    "203 Bad Request",
                    "Servlet " + thdl.getName() + " not found",
                    "",null);
            }
        }
    }

    /**
     * Builds a CGI command and an 18-entry environment and hands them, with the response output
     * and request input, to CgiProcess. The script path is the mapping's directory plus what
     * follows the prefix: vpath /cgi/a.pl, prefix /cgi and directory /srv/cgi give /srv/cgi/a.pl,
     * checked first against climbing above the prefix.
     */
    protected void executePerl(String vpath, String localPath, String realPath,
                               ServletRequest request,
                               ServletResponse response) throws
        ServletException {
        // The command is the perlPath interpreter, if set, followed by the script path.
        StringBuffer cmdbuf = new StringBuffer(128);
        if (perlPath != null) {
            cmdbuf.append(perlPath).append(" ");
        }
        RequestData hrequest = null;
        if (requestImpl != null)
            hrequest = requestImpl.getParsed();
        String path = vpath;
        String p2 = path.substring(localPath.length());
        checkPath(p2);
        String scriptPath = realPath + p2;
        File file = FileUtil.getFile(scriptPath);
        if (!file.exists()) {
            throw new ServletException("Perl script " + p2 + " does not exist");
        }
        cmdbuf.append(scriptPath);
        String[] cenv = new String[18];
        // PATH_INFO holds the mapping prefix.
        cenv[0] = new String("PATH_INFO=" + localPath);

        // Method, query, length and cookie come from the parsed data for the unwrapped request, or
        // from the wrapper's accessors when a filter wrapped it; otherwise every slot starts blank
        // and these four stay empty strings.
        if (request == requestImpl) {
            cenv[1] = "REQUEST_METHOD=" + hrequest.getMethod();
            String query = hrequest.getQueryString();
            cenv[15] = (query == null) ? "QUERY_STRING=" :
                "QUERY_STRING=" + query;
            cenv[3] = "CONTENT_LENGTH=" + requestImpl.getContentLength();
            cenv[4] = "HTTP_COOKIE=" + hrequest.getParameter("cookie");
        }
        else if (request instanceof HttpServletRequest) {
            HttpServletRequest r2 = (HttpServletRequest) request;
            cenv[1] = "REQUEST_METHOD=" + r2.getMethod();
            String query = r2.getQueryString();
            cenv[15] = (query == null) ? "QUERY_STRING=" :
                "QUERY_STRING=" + query;
            cenv[3] = "CONTENT_LENGTH=" + r2.getContentLength();
            cenv[4] = "HTTP_COOKIE=" + r2.getHeader("cookie");
        }
        else {
            for (int i = 0; i < cenv.length; i++)
                cenv[i] = "";
        }
        // The remaining variables come from the unwrapped request whatever request the caller
        // passed.
        String str = requestImpl.getRemoteUser();
        cenv[16] = (str == null) ? "REMOTE_USER=" : "REMOTE_USER=" + str;
        cenv[2] = "SERVER_SOFTWARE=" + jzHttpSrv.getVersion();
        cenv[12] = "HTTP_USER_AGENT=" + requestImpl.getHeader("user-agent");
        cenv[13] = "HTTP_REFERER=" + requestImpl.getHeader("referer");
        cenv[5] = "SCRIPT_FILENAME=" + scriptPath;
        cenv[6] = "SCRIPT_NAME=" + path;
        cenv[7] = "SERVER_NAME=" + getRequest().getServerName();
        cenv[8] = "SERVER_PORT=" + getRequest().getServerPort();
        cenv[9] = "DOCUMENT_ROOT=" + currentContext.getDocBase() + "/";
        cenv[10] = "REMOTE_ADDR=" + getRequest().getRemoteAddr();
        cenv[11] = "REMOTE_HOST=" + (getRequest().getRemoteHost());
        cenv[14] = "HTTP_HOST=" + (getRequest().getServerName());
        cenv[17] = "REDIRECT_STATUS=200";
        String cmd = cmdbuf.toString();
        if (ServerLogger.isDebugMode())
            logMessage("executing " + cmd);
        try {
            // Headers are flushed first so the script's output follows them.
            if (!responseImpl.isCommitted()) {
                responseImpl.flushHeaders();
            }
            ServletOutputStream sos = null;
            // If a writer is already in use, output goes to the buffered output, which is flushed
            // afterwards.
            try {
                sos = response.getOutputStream();
            }catch(IllegalStateException e) {}
            if (sos != null) {
                new CgiProcess(cmd, cenv, sos,
                               request.getInputStream());
            }
            else {
                OutputStream textWriter = responseImpl.getBufferedOutput();
                new CgiProcess(cmd, cenv, textWriter,
                               request.getInputStream());
                textWriter.flush();
            }
        }
        catch (Exception ex) {
            // Any failure becomes a 500 gzHttpException carrying the cause.
            throw new gzHttpException(500,
                                      "203 Perl error",
                                      "Perl error " + ex,
                                      "",ex);
        }
        if (ServerLogger.isDebugMode())
            logMessage("exceutinv " + cmdbuf + " done");
    }


    // rejects paths whose ".." segments climb above the starting directory
    static void checkPath(String realPath) throws gzHttpException {
        // depth counts named segments entered so far; a separator after a named segment adds one,
        // after a dots-only segment it subtracts the dots minus one.
        int depth = 0; // number of estbalished dir names.
        boolean hascommands = false;
        // Starts at -1 so the count after a dots-only segment is the dots minus one: . gives 0, ..
        // gives 1, ... gives 2.
        int currentTwoDots = -1;

        for (int i = 0; i < realPath.length(); i++) {
            char c = realPath.charAt(i);
            switch (c) {
                // Blanks are ignored, so a segment of dot, space, dot counts as two dots.
                case  ' ':
                case  '\t':
                    break;
                case '.':
                    // Dots count only until another character appears in the segment, so a.b and
                    // .a are named segments.
                    if (!hascommands)
                        currentTwoDots++;
                    break;
                case '\\':
                case '/':
                    // Example: /a/../../b reaches depth 1 after a, 0 after the first .., then -1
                    // at the next separator and is refused.
                    if (currentTwoDots > 0)
                        depth -= currentTwoDots;
                    if (hascommands) // hascommannds mean current dir
                        depth++;
                    currentTwoDots = -1;
                    hascommands = false;
                    if (depth < 0) // escape to above restricted area
                        throw new ForbiddenRequestException(realPath, true);
                    break;
               default:
                    hascommands = true;
                    break;
            }
        }
        // A dots-only final segment with no trailing separator still counts, so a/../.. is
        // refused.
        if (currentTwoDots > 0) // final dooubled dots defined
            depth -= currentTwoDots;
        if (depth < 0) { // escape to above restricted area
            throw new ForbiddenRequestException(realPath, true);
        } // all fine
    }
    private static void logMessage(String msg) {
            ServerLogger.log(msg);
    }
}
