package com.ElmeRen.HttpSrv;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * destroys every filter held in the application's table, collecting
 * errors, then empties the table
 */
class FilterDestroyer implements Runnable {

  // the application whose table is destroyed
  private final WebApp server;

  // the list of errors
  private final Vector errors;

  FilterDestroyer(WebApp ownerH, Vector errors) {
    this.server = ownerH;
    this.errors = errors;
  }

  /**
   * Holds the table's lock throughout. A failed destroy, or a value that is not a FilterHolder, is
   * collected as a Throwable, and the table is still cleared.
   */
  public void run() {
    Hashtable filterHolders = WebApp.getFilterHolders(this.server);
    synchronized (filterHolders) {
      for (Enumeration en = filterHolders.keys(); en.hasMoreElements();) {
        String n1 = (String) en.nextElement();
        try {
          FilterHolder f1 = (FilterHolder) filterHolders.get(n1);
          if (f1 != null) {
            if (f1.getFilter() != null) {
              f1.getFilter().destroy();
            }
          }
        } catch (Throwable th) {
          this.errors.addElement(th);
        }
      }
      filterHolders.clear();
    }
  }
}
