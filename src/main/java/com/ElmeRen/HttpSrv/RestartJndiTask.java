/*
 * Sets the default loader's compiled cache as the context loader, then shuts down and reloads
 * JNDI, logging any failure; done[0] is then set and a thread waiting on the array is notified,
 * even when the restart fails.
 */
package com.ElmeRen.HttpSrv;

class RestartJndiTask implements Runnable {

    private final boolean[]done;
    RestartJndiTask(boolean[] done){
        this.done=done;
    }
    public void run() {
        RequestProcessor.setContextLoader(jzHttpSrv.getDefaultLoader().getCompiledCache());
        try{
            jzHttpSrv.shutdownJndi();
            jzHttpSrv.reloadJndi();
        }catch(Exception e){
            ServerLogger.logError("jndi",e);
        }
        synchronized(done){
            done[0]=true;
            done.notify();
        }
    }
}
