package com.ElmeRen.HttpSrv;

/**
 * runs a sub task and signals a shared flag when it has completed
 */
class SignalingThread extends Thread {

  // target context
  private final WebApp server;

  // the task we actually execute
  private final Runnable task;

  // set to true and notified when the task is done
  private final boolean doneFlag[];

  SignalingThread(WebApp server1, Runnable task1, boolean done[]) {
    this.server = server1;
    this.task = task1;
    this.doneFlag = done;
  }

  /**
   * executes the subtask then signals the parent that it
   * has concluded
   */
  public void run() {
    // If the task throws, the flag is still set and waiters are still notified.
    try {
      this.task.run();
    } finally {
      // The flag is set under the array's monitor, so a thread waiting on that array cannot miss the
      // notify.
      synchronized (this.doneFlag) {
        this.doneFlag[0] = true;
        this.doneFlag.notify();
      }
    }
  }
}
