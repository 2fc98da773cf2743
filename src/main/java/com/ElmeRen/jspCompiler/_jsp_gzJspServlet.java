/*
 * Base class for generated JSP servlets: init stores the config then calls jspInit, destroy calls
 * jspDestroy, and service casts the request and response to their HTTP forms and passes them to
 * the abstract _jspService. Subclasses also supply the two JspDependencies arrays.
 */
package com.ElmeRen.jspCompiler;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

public abstract class _jsp_gzJspServlet extends GenericServlet
    implements HttpJspPage, JspDependencies {

  /**
   * Does nothing
   */
  public void jspInit() {
  }

  /**
   * Does nothing
   */
  public void jspDestroy() {
  }

  public String getServletInfo() {
    return "JspServlet by Example Vendor";
  }

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // super.init runs first so getServletConfig already works inside jspInit.
    jspInit();
  }

  public void destroy() {
    jspDestroy();
  }

  public void service(ServletRequest req, ServletResponse res)
      throws ServletException, IOException {
    // A request or response that is not HTTP throws ClassCastException here.
    _jspService( (HttpServletRequest) req, (HttpServletResponse) res);
  }

  public abstract void _jspService(HttpServletRequest request,
                                   HttpServletResponse response) throws
      ServletException, IOException;

  // JspDependencies interface
  public abstract long[] _bjSrvGetJspTimes();

  public abstract String[] _bjSrvGetJspDepNames();
}
