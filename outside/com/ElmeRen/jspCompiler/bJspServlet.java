/*
 * Helpers that turn a requested JSP URI into a compiled servlet. getJspServlet normalises the URI
 * with normalizePath and returns the compiler's cached servlet if it has one. Otherwise it locates
 * the source, prepares a bJspServlet$FileResolver for relative references and, for application
 * contexts, a bJspServlet$jspTagClssPathCreator for tag libraries. It then compiles under the
 * context class loader lock, collecting compiler diagnostics in memory for the context log.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.ContextInfoInterface;
import com.ElmeRen.HttpSrv.ServletRunner;
import com.ElmeRen.HttpSrv.clsLdr.gzGenClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.wapClassLoader;
import com.ElmeRen.HttpSrv.gzHttpException;
import com.ElmeRen.HttpSrv.gzServletContext;
import com.ElmeRen.util.gzFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;

/**
 * collection of jsp helper methods
 */
public final class bJspServlet {
    /**
	 * @param path
	 * @return normalised path/uri
	 */
    static final String normalizePath(String path) {
        StringBuffer normalized;
        int index;
        int pos;
        // Backslashes become slashes and a leading slash is added, so every segment, the first
        // included, is preceded by '/' and the searches below can match it.
        path=path.replace('\\','/');
        boolean startsWithSlash=false;
        if(path.startsWith("/")) {
            startsWithSlash=true;
        } else {
            path="/"+path;
        }
        normalized = new StringBuffer(path.length());
        // remove ./
        pos = 0;
        while (true) {
            // A '/./' starting exactly at pos follows the start or another removed one, so only
            // the two characters "/." are skipped; for example, "/./a" becomes "/a".
            if((index = path.indexOf("/./",pos))==pos) {
                pos+=2;
                continue;
            }
            if(index>0) {
                normalized.append(path.substring(pos,index));
                pos=index+2;
                continue;
            }
            break;
        }
        normalized.append(path.substring(pos, path.length()));
        path=normalized.toString();
        normalized.setLength(0);
        // remove ../
        pos = 0;
        // Each '/../' drops the segment before it. For "a/./b/../c", the first pass gives
        // "/a/b/../c"; here c is "/a/b", its last segment is cut, "/a" is appended and the tail
        // "/c" follows, giving "a/c" once the added slash is removed.
        while((index = path.indexOf("/../", pos))>=0) {
            // For consecutive '/../', the segment to drop is already in normalized, so it is cut
            // back to its last '/'. At pos 0 nothing is cut, so "../x" yields "x" rather than
            // climbing above the root.
            if(index==pos) {
                if(pos!=0 && normalized.length()!=0) {
                    int i = normalized.toString().lastIndexOf('/');
                    if(i>=0) {
                        normalized.setLength(i);
                    } else {
                        normalized.setLength(0);
                    }
                }
                pos+=3;
                continue;
            }
            String c = path.substring(pos, index);
            int i = c.lastIndexOf('/');

            normalized.append(c.substring(0,i));
            pos+=c.length();
            pos+=3;
        }
        normalized.append(path.substring(pos, path.length()));
        path=normalized.toString();
        // drop the slash added above
        if(!startsWithSlash) return path.substring(1);
        return path;
    }

    /**
     *
     * @param absUri   uri of resourse (Html or Jsp) requested by web client
     * @param contextInfo - context info of application
     * @return compiled Java servlet for specified jsp

     */
    public static final ServletRunner getJspServlet(String absUri, ContextInfoInterface contextInfo)
    throws IOException, ServletException
    {
        File javaFullName;
        gzServletContext wap = contextInfo.getWebAppContext();
        String contextID = wap.getContextPath();
        ContextInfoInterface ctxIntf = wap.getCtxIntf();
        gzJspComponent jspHandler = ctxIntf.getJspCompiler();
        // Normalising first makes the cache key and the resource lookups agree for equivalent
        // spellings of the URI.
        absUri = normalizePath(absUri);
        // if jsp has already been compiled - return cached one
        if(jspHandler==null) {
            throw new IOException("jspHandler not set");
        }
        ServletRunner cachedServlet =  jspHandler.getCachedJspServlet(absUri);
        if(cachedServlet!=null) {
            return cachedServlet;
        }
        // find source for jsp within application
        String contextPath = wap.getContextPath();
        String r;
        if((r=wap.getRealPath(absUri))!=null) {
            javaFullName = gzFile.getFile(r);
        } else {
            javaFullName=null;
        }
        bJspServlet$FileResolver fileResolver = new bJspServlet$FileResolver(absUri, wap);
        ByteArrayOutputStream compilerOutput = new ByteArrayOutputStream();
        bJspServlet$jspTagClssPathCreator tagLibClassPathCreator =  null;
        InputStream jspSourceStream = null;
        gzGenClassLoader ctxClLdr =  wap.getContextClassLoader();

        // if jsp is in separate application wap, prepare temp dir for its tag libs
        // if jsp is under main context, its file must exist
        if(!"".equals(contextPath)) {
            // class loader of the wap
            wapClassLoader wapClLder=wap.gzGetWapCldrWapper();

            // create temp dir for tag lib compilation
            tagLibClassPathCreator = new bJspServlet$jspTagClssPathCreator(wapClLder, contextPath, ctxIntf.getJspTempTagCmpDir());
        } else {
            // For the root context the JSP must exist as a regular file, and each failed check
            // gives its own message.
            if(javaFullName==null) {
                throw new IOException("Can't find file: "+absUri+" for jsp processing ");
            }
            // if file for servlet doesn't exist - then error
            if(!javaFullName.exists()) {
                throw new IOException("File: "+absUri+" doesn't exist for jsp processing ");
            }

            if(javaFullName.isDirectory()) {
                throw new IOException("File: "+absUri+" for jsp processing is a directory");
            }

        }
        ServletRunner jspServlet = null;
        try {
            // get stream of jsp source
            if((jspSourceStream=wap.getResourceAsStream(absUri))==null) {
                throw new IOException("wap "+contextPath + " resource "+absUri + " not available");
            }
            // Compilation holds the context class loader's monitor, so JSP compiles within one
            // context run one at a time.
            synchronized(ctxClLdr) {
                // compile under the lock of the context class loader
                jspServlet = jspHandler.getJspServlet(absUri, javaFullName, fileResolver, contextInfo, tagLibClassPathCreator,
                                                      jspSourceStream, ctxClLdr, compilerOutput, null, null, null);

            } // end of synchronized(ctxClLdr)
            // A null result means compilation failed without an exception: the captured compiler
            // output is logged and null is returned to the caller.
            if(jspServlet==null) {
                wap.log("Compiler error:"+compilerOutput.toString());
            }

            return jspServlet;
        } catch(Exception e) {
            wap.log( "bJspServlet: exception " + e
                     + "compiler output is " + compilerOutput, e);
            // Every failure, including the missing-resource IOException above, is logged with the
            // compiler output and rethrown wrapped in gzHttpException.
            throw new gzHttpException("error init jsp " + absUri, e);
        } finally {
        	// Errors while closing are swallowed, so they cannot replace the result or the
        	// exception in flight.
        	try {
        		jspSourceStream.close();
        	} catch(Exception e) {}
        }
    }

}
