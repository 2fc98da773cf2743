/*
 * Writes log lines to a named .log file and can echo them to the UI, with both choices made per
 * line by comparing the instance's flag byte with Controler's settings.
 */
package com.ElmeRen.HttpSrv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class LogFile {

    private PrintWriter writer = null;
    private final byte flags;

    public LogFile(byte flag){
        flags=flag;
    }

    public void log(LogEntry entry){
        log (entry.format());
    }

    /**
     * Turns '/' into the platform separator, appends ".log" and opens the file for appending; a
     * second open while already open is ignored.
     */
    public void open(String name){
        try{
            if(writer==null)
                writer = new PrintWriter(new FileOutputStream(
                        name.replace('/',File.separatorChar)+".log",true)
                );
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void close(){
        try{
            if(writer!=null)
                writer.close();

        }catch(Exception e){

        }
        writer=null;
    }

    /**
     * Requires a successful earlier open, since writer starts as null.
     */
    public void flush(){
        writer.flush();
    }
    /**
     * Echoes to the UI when flags share a set bit with Controler.uiLogCTL; files flagged other
     * than http or error are always written.
     */
    public void log(String s){
        if((flags&Controler.uiLogCTL)!=0){
            Controler.uiLog(s);
            Controler.uiLog("\n");
        }
        // The http (1) and error (4) files are written only while logging them to file is on.
        if (flags == Controler.LOGHTTP ? jzHttpSrv.logHttpMessages : flags != Controler.LOGERR || jzHttpSrv.logErrorMessages)
            writer.println(s);
    }
}
