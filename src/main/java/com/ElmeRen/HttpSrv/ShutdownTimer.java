/*
 * Thread that sleeps 120 seconds and then exits the JVM with status 0; an interrupt during the
 * sleep is caught, so the exit never happens.
 */
package com.ElmeRen.HttpSrv;

class ShutdownTimer extends Thread{
    private final startGUI gui;
    ShutdownTimer(startGUI gui){
        this.gui=gui;
    }

    public void run(){
        try{
            Thread.sleep(120000);
            ServerLogger.logToOutput("120 second mark reached, forcing server shutdown");
            System.exit(0);
        }catch(Exception e){}
    }
}
