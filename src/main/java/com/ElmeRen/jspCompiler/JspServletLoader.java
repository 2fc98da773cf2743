/*
 * Resolves a JSP request path to a dispatcher. loadServlet normalizes the path and returns a
 * servlet already cached in the request's gzJspComponent if there is one. Otherwise it checks for
 * the real file and compiles the page through getJspServlet, using a ResourceLocator and a
 * ServletResourceSource. Compiler messages are collected in one byte buffer, so every failure can
 * report them inside a gzHttpException.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.ServletRequestDispatcher;
import com.ElmeRen.HttpSrv.ServletContextImpl;
import com.ElmeRen.HttpSrv.ServerContext;
import com.ElmeRen.HttpSrv.gzHttpException;
import com.ElmeRen.HttpSrv.clsLdr.LoaderSettings;
import com.ElmeRen.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A convenience class for loading jsp from sources.
 */

public final class JspServletLoader {
    public static boolean enabled=false;

    /**
     * Turns backslashes into slashes and resolves '.' and '..' segments. A relative input gets a
     * temporary leading slash, which is stripped again at the end, so "a\.\b" comes back as "a/b".
     */
    private static final String normalizePath(String path) {
        String res=path.replace('\\','/');
        boolean addedSlash=false;
        if(!res.startsWith("/")) {
            res="/"+res;
            addedSlash=true;
        }
        StringBuffer buf=new StringBuffer(res.length());
        int p=0;
        // replace /./
        while(true) {
            // Each "/./" match copies the text before it and skips two characters, so the slash
            // after the dot starts the next piece: "/a/./b" gives "/a", then "/b", so "/a/b".
            // Since the search starts at p, a match at 0 is already caught by idx==p, and idx<=0
            // here means no match.
            int idx=res.indexOf("/./",p);
            if(idx==p) {
                p+=2;
                continue;
            }
            if(idx<=0) {
                break;
            }
            buf.append(res.substring(p,idx));
            p=idx+2;
        }
        buf.append(res.substring(p,res.length()));
        res=buf.toString();
        buf.setLength(0);
        p=0;
        // replace /../
        while(true) {
            // For "/a/b/../c", the text before the match, "/a/b", loses its last segment and
            // becomes "/a". p then jumps past "/..", so the search resumes at "/c" and the result
            // is "/a/c".
            int idx=res.indexOf("/../",p);
            if(idx<0) {
                buf.append(res.substring(p,res.length()));
                res=buf.toString();
                // remove the / added in the beginning
                if(addedSlash) {
                    return res.substring(1);
                }
                return res;
            }
            if(idx==p) {
                // A "/../" right where the previous one ended removes one more segment from buf,
                // so "/a/b/../../c" gives "/c". At the very start, or with buf empty, nothing is
                // removed, so "/../x" gives "/x" and the path never climbs above the root.
                if(p!=0 && buf.length()!=0) {
                    int last=buf.toString().lastIndexOf('/');
                    if(last>=0)
                        buf.setLength(last);
                    else
                        buf.setLength(0);
                }
                p+=3;
                continue;
            }
            String s=res.substring(p,idx);
            buf.append(s.substring(0,s.lastIndexOf('/')));
            p+=s.length();
            p+=3;
        }
    }

    /**
     * This method load a jsp servlet for processing the request.
     *
     * @param tag            the path of the jsp page
     * @param requestContext the server context of the request
     * @return the object which is the compiled jsp.
     * @exception IOException if the jsp handler isn't set; a page that can't be found is a 404.
     * @exception ServletException if the jsp can't be initialized or compiled.
     */
    public static final ServletRequestDispatcher loadServlet(String tag,ServerContext requestContext)
            throws IOException,ServletException {
        ServletContextImpl context=requestContext.getWebApp();
        gzJspComponent jspComp=requestContext.getJspComponent();
        // Normalizing before the cache lookup means "/a/./b.jsp" and "/a/b.jsp" are looked up
        // under the same key.
        tag=normalizePath(tag);
        if(jspComp==null) {
            throw new IOException("jspHandler not set");
        }
        // A cached servlet is returned before any file check, so a cache hit needs neither the
        // file system nor the compiler.
        ServletRequestDispatcher object=jspComp.getCachedJspServlet(tag);
        if(object!=null) {
            return object;
        }

        String wapPath=context.getContextPath();
        String localPath=context.getRealPath(tag);
        // outFile stays null when the web app maps the path to no real file.
        File outFile=localPath!=null ? FileUtil.getFile(localPath) : null;
        ResourceLocator locator;

        locator=new ResourceLocator(tag,context);

        ByteArrayOutputStream compilerErrs=new ByteArrayOutputStream();

// if the file isn't available, go on only when allowClassOnlyJsp is set
        if(outFile==null || (!outFile.exists()) ||
                outFile.isDirectory()) {
            if(!LoaderSettings.allowClassOnlyJsp) {
                throw new com.ElmeRen.HttpSrv.FileNotFoundHttpException("Can't find file: "+tag+" for jsp processing ",false);
            }
        }
        Object ref=null;
        ServletResourceSource resourceHandler;
        try {
            resourceHandler=new ServletResourceSource(context,tag,wapPath);
            synchronized(requestContext) {
                object=jspComp.getJspServlet(tag,outFile,locator,
                        requestContext,resourceHandler,compilerErrs,null,null,null);
            }
        } catch(Exception e) {
            // Any exception is logged together with the collected compiler output and rethrown as
            // a gzHttpException with code 500 that carries that output.
            context.log("bJspServlet: exception "+e+
                    "compiler output is "+compilerErrs,e);
            throw new gzHttpException(500,"Error init jsp ","The system was not able to initialize "+tag,
                    " compiler out: "+compilerErrs,e);
        }
        // A null result without an exception also becomes a 500, with the compiler output in the
        // detail.
        if(object==null) {
            throw new gzHttpException(500,"Error compile jsp ","There was a error compile jsp "+tag,
                    "compiler output:\n "+compilerErrs,null);
        }
        return    object;
    }

    /**
     * Gives other classes of the package access to normalizePath.
     */
    static String normalizeUri(String uri) {
        return normalizePath(uri);
    }
}
