package com.ElmeRen.HttpSrv;

class LoadServersTask implements Runnable {

    private final boolean loadAll;
    LoadServersTask(boolean loadAll){
        this.loadAll=loadAll;
    }

    public void run() {
        try{
            jzHttpSrv.initLoaders();
            jzHttpSrv.startServersAsync(loadAll);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Instances are unloaded only when loadAll is set and no server is left, even after a
        // failed start.
        if(jzHttpSrv.getServerTable().size()==0&&loadAll)
            jzHttpSrv.unloadAllServerInstances();
    }
}
