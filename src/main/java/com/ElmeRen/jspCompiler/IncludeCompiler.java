package com.ElmeRen.jspCompiler;

import java.util.Vector;

/**
 * The vectors belong to the including page and are passed on to the page compiler.
 */
public interface IncludeCompiler {
    // compile the included file
    void compileInclude(String fileName,Vector childChunks,
                        Vector parentChunks,Vector includeStack) throws Exception;
}
