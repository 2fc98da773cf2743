/*
 * Static control surface for the server: each method forwards to jzHttpSrv, ServerLogger, startGUI
 * or the shared LoaderSettings flags, and the WAR and classpath operations repeat their work for
 * every loader name jzHttpSrv returns, fetching each WebApp by that name.
 */
package com.ElmeRen.HttpSrv;

import java.util.Enumeration;
import java.util.Vector;

public class Controler {
  /**
   * Values 1, 2 and 4 sit on separate bits, so they combine with OR; LOGHTTP|LOGERR is 5.
   */
  public final static byte LOGHTTP = 1;
  public final static byte LOGSLT = 2;
  public final static byte LOGERR=4;

  public static byte uiLogCTL = 0;
  /**
   * Five minutes in milliseconds: 5*60*1000 = 300000.
   */
  public static int soTimeout = 5*60*1000;
  public static boolean tcpNoDelay = true;

  static {
    // The native setProcessUserSecurity needs a loaded library, and here userSec is loaded only in
    // server-only mode.
    if(jzHttpSrv.isServerOnly()) {
     System.loadLibrary("userSec");
    }
  }

  public native static int setProcessUserSecurity(String userstring);

  public final static String setCustLogger(String classname) throws Exception {
    String ret = ServerLogger.setCustomLogger(classname);
    // Properties are saved right after setCustomLogger returns; if saving throws, the logger may
    // already have been replaced.
    jzHttpSrv.saveStaticProperties();
    return ret;
  }

  public final static void setDebugMode(boolean on) {
    ServerLogger.setDebugMode(on);
  }

  public final static boolean getDebugMode() {
    return ServerLogger.isDebugMode();
  }

  public final static void reloadAllWars() {
    Enumeration en = jzHttpSrv.getLoaderNames();
    while (en.hasMoreElements()) {
      String path = (String) en.nextElement();
      WebApp loader = jzHttpSrv.getLoader(path);
      loader.reloadWars();
    }
  }

  /**
   * Counts the loaders that report a removal: if two of three loaders return true the result is 2,
   * and every loader is asked even after one succeeds.
   */
  public final static int removeWar(String file, boolean checkWarOnly) {
    Enumeration en = jzHttpSrv.getLoaderNames();
    int ret = 0;
    while (en.hasMoreElements()) {
      String path = (String) en.nextElement();
      WebApp loader = jzHttpSrv.getLoader(path);
      boolean yes = loader.removeWar(file, checkWarOnly);
      if (yes) ret++;
    }
    return ret;
  }

  public final static int loadNewWars() {
    Enumeration en = jzHttpSrv.getLoaderNames();
    int ret = 0;
    while (en.hasMoreElements()) {
      String path = (String) en.nextElement();
      WebApp loader = jzHttpSrv.getLoader(path);
      // Adds up each loader's loadAllWars(false) count, so loaders reporting 2 and 1 give 3.
      ret += loader.loadAllWars(false);
    }
    return ret;
  }

  public final static void reloadClassPath(Vector classpaths) {
    if (classpaths == null) {
      // A null classpath list is treated as empty rather than passed to unloadComponents.
      classpaths = new Vector();
    }
    Enumeration en = jzHttpSrv.getLoaderNames();
    while (en.hasMoreElements()) {
      String name = (String) en.nextElement();
      WebApp loader = jzHttpSrv.getLoader(name);
      // For each loader the order is reload, then unloadComponents with the classpaths, then
      // reloadWars; JNDI is restarted once, after every loader is done.
      loader.reload();
      loader.unloadComponents(true, classpaths);
      loader.reloadWars();
    }
    jzHttpSrv.restartJndi();
  }

  public final static void uiLog(String log) {
    startGUI.appendLog(log);
  }

  public final static void flushLogs() {
    jzHttpSrv.logger.flush();
  }

  public final static void setAutoreload(boolean check) {
    // Bean autoreload is cleared first: setBeanAutoreload changes it only while autoreload is on.
    if (!check) setBeanAutoreload(false);
    com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.checkModified = check;
  }

  public final static boolean getAutoreload() {
    return com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.checkModified;
  }

  public final static void setBeanAutoreload(boolean check) {
    if (com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.checkModified) //only while autoreloading is enabled
      com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.jspBeanAutoReload = check;
  }

  public final static boolean getBeanAutoreload() {
    return com.ElmeRen.HttpSrv.clsLdr.LoaderSettings.jspBeanAutoReload;
  }

  /**
   * Order: the logger thread is started (a no-op if it already runs), then static properties are
   * loaded, then servers are initialized.
   */
  public final static void start() throws Exception {
    jzHttpSrv.logger.startThread();
    jzHttpSrv.loadStaticProperties();
    jzHttpSrv.initLoadServers();
  }

  public final static void showUI() throws Exception {
    startGUI.getInstance().setFrameVisible(true);
  }

  public final static void hideUI() throws Exception {
    startGUI.getInstance().setFrameVisible(false);
  }

  public final static void shutdown() {
    jzHttpSrv.unloadAllServerInstances();
  }

}
