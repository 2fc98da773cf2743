/*
 * Worker thread that hands a request, its streams and its binding to the context's handle method;
 * any Throwable from handling is caught and logged only in debug mode.
 */
package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.clsLdr.ByteBudget;

import java.io.InputStream;
import java.io.OutputStream;

public final class HttpsWorker2 extends ContextThread {
    
    public HttpsWorker2( ByteBudget bl,  ThreadGroup tg,  Runnable need,  String name) {
        super(bl, tg, need, name, null);
    }
    public void process( RequestInfo2 req,  InputStream is,  OutputStream os,  ServletBinding nio) {
        try{
            context.handle(req,is,os,nio);
        }catch(Throwable e){
            if(ServerLogger.isDebugMode())
                ServerLogger.logError("HttpsWorker.ajprun(): ", e);
        }
    }
}
