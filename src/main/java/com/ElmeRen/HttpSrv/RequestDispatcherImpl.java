/*
 * Runs another path inside the current request. forward and include each build a GET
 * HttpRequestParser for the path from the original request's parsed data, prefix the context path
 * to its URI, install the new data on the container's current request and call container.service.
 * forward leaves the new data in place. doInclude saves the parsed data, path info, servlet path
 * and request state, and restores them in a finally block. The attributes array is shared with
 * IncludeRequestWrapper and is cleared at the start of each include through this dispatcher.
 */
package com.ElmeRen.HttpSrv;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Forwards to or includes a path by re-running the container on a new
 * GET request built from the original one.
 */
final class RequestDispatcherImpl implements RequestDispatcher
{
	private final String path;
	private final RequestProcessor container;
	private final String contextPath;

	/**
	 * Five include values, indexed as attributeIndex returns them; REQUEST_URI_INDEX and
	 * QUERY_STRING_INDEX name slots 0 and 4.
	 */
	private final Object attributes[] = new Object[5];

	static final int REQUEST_URI_INDEX = 0;
	static final int QUERY_STRING_INDEX = 4;

	public RequestDispatcherImpl(RequestProcessor container, String path,
		String contextPath)
	{
		this.path = path;
		this.container = container;
		this.contextPath = contextPath;
	}


	public void include(ServletRequest request, ServletResponse response)
		throws ServletException, IOException
	{
		doInclude(request, response);
	}


	public void forward(ServletRequest request, ServletResponse response)
		throws ServletException, IOException
	{
		// The empty branch lets forwarding go ahead; it throws only when the response is committed
		// and jzHttpSrv.checkIllegalStates is on.
		if (!container.getResponse().isCommitted() ||
			jzHttpSrv.checkIllegalStates == false)
		{
		}
		else
		{
			throw new IllegalStateException(
				"can't forward, response already commited");
		}
		// reset the buffer
		response.resetBuffer();

		HttpRequestImpl origRequest = container.getRequest();
		RequestData origRequestData = origRequest.getParsed();

		HttpRequestParser r = new HttpRequestParser("GET", path,
			"HTTP/1.0",
			origRequestData);

		RequestData newRequestData = r.getRequestData();
		// Read before setParsed below, so these record the request as it was before forwarding.
		String savedPathInfo = origRequest.getPathInfo();
		String savedServletPath = origRequest.getServletPath();
		String query = origRequest.getQueryString();

		// request_uri is always set; path info, servlet path and query string only when non-null.
		request.setAttribute("javax.servlet.forward.request_uri",
			origRequest.getRequestURI());

		if (savedPathInfo != null)
		{
			request.setAttribute("javax.servlet.forward.path_info",
								 savedPathInfo);
		}

		if (savedServletPath != null)
		{
			request.setAttribute("javax.servlet.forward.servlet_path",
								 savedServletPath);
		}
		if (query != null)
		{
			request.setAttribute("javax.servlet.forward.query_string", query);
		}

		// prefix the context path
		if (contextPath != "")
		{
			// Example: context path "/shop" and a parsed URI "/cart.jsp" give "/shop/cart.jsp".
			newRequestData.setRequestUri(contextPath +
										 newRequestData.getRequestUri());
		}
		origRequest.setParsed(newRequestData);
		// Forwarding is not undone, so the depth is zeroed and the request is flagged as forwarded
		// for the target.
		origRequest.includeDepth = 0;
		origRequest.forwarded = true;
		container.service(r, request, response);
	}


	int attributeIndex(String key)
	{
		if (key == null)
		{
			return -1;
		}
		else if (key.equals("javax.servlet.include.request_uri"))
		{
			return 0;
		}
		else if (key.equals("javax.servlet.include.context_path"))
		{
			return 1;
		}
		else if (key.equals("javax.servlet.include.servlet_path"))
		{
			return 2;
		}
		else if (key.equals("javax.servlet.include.path_info"))
		{
			return 3;
		}
		else if (key.equals("javax.servlet.include.query_string"))
		{
			return 4;
		}
		else
		{
			return -1;
		}
	}


	private final void doInclude(ServletRequest request,
		ServletResponse response)
		throws ServletException, IOException
	{
		HttpRequestImpl origRequest = container.getRequest();
		RequestData origRequestData = origRequest.getParsed();
		HttpRequestParser r = new HttpRequestParser("GET", path,
			"HTTP/1.0",
			origRequestData);
		// Captured before any change so the finally block can restore the including request.
		ServerContext savedState = origRequest.getRequestState();
		RequestData newRequestData = r.getRequestData();

		String savedPathInfo = origRequest.getPathInfo();
		String savedServletPath = origRequest.getServletPath();

		// if no new prefix to add, leave it as before
		if (contextPath != "")
		{
			newRequestData.setRequestUri(contextPath +
										 newRequestData.getRequestUri());
		}
		try
		{
			HttpServletRequest r1 = (HttpServletRequest) request;

			// Taken before setParsed so the wrapper can answer with the including request's URI
			// and query.
			String oldRequestUri = r1.getRequestURI();
			String oldQueryString = r1.getQueryString();

			// Must come before the wrapper is built, because its constructor reads this request's
			// URI and query into slots 0 and 4.
			origRequest.setParsed(newRequestData);
			origRequest.includeDepth++;
			// clear attributes for the new included request
			for (int i = 0; i < attributes.length; i++)
			{
				// Clears values left by an earlier include through this dispatcher before the
				// wrapper fills slots 0 and 4.
				attributes[i] = null;
			}

			IncludeRequestWrapper wrapper =
				new IncludeRequestWrapper(this, r1, origRequest,
										  oldRequestUri, oldQueryString);
			// Registers the wrapper, whose path setters write slots 1 to 3, as the request's
			// include handler.
			origRequest.setIncludeHandler(wrapper);
			container.service(r, wrapper, response);
		}
		finally
		{
			// Runs even when the included resource throws, so the including page resumes with its
			// own data, paths and state.
			origRequest.includeDepth--;
			origRequest.setParsed(origRequestData); // restore the original request data
			origRequest.setPathInfo(savedPathInfo);
			origRequest.setServletPath(savedServletPath);
			origRequest.setRequestState(savedState);
		}
	}


	/**
	 * Returns the live array, so writes through it change what this dispatcher and its wrappers
	 * see.
	 */
	static Object[] getAttributes(RequestDispatcherImpl f)
	{
		return f.attributes;
	}
}
