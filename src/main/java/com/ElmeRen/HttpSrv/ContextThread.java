/*
 * Daemon thread that carries its own RequestProcessor, built from a ByteBudget loader factory;
 * getContext exposes it to code running on the thread.
 */
package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.clsLdr.ByteBudget;

public class ContextThread extends Thread {
  final RequestProcessor context;

  final RequestProcessor getContext() {
    return this.context;
  }

  private ContextThread(ByteBudget loaderFactory, ThreadGroup group1,
          Runnable work, String name1) {
    super(group1, work, name1);
    // As a daemon thread it does not keep the JVM alive.
    setDaemon(true);
    // Each thread gets its own RequestProcessor built from the loader factory.
    this.context = new RequestProcessor(loaderFactory);
  }
  
  /**
   * The marker argument is not used; it only selects this non-private constructor.
   */
  ContextThread(ByteBudget loaderFactory, ThreadGroup group1,
          Runnable work, String name1, EmptyHolder marker) {
    this(loaderFactory,group1,work,name1);
  }
}
