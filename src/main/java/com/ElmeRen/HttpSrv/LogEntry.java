package com.ElmeRen.HttpSrv;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The log entry object holds one log line; entries are chained
 * to form a queue
 */
public class LogEntry {

  // who the message is from
  private String source = null;

  // the message string
  private String message = null;

  // the Throwable log object
  private Object throwable = null;

  // the port the message came from
  private int port;

  // next in the chain
  private LogEntry next;
  
  // reused to format the entry
  final StringBuffer buffer = new StringBuffer(128);
  
  /**
   * initializes message data into the log entry.
   * 
   * @param port the port the server is running on
   * @param source1 who the message is from
   */
  public void set(int port, String source1, String message2) {
    set(port, source1, message2, null);
  }
  
  /**
   * initializes entry with a throwable error log object
   * 
   * @param port the port the server is running on
   * @param source1 who the message is from
   */
  public void set(int port, String source1, String message2,
          Object throwable2) {
    // Every field is overwritten, so a reused entry carries nothing from its previous use.
    this.port = port;
    this.source = source1;
    this.message = message2;
    this.throwable = throwable2;
  }

  /**
   * gets the message
   */
  public String getMessage() {
    return this.message;
  }

  public int getPort() {
    return this.port;
  }

  /**
   * formats this message
   */
  public String toString() {
    return format();
  }

  /**
   * formats this message
   */
  public String format() {
    // Clearing the shared buffer keeps text from an earlier format out of this one. Two threads
    // must not format the same entry at once.
    this.buffer.setLength(0);
    
    this.buffer.append(ServerLogger.currentDate());
    this.buffer.append(" ");
    // A null source is printed as "null".
    this.buffer.append(this.source)
            .append(": ");
    if (this.message != null) {
      this.buffer.append(this.message);
    }
    String stacktrace = throwableText();
    if (stacktrace != null) {
      this.buffer.append(ServerLogger.lineSeparator)
              .append(stacktrace);
    }
    // Returns a copy of the buffer, so later formatting does not change this string.
    return this.buffer.toString();
  }

  private String throwableText() {
    if (this.throwable == null) {
      return null;
    }
    // A non-null throwable must be a Throwable, or this cast throws ClassCastException.
    Throwable th = (Throwable) this.throwable;
    // File-not-found and server-state errors contribute only their message; every other throwable
    // adds a full stack trace.
    if (th instanceof FileNotFoundException) {
      return th.getMessage();
    } else if (th instanceof ServerStateException) {
      return th.getMessage();
    }
    StringWriter bar = new StringWriter();
    th.printStackTrace(new PrintWriter(bar));
    return bar.toString();
  }

  /**
   * Returns the new next entry so callers can advance along the chain.
   */
  static LogEntry setNext(LogEntry s, LogEntry next1) {
    s.next = next1;
    return next1;
  }

  static LogEntry getNext(LogEntry s) {
    return s.next;
  }

}
