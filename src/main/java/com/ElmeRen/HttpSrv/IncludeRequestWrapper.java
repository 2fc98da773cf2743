/*
 * Wraps the including request while an included resource runs. The five javax.servlet.include.*
 * keys read and write the dispatcher's attribute slots, and all other attributes go to the wrapped
 * request. getRequestURI and getQueryString answer with the values doInclude read from the request
 * before switching its data.
 */
package com.ElmeRen.HttpSrv;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request seen by an included resource; the javax.servlet.include.*
 * attributes are served from the dispatcher's attribute array.
 */
class IncludeRequestWrapper extends HttpServletRequestWrapper
	implements IncludeHandler
{
	private final HttpRequestImpl request;
	private final String requestUri;
	private final String queryString;
	private final RequestDispatcherImpl dispatcher;


	public IncludeRequestWrapper(RequestDispatcherImpl dispatcher,
		HttpServletRequest request,
		HttpRequestImpl include, String requestUri,
		String queryString)
	{
		super(request);
		this.dispatcher = dispatcher;
		this.request = include;
		this.requestUri = requestUri;
		this.queryString = queryString;

		// Fills slots 0 and 4 from the shared request after doInclude has installed the included
		// request data on it, so these slots describe the included target.
		RequestDispatcherImpl.getAttributes(dispatcher)[RequestDispatcherImpl.REQUEST_URI_INDEX] = this.request.
			getRequestURI();
		RequestDispatcherImpl.getAttributes(dispatcher)[RequestDispatcherImpl.QUERY_STRING_INDEX] = this.request.
			getQueryString();
	}


	public Object getAttribute(String key)
	{
		// attributeIndex gives 0 to 4 for the include keys and -1 for anything else, null
		// included.
		int pos = dispatcher.attributeIndex(key);
		if (pos >= 0)
		{
			return (RequestDispatcherImpl.getAttributes(dispatcher)[pos]);
		}
		else
		{
			return (super.getAttribute(key));
		}
	}


	public void setAttribute(String key, Object o)
	{
		int pos = dispatcher.attributeIndex(key);
		if (pos >= 0)
		{
			RequestDispatcherImpl.getAttributes(dispatcher)[pos] = o;
		}
		else
		{
			super.setAttribute(key, o);
		}
	}


	public Enumeration getAttributeNames()
	{
		// Only the wrapped request's names are listed; the include keys held in the slots are not.
		return (super.getAttributeNames());
	}


	public String getRequestURI()
	{
		return (requestUri);
	}


	public String getQueryString()
	{
		return (queryString);
	}


	public void setPathInfo(String path)
	{
		// Slots 3, 2 and 1 answer path_info, servlet_path and context_path.
		RequestDispatcherImpl.getAttributes(dispatcher)[3] = path;
	}


	public void setServletPath(String path)
	{
		RequestDispatcherImpl.getAttributes(dispatcher)[2] = path;
	}


	public void setContextPath(String path)
	{
		RequestDispatcherImpl.getAttributes(dispatcher)[1] = path;
	}
}
