/*
 * Drains a ProcessRunner's stderr in 128-byte chunks into onStderr. When the stream ends or fails,
 * it adds one to the runner's shared exit counter and wakes waitForExit.
 */
package com.ElmeRen.util;

class OutputReaderThread extends Thread {
   private final ProcessRunner owner;

   OutputReaderThread(ProcessRunner owner) {
      this.owner = owner;
   }

   public void run() {
      byte[] buf = new byte[128];
      boolean failed = false;

      try {
         int read;
         while((read = ProcessRunner.getStderr(this.owner).read(buf)) > 0) {
            try {
               if(!failed) this.owner.onStderr(buf, read);
            } catch (java.io.IOException e) {
               // Report the handler failure once and keep draining so the child does not block.
               failed = true;
               e.printStackTrace();
            }
         }
      } catch (Exception e) {
         ;
      } finally {
         // The counter is changed under its own lock, so this increment cannot race with the
         // stdout reader's increment.
         synchronized (ProcessRunner.getExitSignal(this.owner)) {
            ProcessRunner.getExitSignal(this.owner)[0]++;
            ProcessRunner.getExitSignal(this.owner).notify();
         }
      }

   }
}
