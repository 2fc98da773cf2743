package com.ElmeRen.jspCompiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response handed to a resource included by a page whose out is not the server response's own
 * writer. Whatever the included resource writes, through its writer or its output stream, lands
 * in that out, in order; flushBuffer passes pending bytes on to it.
 */
final class IncludeResponse extends HttpServletResponseWrapper {

  private final javax.servlet.jsp.JspWriter out;
  private PrintWriter writer;
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private ServletOutputStream stream;

  IncludeResponse(ServletResponse response, javax.servlet.jsp.JspWriter out) {
    super((HttpServletResponse) response);
    this.out = out;
  }

  public PrintWriter getWriter() throws IOException {
    if (writer == null) {
      writer = new PrintWriter(out);
    }
    return writer;
  }

  public ServletOutputStream getOutputStream() throws IOException {
    if (stream == null) {
      stream = new ServletOutputStream() {
        public void write(int b) throws IOException {
          bytes.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
          bytes.write(b, off, len);
        }

        public void flush() throws IOException {
          flushBuffer();
        }
      };
    }
    return stream;
  }

  /**
   * Bytes are decoded with the response encoding, or the platform default when none is set. The
   * writer needs nothing here: it writes straight into out.
   */
  public void flushBuffer() throws IOException {
    if (bytes.size() > 0) {
      String enc = getCharacterEncoding();
      out.write(enc != null ? bytes.toString(enc) : bytes.toString());
      bytes.reset();
    }
  }
}
