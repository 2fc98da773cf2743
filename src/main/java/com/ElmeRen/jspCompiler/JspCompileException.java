/*
 * Carries a JSP compile failure as a ServletException that keeps the cause and its message, plus a
 * Vector of message strings. The stream and writer forms of printStackTrace print only those
 * messages, one per line, while the no-argument form goes to the server log.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.ServerLogger;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;

public final class JspCompileException extends ServletException {
    private final Vector messages;

    public JspCompileException(Throwable t,Vector msgs) {
        super(t.getMessage(),t);
        messages=msgs;
    }

    public void printStackTrace() {
        ServerLogger.logStackTrace(this);
    }

    public void printStackTrace(PrintStream out) {
        // Each element is cast to String, so the vector must hold only strings.
        for(int i=0; i<messages.size(); i++) {
            out.println((String)messages.elementAt(i));
        }
    }

    public void printStackTrace(PrintWriter out) {
        for(int i=0; i<messages.size(); i++) {
            out.println((String)messages.elementAt(i));
        }
    }
}
