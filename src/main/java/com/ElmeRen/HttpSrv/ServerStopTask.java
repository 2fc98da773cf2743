package com.ElmeRen.HttpSrv;

class ServerStopTask implements Runnable {

    private final boolean shutdown;
    ServerStopTask(boolean shutdown){
        this.shutdown=shutdown;
    }

    public void run() {
        try{
            jzHttpSrv.initLoaders();
            jzHttpSrv.startServersAsync(shutdown);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Instances are unloaded only on shutdown and only when no server is left, even after a
        // failed start.
        if(jzHttpSrv.getServerTable().size()==0&&shutdown)
            jzHttpSrv.unloadAllServerInstances();
    }
}
