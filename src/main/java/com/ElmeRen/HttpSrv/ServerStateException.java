package com.ElmeRen.HttpSrv;

/**
 * illegal server state; only its message is logged, without a stack trace
 */

public class ServerStateException extends IllegalStateException {
  /**
   * Extends IllegalStateException, so callers need not declare it.
   */
  public ServerStateException(String detail) {
    super(detail);
  }
}
