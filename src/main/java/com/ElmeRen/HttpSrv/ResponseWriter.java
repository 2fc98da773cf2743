/*
 * A Writer that sends every call to the response's stream, looked up through getStreamOf each
 * time; close, flush and the write methods throw no IOException.
 */
package com.ElmeRen.HttpSrv;

import java.io.IOException;
import java.io.Writer;

/**
 * a writer onto the output stream of a response. IO errors are ignored
 */

class ResponseWriter extends Writer {

  /**
   * associated response
   */
  private final ServletResponseImpl target;

  ResponseWriter(ServletResponseImpl controller) {
    this.target = controller;
  }

  public void close() {
    try {
      ServletResponseImpl.getStreamOf(this.target).close();
    } catch (IOException e) {
    }
  }

  public void flush() {
    try {
      ServletResponseImpl.getStreamOf(this.target).flush();
    } catch (IOException e) {
    }
  }

  public void write(int char_to_write0) {
    try {
      ServletResponseImpl.getStreamOf(this.target).write(char_to_write0);
    } catch (IOException e) {
    }
  }

  /**
   * The characters are passed on unchanged to writeChars; no encoding takes place in this writer.
   */
  public void write(char[] buffer_to_write, int offset_for_write, int length_to_write) {
    try {
      ServletResponseImpl.getStreamOf(this.target).writeChars(buffer_to_write,
              offset_for_write, length_to_write);
    } catch (IOException e) {
    }
  }
}
