package com.ElmeRen.HttpSrv;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * a context stopper is a stop task for a application context
 */
class ContextStopper implements Runnable {

  // the server whose servlets are destroyed
  private final WebApp server;

  // errors vector to report into
  private final Vector errors;

  ContextStopper(WebApp server1, Vector e) {
    this.server = server1;
    this.errors = e;
  }

  /**
   * Holds the table's lock for the whole pass. A failing destroy is recorded and the loop
   * continues, and the table is emptied at the end.
   */
  public void run() {
    Hashtable servlets = this.server.getServletWrappers();
    synchronized (servlets) {
      for (Enumeration en = servlets.keys(); en.hasMoreElements();) {
        String n1 = (String) en.nextElement();
        ServletRequestDispatcher servlet;
        Object ev = servlets.get(n1);
        // The table holds either wrappers or dispatchers directly; both kinds are destroyed.
        if (ev instanceof ServletWrapper) {
          servlet = ((ServletWrapper) ev).getServlet();
        } else {
          servlet = (ServletRequestDispatcher) ev;
        }
        try {
          if (servlet != null) {
            servlet.destroy();
          }
        } catch (Throwable th) {
          this.errors.addElement(th);
        }
      }
      servlets.clear();
    }
  }
}
