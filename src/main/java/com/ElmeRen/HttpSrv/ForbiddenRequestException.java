/*
 * A 403 error built through gzHttpException; belowRoot picks which of two fixed reason texts is
 * used, and the path goes into the message.
 */
package com.ElmeRen.HttpSrv;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ForbiddenRequestException extends gzHttpException {

  public ForbiddenRequestException(String path, boolean belowRoot){
    super(403, belowRoot? "Request below root": "Request contain illegal chars",
      "Forbidden request : " + path, belowRoot? "The request could reference files below the server's root, post a security problem" : "The request contains charactors that could incude security risk", null);
  }

  /**
   * Empty, as is the PrintStream overload, so printing this exception's trace produces no output.
   */
  public void printStackTrace(PrintWriter s) {
  }
  public void printStackTrace(PrintStream p) {
  }

}
