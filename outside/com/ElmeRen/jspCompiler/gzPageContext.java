/*
 * Acts as the per-request JSP page context: initialize binds a page, request and response,
 * prepares the reused writer and session, and publishes the implicit objects as page-scope
 * attributes, while release passes savedWriter back to the response, flushes output and drops the
 * references so initialize can bind the instance again. The scoped attribute methods switch on the
 * scope constant to reach a private table (page), the request, the session or the servlet context.
 * forward and include resolve relative URLs before dispatching, and handlePageException sends
 * failures to the error page when one is set. pushBody and popBody keep a stack of writers for tag
 * bodies, swapping out and its jspOut attribute together.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.gzHttpServletResponse;
import com.ElmeRen.HttpSrv.jzHttpSrv;

import java.io.IOException;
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
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public final class gzPageContext extends PageContext{
	private Servlet page;
	private ServletRequest request;
	private gzHttpServletResponse httpResponse;
	private JspWriter out;
	/**
	 * Created once and re-bound to each new response by gzJspWriterInit, so the same writer object
	 * serves every initialize call.
	 */
	private final gzJspWriter defaultOut=new gzJspWriter();
	private HttpSession session;
	/**
	 * Page-scope store; being a Hashtable it rejects null keys and values with
	 * NullPointerException.
	 */
	private final Hashtable attributes=new Hashtable();
	private boolean needsSession;
	private String errorPage;
	private Writer savedWriter=null;

	public void initialize(Servlet _page, ServletRequest _request, ServletResponse _response,
                                                String _errorPage,
                                                boolean _needsSession, int bufferSize, boolean autoFlush)
	throws IOException, IllegalStateException, IllegalArgumentException{
		page=_page;
		request=_request;
		errorPage=_errorPage;
		needsSession=_needsSession;
		try{
			// Clearing first means a failed cast leaves httpResponse null rather than holding the
			// previous request's response; getResponse then returns null.
			httpResponse=null;
			httpResponse=(gzHttpServletResponse)_response;
		} catch(Throwable t){
		}
		// Drops page attributes left from the previous use before the implicit objects are
		// published again.
		attributes.clear();
		defaultOut.gzJspWriterInit(_response, httpResponse, bufferSize, autoFlush);
		out=defaultOut;
		// With needsSession false and no existing session this is null; findAttribute and
		// getAttributesScope skip the session scope in that case.
		session=((HttpServletRequest)_request).getSession(needsSession);
		setAttribute("javax.servlet.jsp.jspOut", out, PageContext.PAGE_SCOPE);
		setAttribute("javax.servlet.jsp.jspPage", _page, PageContext.PAGE_SCOPE);
		setAttribute("javax.servlet.jsp.jspPageContext", this, PageContext.PAGE_SCOPE);
		setAttribute("javax.servlet.jsp.jspRequest", getRequest(), PageContext.PAGE_SCOPE);
		setAttribute("javax.servlet.jsp.jspResponse", getResponse(), PageContext.PAGE_SCOPE);
		setAttribute("javax.servlet.jsp.jspConfig", getServletConfig(), PageContext.PAGE_SCOPE);
		if( getSession()!=null )
			setAttribute("javax.servlet.jsp.jspSession", getSession(), PageContext.PAGE_SCOPE);
		setAttribute("javax.servlet.jsp.jspOut", getOut(), PageContext.PAGE_SCOPE);
		setAttribute("javax.servlet.jsp.jspApplication", getServletContext(), PageContext.PAGE_SCOPE);
		// Non-null only when a failing page stored the exception in the request before forwarding
		// here, so an error page sees it under jspException.
		if( getException()!=null )
			setAttribute("javax.servlet.jsp.jspException", getException(), PageContext.PAGE_SCOPE);
	}

	public void release(){
		// The writer is handed back before the flush below, and before httpResponse is cleared.
		if( httpResponse!=null ) httpResponse.setCurrentWritter(savedWriter);
		try{
			// No flush once the response is closed; a SocketException is logged only in debug
			// mode, any other failure always.
			if( !httpResponse.isClosed() )
				out.flush();
		} catch(SocketException t){
			if( jzHttpSrv.getDebugMode() ) jzHttpSrv.errorLog("error close writer in pageContext.release()", t);
		} catch(Throwable t){
			jzHttpSrv.errorLog("error close writer in pageContext.release()", t);
		}

		// session and attributes are not cleared here; the next initialize replaces both.
		page=null;
		request=null;
		httpResponse=null;
		errorPage=null;
		out=null;
	}

	public void setAttribute(String key, Object value)
	{attributes.put(key, value);}

	public void setAttribute(String key, Object value, int scope){
		switch(scope){
			case PageContext.PAGE_SCOPE:
				setAttribute(key, value);
				break;
			case PageContext.REQUEST_SCOPE:
				request.setAttribute(key, value);
				break;
			case PageContext.SESSION_SCOPE:
				session.setAttribute(key, value);
				break;
			case PageContext.APPLICATION_SCOPE:
				getServletContext().setAttribute(key, value);
				break;
			default:
				throw new IllegalArgumentException("Unknown scope "+scope);
		}
	}

	public Object getAttribute(String key)
	{return attributes.get(key);}

	public Object getAttribute(String key, int scope){
		switch(scope){
			case PageContext.PAGE_SCOPE:
				return getAttribute(key);
			case PageContext.REQUEST_SCOPE:
				return request.getAttribute(key);
			case PageContext.SESSION_SCOPE:
				return session.getAttribute(key);
			case PageContext.APPLICATION_SCOPE:
				return getServletContext().getAttribute(key);
			default:
				throw new IllegalArgumentException("Unknown scope "+scope);
		}
	}

	/**
	 * Searches page, request, session, application in that order and returns the first non-null
	 * value, e.g. a key set in both request and application yields the request value.
	 */
	public Object findAttribute(String key){
		Object tmp=null;
		if (((tmp=(Object)getAttribute(key, PageContext.PAGE_SCOPE)) != null) ||
			((tmp=(Object)getAttribute(key, PageContext.REQUEST_SCOPE)) != null) ||
			(session != null && (tmp=(Object)getAttribute(key, PageContext.SESSION_SCOPE)) != null) ||
			((tmp=(Object)getAttribute(key, PageContext.APPLICATION_SCOPE)) != null) )
			return tmp;
		return null;
	}

	public void removeAttribute(String key)
	{attributes.remove(key);}

	public void removeAttribute(String key, int scope){
		switch(scope){
			case PageContext.PAGE_SCOPE:
				removeAttribute(key);
				break;
			case PageContext.REQUEST_SCOPE:
				request.setAttribute(key, null);
				break;
			case PageContext.SESSION_SCOPE:
				session.removeAttribute(key);
				break;
			case PageContext.APPLICATION_SCOPE:
				getServletContext().removeAttribute(key);
				break;
			default:
				throw new IllegalArgumentException("Unknown scope "+scope);
		}
	}

	/**
	 * Same search order as findAttribute; 0 means not found and matches none of the PageContext
	 * scope constants, which run from 1 to 4.
	 */
	public int getAttributesScope(String key){
		if( getAttribute(key, PageContext.PAGE_SCOPE)!=null )
			return PageContext.PAGE_SCOPE;
		else if( getAttribute(key, PageContext.REQUEST_SCOPE)!=null )
			return PageContext.REQUEST_SCOPE;
		else if( session!=null && getAttribute(key, PageContext.SESSION_SCOPE)!=null )
			return PageContext.SESSION_SCOPE;
		else if( getAttribute(key, PageContext.APPLICATION_SCOPE)!=null )
			return PageContext.APPLICATION_SCOPE;
		else return 0;
	}

	public Enumeration getAttributeNamesInScope(int scope){
		switch(scope){
			case PageContext.PAGE_SCOPE:
				return attributes.keys();
			case PageContext.REQUEST_SCOPE:
				return request.getAttributeNames();
			case PageContext.SESSION_SCOPE:
				return session.getAttributeNames();
			case PageContext.APPLICATION_SCOPE:
				return getServletContext().getAttributeNames();
			default:
				throw new IllegalArgumentException("Unknown scope "+scope);
		}
	}


	public JspWriter getOut()
	{return out;}

	public HttpSession getSession()
	{return session;}

	public Object getPage()
	{return page;}

	public ServletRequest getRequest()
	{return request;}

	public ServletResponse getResponse()
	{return httpResponse;}

	/**
	 * Reads the attribute that handlePageException stores on the request.
	 */
	public Exception getException()
	{return (Exception)request.getAttribute("javax.servlet.jsp.jspException");}

	public ServletConfig getServletConfig()
	{return page.getServletConfig();}

	public ServletContext getServletContext()
	{return page.getServletConfig().getServletContext();}

	public void forward(String url) throws ServletException, IOException{
		if( url == null )
			throw new IllegalArgumentException("illegal url null");
		getDispatcher(url).forward(request, httpResponse);
	}

	public void include(String url) throws ServletException, IOException{
		if( url == null )
			throw new IllegalArgumentException("illegal url null");
		getDispatcher(url).include(request, httpResponse);
	}

	private RequestDispatcher getDispatcher(String url) throws IOException{
		// relative urls are resolved against the directory of the current path info
		if((!url.startsWith("/")) && ((HttpServletRequest)request).getPathInfo() != null){
			String s=((HttpServletRequest)request).getPathInfo();
			// For path info "/dir/page.jsp" and url "other.jsp" this gives "/dir/other.jsp";
			// absolute URLs and requests without path info pass through unchanged.
			int i=s.lastIndexOf('/');
			if(i>=0)
				url = s.substring(0, i + 1) + url;
		}

		if( jzHttpSrv.getDebugMode() )
			jzHttpSrv.debugLog("jspPageContext get request dispatcher on "+url);

		RequestDispatcher rd=null;
		rd=getServletContext().getRequestDispatcher(url);
		// A missing dispatcher becomes an IOException so forward and include never call through
		// null.
		if(rd==null){
			throw new IOException("Can't find dispatcher for "+url);
		}
		return rd;
	}

	public void handlePageException(Exception e) throws ServletException, IOException{
		// With an error page the exception goes into the request and control forwards there; a
		// failed forward is printed to out, and the log entry is written either way. Without one,
		// IOException and ServletException are rethrown as is and anything else is wrapped.
		if(errorPage!=null){
			request.setAttribute("javax.servlet.jsp.jspException", e);
			try {forward(errorPage);}
			catch(Exception e1){
				this.out.println("error handle exception "+e1);
			}
			finally {getServletConfig().getServletContext().log("Exception "+e);}
		} else {
			if(e instanceof IOException) throw (IOException)e;
			if(e instanceof ServletException) throw (ServletException)e;
			throw new ServletException(e);
		}
	}

	public void handlePageException(Throwable e) throws ServletException, IOException{
		if(errorPage!=null){
			if(e instanceof Exception){
				request.setAttribute("javax.servlet.jsp.jspException", e);
			} else {
				// A Throwable that is not an Exception, such as an Error, is wrapped keeping only
				// its toString text, because getException casts the stored attribute to Exception.
				Exception ee=new Exception(e.toString());
				request.setAttribute("javax.servlet.jsp.jspException", ee);
			}
			try {forward(errorPage);}
			catch(Exception e1){
				this.out.println("error handle exception "+e1);
			}
			finally {getServletConfig().getServletContext().log("Throwable "+e);}
		} else {
			if(e instanceof IOException) throw (IOException)e;
			if(e instanceof ServletException) throw (ServletException)e;
			throw new ServletException(e);
		}
	}

	/**
	 * Writers displaced by pushBody; the last element is the top of the stack.
	 */
	private Vector outStack=new Vector();

	public JspWriter popBody(){
		if(outStack.size()==0)
			throw new IllegalArgumentException("Can't pop old JspWriter, no more in stock");
		JspWriter ret=(JspWriter)outStack.lastElement();
		outStack.removeElementAt(outStack.size()-1);
		setAttribute("javax.servlet.jsp.jspOut", ret, PageContext.PAGE_SCOPE);
		out=ret;
		return ret;
	}

	public BodyContent pushBody(){
		// The new body content wraps the current writer as its enclosing writer, which is pushed
		// so popBody can restore it.
		BodyContent ret=new gzBodyContent(out);
		outStack.addElement(out);
		setAttribute("javax.servlet.jsp.jspOut", ret, PageContext.PAGE_SCOPE);
		out=ret;
		return ret;
	}
}
