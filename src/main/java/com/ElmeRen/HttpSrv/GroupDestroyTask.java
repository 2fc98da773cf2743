package com.ElmeRen.HttpSrv;

import java.util.Vector;

/**
 * asks the application's JSP component to destroy everything it holds,
 * collecting errors
 */

class GroupDestroyTask implements Runnable {
  // the server to destroy 
  private final WebApp server;

  // the errors vector
  private final Vector errors;

  GroupDestroyTask(WebApp server1, Vector errors) {
    this.server = server1;
    this.errors = errors;
  }

  public void run() {
    // Errors are appended to the shared vector rather than thrown.
    this.server.getJspComponent().destroyAll(this.errors);
  }
}
