/*
 * Holds process-wide static switches for class reloading and servlet-mapping insertion, and
 * forwards error, status and debug messages straight to jzHttpSrv's log methods.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.HttpSrv.jzHttpSrv;

public final class ClassLoaderSupporter {
    public static boolean autoReload = true;

    public static boolean autoAddServletMapping = true;

    public static final void errorLog(String s, Throwable err) {
        jzHttpSrv.errorLog( s, err);
    }

    public static final void statusLog(String s) {
        jzHttpSrv.statusLog(s);
    }

    public static final void debugLog(String s) {
        jzHttpSrv.debugLog(s);
    }
}
