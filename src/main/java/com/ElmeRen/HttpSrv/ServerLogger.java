/*
 * Static logging facade: the log methods forward to the Logger in the static logger field, which
 * starts as a ConsoleLogger, becomes a FileLogger (kept as defaultLogger) when the instance is
 * built, and can be swapped by setCustomLogger. The instance also runs a thread that drains a
 * LogQueue of LogEntry objects into the http LogFile, taking entries from and returning them to a
 * static pool guarded by poolLock, while enqueue and run coordinate through this object's monitor.
 */
package com.ElmeRen.HttpSrv;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/** Queued logger class.
 *
 */

public final class ServerLogger implements Runnable {
  static final String lineSeparator = System.getProperty("line.separator", "\n");

  private static long lastTimeMillis = System.currentTimeMillis();
  private static String dateString = (new Date()).toString();
  /**
   * Checked only by logError, logServletMessage and logErrorWithSource; http, server, output and
   * port messages ignore it.
   */
  static boolean enabled = true;

  static public boolean debugMode = false;
  public static final boolean isDebugMode() {
    return debugMode;
  }
  public final static void setDebugMode(boolean mode) {
    debugMode = mode;
  }

  private static final synchronized String currentDateString() { //speed up called date
    // Calls under 1000 ms apart share one string: a date built at t=0 is returned at t=999 and
    // rebuilt at t=1000; synchronization keeps the time and the string updated together.
    if ((System.currentTimeMillis() - lastTimeMillis) < 1000) return dateString; //use string cache to minimize new Date().toString() call.
    lastTimeMillis = System.currentTimeMillis();
    dateString = (new Date()).toString();
    return dateString;
  }

  /**
   * The http log file, written by the background thread for entries that pass through the queue.
   */
  private final LogFile httpLog = new LogFile(Controler.LOGHTTP);

  private final LogQueue queue = new LogQueue();

  private Thread thread = null;

  private static int bufferSize = 2048;

  /**
   * The array holds up to 2048 entries but the constructor fills only 20; releaseBuffer keeps
   * returned entries until the array is full and drops any beyond that.
   */
  private static LogEntry[] pool = new LogEntry[bufferSize];

  private static int poolSize = 0;

  private final static Object poolLock = new Object(); //lock for buffer.

  private static ServerLogger instance = null;

  private static Logger defaultLogger = null;
  public static Logger logger = new ConsoleLogger();

  static Class cachedClass;

  /**
   * Initialize the logger
   */
  public ServerLogger() {
    allocateBuffers(20);
    try {
      new File("logs").mkdir();
      new File("config").mkdir();
    } catch (Exception ig) {
    }

    LogFile servletLogger = new LogFile(Controler.LOGSLT);
    LogFile errLogger = new LogFile(Controler.LOGERR);

    defaultLogger = logger = new FileLogger(this, servletLogger, errLogger);
    startThread();
  }

