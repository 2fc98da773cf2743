/*
 * Compiles a statically included file through the same gzJspComponent as its page. Each
 * compileInclude call wraps the file name in a StaticFileResource, normalizes the path through the
 * page's ResourceLocator, and hands the chunk vectors and include stack to getJspServlet.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.ServerLogger;
import com.ElmeRen.HttpSrv.ServerContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;

class StaticIncludeCompiler implements IncludeCompiler {
    private final ResourceLocator context;
    private final File pageFile;
    private final ServerContext srvContext;
    private final ByteArrayOutputStream compilerOutput;
    private final gzJspComponent component;

    /**
     * The constructor only stores its arguments; although it declares Exception, its own body
     * throws nothing.
     */
    StaticIncludeCompiler(gzJspComponent jspComp,
                          ResourceLocator context,
                          File pageFile,
                          ServerContext srvContext,
                          ByteArrayOutputStream compilerOutput)
            throws Exception {
        this.component=jspComp;
        this.context=context;
        this.pageFile=pageFile;
        this.srvContext=srvContext;
        this.compilerOutput=compilerOutput;
    }

    public void compileInclude(String fileName,
                               Vector childChunks,Vector parentChunks,Vector includeStack) throws Exception {
        StaticFileResource resources=new StaticFileResource(this,fileName);

        // The normalized path, not the raw include name, is what getJspServlet receives.
        String fp=context.normalizePath(fileName);
        // Uses the page's file, srvContext and shared output buffer, so include messages land
        // together with the page's messages.
        Object object=component.getJspServlet(
                fp,pageFile,context,srvContext,resources,
                compilerOutput,
                childChunks,parentChunks,includeStack);
        // A null result is not an error here: compileInclude returns normally, and the shared
        // compiler output is logged only when debug mode is on.
        boolean inflated = object!=null;
        if(!inflated) {
            if(ServerLogger.isDebugMode()) {
                ServerLogger.logError(
                        "Warning: static include file "+fileName+" failed to compile:"+
                        compilerOutput.toString(),
                        null);
            }
        }
    }

    /**
     * Static accessor that gives package code the locator held by a given compiler.
     */
    static ResourceLocator getContext(StaticIncludeCompiler x) {
        return x.context;
    }
}
