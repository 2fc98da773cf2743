/*
 * Starts an external command and passes its output to the subclass callbacks onStdout and
 * onStderr. startWorker runs run on a new thread, which reads stdout itself and starts an
 * OutputReaderThread for stderr; given a stdin source, an InputFeedThread feeds the child from
 * construction on. exitSignal is both lock and counter: each reader adds one when it is done, and
 * waitForExit needs both, so startWorker must be called first or waitForExit blocks forever.
 */
package com.ElmeRen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ProcessRunner implements Runnable {
   private Process process;
   private final InputStream stdout;
   private final InputStream stderr;
   private final OutputStream stdin;
   private Thread worker;
   // counts finished reader threads (stdout and stderr)
   private final byte[] exitSignal = new byte[1];

   public abstract void onStdout(byte[] data, int length) throws IOException;

   public abstract void onStderr(byte[] data, int length) throws IOException;

   /**
    * Throws IllegalThreadStateException while the child still runs, and cannot be used after
    * dispose clears the process.
    */
   public final int exitCode() {
      return this.process.exitValue();
   }

   /**
    * With a null env the child inherits this process's environment; Runtime.exec splits the
    * command string on whitespace.
    */
   public ProcessRunner(String command, String[] env, InputStream stdinSource) throws IOException {
      if(env == null) {
         this.process = Runtime.getRuntime().exec(command);
      } else {
         this.process = Runtime.getRuntime().exec(command, env);
      }

      this.stdout = this.process.getInputStream();
      this.stderr = this.process.getErrorStream();
      if(stdinSource != null) {
         this.stdin = this.process.getOutputStream();
         (new InputFeedThread(this, stdinSource)).start();
      } else {
         this.stdin = null;
      }

   }

   public void startWorker() {
      this.worker = new Thread(this);
      this.worker.start();
   }

   public int waitForExit() throws InterruptedException {
      synchronized(this.exitSignal) {
         while(this.exitSignal[0] != 2) {
            this.exitSignal.wait();
         }
      }

      // Both readers have finished here; waitFor then blocks until the child itself has exited.
      this.process.waitFor();
      return this.process.exitValue();
   }

   /**
    * Destroying the child and closing its pipes ends blocked reads, so the join returns. Only the
    * stdout worker is joined.
    */
   public void stop() {
      if(this.process != null) {
         this.process.destroy();
      }

      this.closeStreams();

      try {
         if(this.worker != null) {
            this.worker.join();
         }
      } catch (Exception e) {
         ;
      }
      this.worker = null;
   }

   public void dispose() {
      this.stop();
      this.process = null;
   }

   public void run() {
      OutputReaderThread errorReader = new OutputReaderThread(this);
      errorReader.start();

      try {
         byte[] buf = new byte[128];
         boolean failed = false;

         int read;
         while ((read = this.stdout.read(buf)) > 0) {
            try {
               if (!failed) this.onStdout(buf, read);
            } catch (IOException e) {
               // Report the handler failure once and keep draining so the child does not block.
               failed = true;
               e.printStackTrace();
            }
         }
      } catch (IOException e) {
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         synchronized (this.exitSignal) {
            exitSignal[0]++;
            exitSignal.notify();
         }
      }
   }

   private void closeStreams() {
      try {
         if(this.stdout != null) {
            this.stdout.close();
         }
      } catch (Exception e) {
         ;
      }

      try {
         if(this.stderr != null) {
            this.stderr.close();
         }
      } catch (Exception e) {
         ;
      }

   }

   protected void finalize() {
      this.stop();
   }

   static OutputStream getStdin(ProcessRunner runner) {
      return runner.stdin;
   }

   static InputStream getStderr(ProcessRunner runner) {
      return runner.stderr;
   }

   static byte[] getExitSignal(ProcessRunner runner) {
      return runner.exitSignal;
   }
}
