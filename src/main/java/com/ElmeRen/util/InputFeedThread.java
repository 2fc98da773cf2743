/*
 * Copies a stream into a ProcessRunner's child stdin in 512-byte chunks, then closes that stdin so
 * the child sees end of input.
 */
package com.ElmeRen.util;

import java.io.InputStream;

class InputFeedThread extends Thread {
   private final InputStream input;
   private final ProcessRunner owner;

   InputFeedThread(ProcessRunner owner, InputStream input) {
      this.owner = owner;
      this.input = input;
   }

   public void run() {
      byte[] buf = new byte[512];

      try {
         int read;
         while((read = this.input.read(buf)) > 0) {
            ProcessRunner.getStdin(this.owner).write(buf, 0, read);
         }
      } catch (Exception e) {
         ;
      } finally {
         try {
            ProcessRunner.getStdin(this.owner).close();
         } catch (Exception e) {
            ;
         }
      }

   }
}
