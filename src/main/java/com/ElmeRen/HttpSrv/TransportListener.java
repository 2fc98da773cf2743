/*
 * Callback for connecting, sending one header name and value, and flushing output.
 */
package com.ElmeRen.HttpSrv;

import java.io.IOException;

public interface TransportListener {
  public void connect(int op, String value, int len) throws IOException;

  public void sendHeader(String string, String value) throws IOException;

  public void flushOutput() throws IOException;
}
