/*
 * Logger that queues HTTP request lines for the owning ServerLogger, writes servlet and error
 * messages straight into their own log files, and sends server messages to the UI and standard
 * output. It takes pooled LogEntry objects from ServerLogger; entries for the queue pass to the
 * owner, while the others are released after writing.
 */
package com.ElmeRen.HttpSrv;

import javax.servlet.http.HttpServletRequest;

/**
 * the file logger that logs to a set of files.
 */

class FileLogger implements Logger {
  private final LogFile servletLog;
  private final LogFile errorLog;


  // our server logs...
  final private ServerLogger owner;

  FileLogger(ServerLogger ownerH, LogFile servletLog1,
          LogFile errorLog2) {
    this.owner = ownerH;
    this.servletLog = servletLog1;
    this.errorLog = errorLog2;
  }

  public void outLog(String msg) {
    System.out.println(msg);
  }

  public void reinit() {
    // reopen all three log files
    ServerLogger.getHttpLog(owner).open(
        "logs/http");
    servletLog.open("logs/servlet");
    errorLog.open("logs/error");
  }

  /**
   * log a message-http message
   */
  public void httpMsg(HttpServletRequest req) {
    int port = req.getServerPort();
    String hostAddr = req.getRemoteAddr();
    StringBuffer line = new StringBuffer();
    line.append(req.getMethod()).append(
        " ")
        .append(req.getRequestURI());
    // The query string is only logged in debug mode, so normal logs show only method and URI, e.g.
    // "GET /shop/cart".
    if (ServerLogger.debugMode
        && req.getQueryString() != null) {
      line.append("?").append(req.getQueryString());
    }
    LogEntry entry = ServerLogger.acquireBuffer();
    entry.set(port, hostAddr, line.toString(),
        null);
    // The entry is not released here; handing it to the owner's queue passes it on.
    ServerLogger.enqueueBuffer(owner, entry);
  }

  /**
   * log a message - servlet logging
   */
  public void servletMsg(String ctx, String msg) {
    LogEntry entry = ServerLogger.acquireBuffer();
    // Write failures are discarded, and the entry is always returned to the pool afterwards.
    try {
      entry.set(-1, ctx, msg);
      servletLog.log(entry);
    } catch (Exception ex) {
    }
    ServerLogger.releaseBuffer(entry);
  }

  /**
   * log a message - error logging
   */
  public void errMsg(String ctx, String msg, Throwable th) {
    LogEntry entry = ServerLogger.acquireBuffer();
    try {
      entry.set(-1, ctx, msg, th);
      errorLog.log(entry);
    } catch (Exception ex) {
    }
    ServerLogger.releaseBuffer(entry);
  }

  /**
   * log a message - server logging
   */
  public void srvMsg(String msg) {
    // The newline is sent separately because uiLog does not add one.
    Controler.uiLog(msg);
    Controler.uiLog("\n");
    outLog(msg);
  }

  public void flush() {
    ServerLogger.getHttpLog(owner).flush();
    errorLog.flush();
    servletLog.flush();
  }

  public void close() {
    ServerLogger.getHttpLog(owner).close();
    this.servletLog.close();
    this.errorLog.close();
  }

  public void portLog(int port, boolean up) {
    System.out.println("Server on port " + port + " "
        + (up ? "Starting" : "Stopping"));
    // on start, runs the command named by runPortBatch with the port
    String bat = System.getProperty("runPortBatch");
    if (bat != null && up) {
      try {
        // Runs the command line formed from the property and the port, e.g. "up.sh 8080", with no
        // environment and no input; a failure to start only prints a stack trace.
        ProcessOutputPump pump = new ProcessOutputPump(this,
            bat + " " + port, null, null);
        pump.startWorker();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