  /**
   * Starts the logging thread if it is not running.
   */
  final void startThread() {
    // Does nothing while a thread exists, so a repeat call neither starts a second thread nor
    // reinitializes the logger.
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
      logger.reinit();
    }
  }

  public final void flush() {
    logger.flush();
  }

  public void stop() {
    try {
      Thread myThread = thread;
      synchronized (this){
        thread = null; //set this before notify to notify thread to speed up shutdown.
        notify();
      }
      // join waits until run leaves its loop; entries still queued are not written because the
      // inner loop also stops once thread is null, and the logger is closed only after that.
      if (myThread != null) myThread.join();
    } catch (Exception ig) {
      System.out.println("jHttpSrvLogger.stop(): " + ig);
    }
    logger.close();
  }


  private void enqueue(LogEntry buffer) {
    queue.enqueue(buffer);
    synchronized (this) {
      notify();
    }
  }

  public void run() {
    System.out.println("logger started");
    while (thread != null) {
      synchronized (this) {
          // The emptiness check and wait sit under the monitor that enqueue notifies on, so an
          // entry added meanwhile is either seen by the check or its notify arrives after wait
          // begins.
          if (queue.getSize() == 0 && thread != null) {
            try {
              wait();
            } catch (Exception ig) {
            }
          }
      }
      while (queue.getSize() != 0 && thread != null) {
        LogEntry buffer = queue.dequeue();
        try {
          httpLog.log(buffer);
        } catch (Throwable t) {
          System.out.println("Exception in logger " + t);
          t.printStackTrace();
        } finally {
          // The entry returns to the pool even when writing it throws.
          releaseBuffer(buffer);
        }
      }
    }
  }

  ////// buffer management //////////////
  private static final void allocateBuffers(int count) {
    synchronized (poolLock) {
      // The array only grows here; poolSize restarts at zero and the first count slots get new
      // entries, e.g. count 20 on a 2048 array fills slots 0 to 19.
      if (count > pool.length) {
        pool = new LogEntry[count];
      }
      poolSize = 0;
      for (int i = 0; i < count; i++) {
        pool[i] = new LogEntry();
        if (pool[i] == null) break;
        poolSize++;
      }
    }
  }

  private static final LogEntry takeBuffer() {
    synchronized (poolLock) {
      if (poolSize > 0) {
        // Takes the topmost pooled entry; with none left, a new one is allocated outside the lock.
        return pool[--poolSize];
      }
    }
    //allocate a new one
    return new LogEntry();
  }

  public static final void releaseBuffer(LogEntry e) {
    synchronized (poolLock) {
      if (poolSize < pool.length) {
        pool[poolSize] = e;
        poolSize++;
      }
    }
  }

  public static final ServerLogger getInstance() {
    if (instance == null) {
      instance = new ServerLogger();
    }
    return instance;
  }

  public static final void logError(String message, Throwable e) {
    if (enabled)
      logger.errMsg("bjSrv", message, e);
  }

  public static final void logServletMessage(String classname, String message) {
    if (enabled)
      logger.servletMsg(classname, message);
  }

  public static final void logErrorWithSource(String class_err, String message, Throwable e) {
    if (enabled)
      logger.errMsg(class_err, message, e);
  }

  public static final void logHttpRequest(HttpServletRequest req) {
    logger.httpMsg(req);
  }

  public static final void logServer(String msg) {
    logger.srvMsg(msg);
  }

  public static final void logToOutput(String msg) {
    logger.outLog(msg);
  }

  public static final void logStackTrace(Throwable e) {
    CharArrayWriter cos = new CharArrayWriter();
    e.printStackTrace(new PrintWriter(cos));
    logger.outLog(cos.toString());
  }

  public static final void logDebug(String msg) {
    if (debugMode) logServer(msg);
  }

  public static final void logMessage(String msg) {
    logDebug(msg);
  }

  public static final void log(String msg) {
    logServer(msg);
  }

  public static final void log(String msg, Throwable e) {
    logError(msg, e);
  }

  public final static void logPort(int port, boolean startep) {
    if (logger != null) logger.portLog(port, startep);
  }

  public static final String setCustomLogger(String classname) throws Exception{
    // The properties table is loaded first so the HTTPLOGGERCLS key can be set or removed in it;
    // Controler.setCustLogger saves properties after this returns.
    Hashtable props = jzHttpSrv.loadStaticProperties();
    if (classname != null && !classname.equals("")) {
      WebApp root = jzHttpSrv.getRootLoader();
      // The compiled cache is refreshed when it reports the class modified, and the class is then
      // loaded from it.
      if (root.getCompiledCache().isModified(classname))
        root.getCompiledCache().refresh();
      Class cls = root.getCompiledCache().loadClass(classname);
      if (cls == null) {
        String msg = "Can't find custom logger class "+classname;
        System.out.println(msg);
        return msg;
      } else {
        try { //verify the class has outLog(String)
          // getDeclaredMethod sees only methods the class declares itself, so a logger whose
          // outLog(String) is only inherited gets the old-class message; the String class is
          // looked up once and cached.
          cls.getDeclaredMethod("outLog", cachedClass == null? (cachedClass = loadClassByName("java.lang.String")) : cachedClass);
        } catch (Exception e) {
          String msg = "Logger class is old, please recompile: " + e;
          System.out.println(msg);
          return msg;
        }
        Logger orglog = logger;
        Logger newLogger = (Logger) cls.newInstance(); //new custom logger
        // The new logger is reinitialized before the swap, and the old one is closed only after
        // it.
        newLogger.reinit();
        if (classname != null) {
          props.put("HTTPLOGGERCLS", classname);
        }
        logger = newLogger;
        orglog.close();
        return "Logger created";
      }
    } else {
      // An empty or null name restores the default logger and drops the property; if the default
      // is already active nothing changes and an empty string is returned.
      if (logger != ServerLogger.defaultLogger) {
        Logger orglog = logger;
        ServerLogger.defaultLogger.reinit();
        props.remove("HTTPLOGGERCLS");
        logger = ServerLogger.defaultLogger;
        orglog.close();
        return "Logger removed";
      } else {
        return "";
      }
    }

  }

  static LogFile getHttpLog(ServerLogger x) {
    return x.httpLog;
  }


  /**
   * An entry taken here and passed to enqueueBuffer goes back to the pool through releaseBuffer
   * after the logger thread writes it.
   */
  static LogEntry acquireBuffer() {
    return takeBuffer();
  }

  static void enqueueBuffer(ServerLogger x, LogEntry buffer) {
    x.enqueue(buffer);
  }

  static String currentDate() {
    return currentDateString();
  }

  static Class loadClassByName(String classname) {
    try {
      return Class.forName(classname);
    } catch (ClassNotFoundException cnfe) {
      // ClassNotFoundException becomes an unchecked NoClassDefFoundError, so callers need no
      // catch.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
