package com.ElmeRen.jspCompiler;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * The factory compiled pages get their PageContext from. Released page contexts are kept and
 * handed out again, since PageContextImpl is made to be reused across requests.
 */
final class JspFactoryImpl extends JspFactory {

  private final Vector freeContexts = new Vector();

  public PageContext getPageContext(Servlet servlet, ServletRequest request,
                                    ServletResponse response, String errorPageURL,
                                    boolean needsSession, int bufferSize, boolean autoflush) {
    PageContextImpl pageContext = null;
    synchronized (freeContexts) {
      if (freeContexts.size() > 0) {
        pageContext = (PageContextImpl) freeContexts.lastElement();
        freeContexts.removeElementAt(freeContexts.size() - 1);
      }
    }
    if (pageContext == null) {
      pageContext = new PageContextImpl();
    }
    try {
      pageContext.initialize(servlet, request, response, errorPageURL, needsSession,
                             bufferSize, autoflush);
    }
    catch (IOException ex) {
      // The API gives getPageContext no checked exception, so the failure goes out unchecked.
      throw new IllegalStateException("can't initialize page context: " + ex);
    }
    return pageContext;
  }

  public void releasePageContext(PageContext pageContext) {
    if (pageContext == null) {
      return;
    }
    pageContext.release();
    if (pageContext instanceof PageContextImpl) {
      synchronized (freeContexts) {
        freeContexts.addElement(pageContext);
      }
    }
  }

  public JspEngineInfo getEngineInfo() {
    return new EngineInfo();
  }
}
