/*
 * Implements the JSP page context for one request: initialize binds a servlet, request and
 * response, routes page output through a reused BufferedJspWriter and publishes the implicit
 * objects as page-scope attributes, and release flushes output and clears those references.
 * Page-scope attributes live in a local Hashtable; the other scopes delegate to the request,
 * session and servlet context. When the response is a ServletResponseImpl, its writer is replaced
 * by the current JspWriter, and pushBody, popBody and release keep that replacement in step with
 * the writer stack. include and forward resolve URLs through getDispatcher; page exceptions go to
 * the error page or become a gzHttpException.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.ServerLogger;
import com.ElmeRen.HttpSrv.ServletResponseImpl;
import com.ElmeRen.HttpSrv.gzHttpException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

public final class PageContextImpl extends PageContext {

  private Servlet page;
  private ServletRequest request;
  /**
   * Set only when the response is a ServletResponseImpl; whether it is set decides if writers are
   * swapped on the response and how release flushes.
   */
  private ServletResponseImpl customResponse;
  private ServletResponse response;
  private JspWriter out;
  private final BufferedJspWriter outBuffer = new BufferedJspWriter();
  private HttpSession session;
  private final Hashtable attributes = new Hashtable();
  private String errorPage;
  /**
   * The writer beneath outBuffer; release hands it back to customResponse so the response writes
   * directly again.
   */
  private Writer writer = null;

  /*true when the response's writer was replaced by the page buffer*/
  private boolean customOutput = false;

  public PageContextImpl() {}

  public void initialize(Servlet servlet, ServletRequest servletRequest,
                         ServletResponse servletResponse, String errorPageURL,
                         boolean needsSession, int bufferSize, boolean isAutoFlush) throws
      IOException, IllegalStateException, IllegalArgumentException {
    page = servlet;
    request = servletRequest;
    errorPage = errorPageURL;
    response = servletResponse;
    // Cleared first so that, when the response is not a ServletResponseImpl, no writer or flag
    // from an earlier initialize remains.
    customResponse = null;
    writer = null;
    customOutput = false;

    if (response instanceof ServletResponseImpl) {
      customResponse = (ServletResponseImpl) response;
    }

    try {
      // getWriter is called even for a ServletResponseImpl, so a response that cannot give a
      // writer still reaches the fallback below; otherwise the character writer is taken and the
      // response is made to write into outBuffer.
      writer = response.getWriter();
      if (customResponse != null) {
        writer = customResponse.getCharWriter();
        customResponse.wrapWriter(outBuffer);
        customOutput = true;
      }
    }
    catch (IllegalStateException x) {
      // Falls back to wrapping the output stream, using the response's character encoding when it
      // reports one and the platform default otherwise.
      if (response.getCharacterEncoding() != null) {
        writer = new OutputStreamWriter(response.getOutputStream(),
                                        response.getCharacterEncoding());
      }
      else {
        writer = new OutputStreamWriter(response.getOutputStream());
      }
    }
    // Cleared before the implicit objects are stored, so page attributes from an earlier use do
    // not carry over.
    attributes.clear();
    outBuffer.initialize(writer, bufferSize, isAutoFlush);
    out = outBuffer;

    // With needsSession false and no existing session this yields null, and findAttribute and
    // getAttributesScope then skip session scope.
    session = ( (HttpServletRequest) servletRequest).getSession(needsSession);

    setAttribute(PageContext.OUT, out, PageContext.PAGE_SCOPE);
    setAttribute(PageContext.PAGE, servlet, PageContext.PAGE_SCOPE);
    setAttribute(PageContext.PAGECONTEXT, this, PageContext.PAGE_SCOPE);
    setAttribute(PageContext.REQUEST, getRequest(), PageContext.PAGE_SCOPE);
    setAttribute(PageContext.RESPONSE, getResponse(), PageContext.PAGE_SCOPE);
    setAttribute(PageContext.CONFIG, getServletConfig(), PageContext.PAGE_SCOPE);
    if (getSession() != null) {
      setAttribute(PageContext.SESSION, getSession(), PageContext.PAGE_SCOPE);
    }
    setAttribute(PageContext.OUT, getOut(), PageContext.PAGE_SCOPE);
    setAttribute(PageContext.APPLICATION, getServletContext(),
                 PageContext.PAGE_SCOPE);
    // getException reads the request's EXCEPTION attribute, which handleError sets before
    // forwarding, so an error page gets the thrown exception published here.
    if (getException() != null)
      setAttribute(PageContext.EXCEPTION, getException(),
                   PageContext.PAGE_SCOPE);
  }

  public void release() {
    // The original writer is put back before flushing, so later output through the response
    // bypasses this page's buffer.
    if (customResponse != null)
      customResponse.wrapWriter(writer);
    try {
      if (customResponse != null) {
        // Flushes only while the response is still open; outBuffer is flushed with flushBuffer,
        // while a body writer still pushed is flushed with flush.
        if (!customResponse.isClosed()) {
          if (out == outBuffer)
            outBuffer.flushBuffer();
          else
            out.flush();
        }
      }
      else {
        // Without a ServletResponseImpl, any flush failure is ignored.
        try {
          out.flush();
        }
        catch (Exception ex) {}
      }
    }
    catch (SocketException x) {
      // ignore
    }
    catch (Throwable t) {
      // Other failures are only logged, so release goes on to clear its references.
      ServerLogger.logError("error close writer in pageContext.release()", t);
    }
    page = null;
    request = null;
    response = null;
    errorPage = null;
    out = null;
  }

  public void setAttribute(String name, Object attribute) {
    attributes.put(name, attribute);
  }

  /**
   * Dispatches on scope; an unknown scope throws IllegalArgumentException, and SESSION_SCOPE needs
   * a session to exist.
   */
  public void setAttribute(String name, Object attribute, int scope) {
    switch (scope) {
      case PageContext.APPLICATION_SCOPE:
        getServletContext().setAttribute(name, attribute);
        break;
      case PageContext.PAGE_SCOPE:
        setAttribute(name, attribute);
        break;
      case PageContext.REQUEST_SCOPE:
        request.setAttribute(name, attribute);
        break;
      case PageContext.SESSION_SCOPE:
        session.setAttribute(name, attribute);
        break;
      default:
        throw new IllegalArgumentException("Unknown scope " + scope);
    }
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }


  public Object getAttribute(String name, int scope) {
    switch (scope) {
      case PageContext.APPLICATION_SCOPE:
        return getServletContext().getAttribute(name);
      case PageContext.PAGE_SCOPE:
        return getAttribute(name);
      case PageContext.REQUEST_SCOPE:
        return request.getAttribute(name);
      case PageContext.SESSION_SCOPE:
        return session.getAttribute(name);
      default:
        throw new IllegalArgumentException("Unknown scope " + scope);
    }

  }

  /**
   * Searches page, request, session (only when one exists) and application scope in that order and
   * returns the first non-null value, or null if none holds it.
   */
  public Object findAttribute(String name) {
    Object result = getAttribute(name, PageContext.PAGE_SCOPE);
    if (result == null) {
      result = getAttribute(name, PageContext.REQUEST_SCOPE);
      if (result == null) {
        if (session != null)
          result = getAttribute(name, PageContext.SESSION_SCOPE);
        if (result == null) {
          result = getAttribute(name, PageContext.APPLICATION_SCOPE);
        }
      }
    }
    return result;
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  public void removeAttribute(String name, int scope) {
    switch (scope) {
      case PageContext.APPLICATION_SCOPE:
        getServletContext().removeAttribute(name);
        break;
      case PageContext.PAGE_SCOPE:
        removeAttribute(name);
        break;
      case PageContext.REQUEST_SCOPE:
        request.removeAttribute(name);
        break;
      case PageContext.SESSION_SCOPE:
        session.removeAttribute(name);
        break;
      default:
        throw new IllegalArgumentException("Unknown scope " + scope);
    }
  }

  /**
   * getAttributeScope get the attrubte scope
   *
   * @param name String
   * @return int 0 means not found.
   */
  public int getAttributesScope(String name) {
    // Uses the same order as findAttribute; 0 means no scope holds the name, since none of the
    // scope constants is 0.
    if (getAttribute(name, PageContext.PAGE_SCOPE) != null) {
      return PageContext.PAGE_SCOPE;
    }
    if (getAttribute(name, PageContext.REQUEST_SCOPE) != null) {
      return PageContext.REQUEST_SCOPE;
    }
    if (session != null && getAttribute(name, PageContext.SESSION_SCOPE) != null) {
      return PageContext.SESSION_SCOPE;
    }
    if (getAttribute(name, PageContext.APPLICATION_SCOPE) != null) {
      return PageContext.APPLICATION_SCOPE;
    }
    return 0;
  }

  public Enumeration getAttributeNamesInScope(int scope) {
    switch (scope) {
      case PageContext.APPLICATION_SCOPE:
        return getServletContext().getAttributeNames();
      case PageContext.PAGE_SCOPE:
        // Page-scope names come from the local table.
        return attributes.keys();
      case PageContext.REQUEST_SCOPE:
        return request.getAttributeNames();
      case PageContext.SESSION_SCOPE:
        return session.getAttributeNames();
      default:
        throw new IllegalArgumentException("Unknown scope " + scope);
    }
  }

  public JspWriter getOut() {
    return out;
  }

  public HttpSession getSession() {
    return session;
  }

  public Object getPage() {
    return page;
  }

  public ServletRequest getRequest() {
    return request;
  }

  public ServletResponse getResponse() {
    return response;
  }

  public Exception getException() {
    return (Exception) request.getAttribute(EXCEPTION);
  }

  public ServletConfig getServletConfig() {
    return page.getServletConfig();
  }

  public ServletContext getServletContext() {
    return page.getServletConfig().getServletContext();
  }

  public void forward(String relativeUrlPath) throws ServletException, IOException {
    if (relativeUrlPath == null)
      throw new IllegalArgumentException("illegal url null");
    getDispatcher(relativeUrlPath).forward(this.request, response);
  }

  public void include(String requestURL, boolean flush) throws
      ServletException, IOException {
    if (flush) {
      // When flush is true, output written so far leaves the page writer before the included
      // resource writes.
      out.flush();
    }
    include(requestURL);
  }

  public void include(String requestURL) throws
      ServletException, IOException {
    if (requestURL == null)
      throw new IllegalArgumentException("illegal url null");
    // When out is the page buffer already wired into the response, the included resource writes
    // through the response into that buffer; otherwise, such as inside a pushed body, it writes to
    // an IncludeResponse built from the response and out, which is flushed after the include
    // returns.
    if (out == outBuffer && customOutput) {
      getDispatcher(requestURL).include(request, response);
    }
    else {
      ServletResponse res = new IncludeResponse(response, out);
      getDispatcher(requestURL).include(request, res);
      res.flushBuffer();
    }
  }

  private RequestDispatcher getDispatcher(String requestURL) throws IOException {
      // relative URLs are resolved against the (included) servlet path
      if (!requestURL.startsWith("/")) {
          // A relative URL gets the directory of the servlet path, or of the included servlet path
          // inside an include: with /a/b.jsp and c.jsp, lastSlash is 2 and the result is /a/c.jsp;
          // with /b.jsp, lastSlash is 0 and the URL stays relative.
          String servletPath = ((HttpServletRequest) request).getServletPath();
          String incServlet = (String) request.getAttribute(
          "javax.servlet.include.servlet_path");
          if (incServlet != null) {
              servletPath = incServlet;
          }

          if (servletPath != null) {
              int lastSlash = servletPath.lastIndexOf('/');
              if (lastSlash > 0) {
                  requestURL = servletPath.substring(0, lastSlash + 1) + requestURL;
              }
          }
      }
      if (ServerLogger.isDebugMode()) {
          ServerLogger.logDebug("jspPageContext get request dispatcher on " +
                  requestURL);
      }
      RequestDispatcher dis = getServletContext().getRequestDispatcher(requestURL);
      // A missing dispatcher becomes an IOException, so callers never receive null.
      if (dis == null) {
          throw new IOException("Can't find dispatcher for " + requestURL);
      }
      return dis;
  }

  public void handlePageException(Exception ex) throws ServletException,
      IOException {
    handleError(ex);
  }

  public void handlePageException(Throwable t) throws ServletException,
      IOException {
    handleError(t);
  }

  private final void handleError(Throwable thr) throws ServletException,
      IOException {
    // With an error page, the exception is stored under EXCEPTION and the request is
    // forwarded. If the forward fails, status 500 and a text message go to out. The exception is
    // logged in both cases.
    if (errorPage != null) {
      request.setAttribute(EXCEPTION, thr);
      try {
        forward(errorPage);
      }
      catch (Exception x) {
        if (response instanceof HttpServletResponse)
          ( (HttpServletResponse) response).setStatus(
              HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        out.println("error handle exception " + thr + " got error " + x);
      } finally {
        this.getServletConfig().getServletContext().log("Throwable " + thr);
      }
    }
    else {
        // Without an error page, the throwable is wrapped with status 500 and its message, and
        // thrown to the caller.
        throw new gzHttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                  "JSP run time error",
          "Run time error happened in jsp page ",
                                  thr.getMessage(), thr);
    }
  }

  /**
   * Writers replaced by pushBody, newest last; popBody restores them in reverse order.
   */
  private final Vector outStack = new Vector();

  public JspWriter popBody() {
    // Popping more times than pushBody was called throws IllegalArgumentException.
    if (outStack.size() == 0) {
      throw new IllegalArgumentException("Can't pop old JspWriter, no more in stock");
    }
    JspWriter old = (JspWriter) outStack.lastElement();
    outStack.removeElementAt(outStack.size() - 1);
    setAttribute(PageContext.OUT, old, PAGE_SCOPE);
    out = old;
    if (customResponse != null) {
      customResponse.wrapWriter(out);
    }
    return old;
  }

  public BodyContent pushBody() {
    // The new BodyBuffer is built over the current out, which is saved on the stack before the
    // buffer replaces it as the OUT attribute and as the response's writer.
    BodyBuffer buffer = new BodyBuffer(out);
    outStack.addElement(out);
    setAttribute(PageContext.OUT, buffer, PAGE_SCOPE);
    out = buffer;
    if (customResponse != null) {
      customResponse.wrapWriter(out);
    }
    return buffer;
  }

  /**
   * Both this and getExpressionEvaluator return null.
   */
  public VariableResolver getVariableResolver() {
    return null;
  }

  public ExpressionEvaluator getExpressionEvaluator() {
    return null;
  }
}
