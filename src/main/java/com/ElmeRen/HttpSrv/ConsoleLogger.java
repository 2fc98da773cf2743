/*
 * Logger whose only output is outLog, printed to standard output; every other logging call,
 * reinit, flush and close does nothing.
 */
package com.ElmeRen.HttpSrv;

import javax.servlet.http.HttpServletRequest;

/**
 * the console logger that prints to system.out
 */

class ConsoleLogger implements Logger {
  public void outLog(String msg) {
    System.out.println(msg);
  }

  public void reinit() {
  }

  public void httpMsg(HttpServletRequest req) {

  }

  public void servletMsg(String path, String msg) {

  }

  public void errMsg(String path, String msg, Throwable throwable) {

  }

  public void srvMsg(String msg) {

  }

  public void portLog(int port, boolean up) {
  }
  
  public void flush() {
    
  }

  public void close() {
    
  }
}
