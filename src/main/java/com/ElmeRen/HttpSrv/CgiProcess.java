/*
 * Runs an external CGI command to completion inside its constructor, feeding it the given input
 * and copying its stdout and stderr to one output stream. The first stderr chunk is preceded by CR
 * LF CR LF, written once per process. Stdout output never sets that flag.
 */
package com.ElmeRen.HttpSrv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.ElmeRen.util.ProcessRunner;

/**
 * 运行外部程序,用在cgi程序处理中
 */
final class CgiProcess extends ProcessRunner
{
  private OutputStream output;
  private boolean headerWritten = false;

  public CgiProcess(String command, String[] envp, OutputStream output, InputStream input) throws IOException, InterruptedException
  {
    super(command, envp, input);
    this.output = output;
    // Run, wait and stop happen in this order, so the process has finished by the time the object
    // exists.
    run();
    waitForExit();
    stop();
  }

  public void onStdout(byte[] bytes, int size) throws IOException
  {
    output.write(bytes, 0, size);
  }

  public void onStderr(byte[] bytes, int size) throws IOException
  {
    if (!headerWritten) {
      // Write CR and LF.
      headerWritten = true;
      output.write('\r');
      output.write('\n');
      output.write('\r');
      output.write('\n');
    }
    output.write(bytes, 0, size);
  }
}
