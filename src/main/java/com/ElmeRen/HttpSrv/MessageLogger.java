package com.ElmeRen.HttpSrv;

/**
 * Three severity levels; each implementation decides where each one goes.
 */
public interface MessageLogger{
    void logError(String msg);
    void logWarn(String msg);
    void logDebug(String msg);
}
