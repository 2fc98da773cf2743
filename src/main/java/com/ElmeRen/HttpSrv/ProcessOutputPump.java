/*
 * Runs an external command and copies each chunk of its standard output and error, as it arrives,
 * to this JVM's System.out and System.err.
 */
package com.ElmeRen.HttpSrv;

import java.io.IOException;
import java.io.InputStream;

import com.ElmeRen.util.ProcessRunner;

class ProcessOutputPump extends ProcessRunner {
  private final FileLogger owner;

  ProcessOutputPump(FileLogger owner1, String command, String[] env,
          InputStream input) throws IOException {
    super(command, env, input);
    this.owner = owner1;
  }

  public void onStdout(byte[] buf, int len) throws IOException {
    // The bytes are decoded with the platform default charset.
    System.out.print(new String(buf, 0, len));
  }

  public void onStderr(byte[] buf, int len) throws IOException {
    System.err.print(new String(buf, 0, len));
  }
}
