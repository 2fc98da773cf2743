/*
 * Adapts a parsed HTTP request to the servlet HttpServletRequest interface, and the same object is
 * reused from one request to the next. gzReqInit resets the per-request state, parseRequest feeds
 * a new stream to the shared htmlRequestParser, and most getters then read from its parse result.
 * Cookies, the Authorization header and the character encoding are parsed lazily on first use and
 * cached in fields until the next gzReqInit. Sessions live in a table shared through the server
 * info. Cookie parsing, the jsessionid request parameter and getSession work together to find a
 * live session by id or, when asked, to create a new one under a freshly generated id.
 */
package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.clsLdr.wapClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.xmlCfg;
import com.ElmeRen.HttpSrv.srvDB.ServerUser;
import com.ElmeRen.util.Base64Decoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This is class is passed to a servlet when a GET or a POST
 * request occurs on our server.
 * 
 **/
public final class gzHttpServletRequest implements HttpServletRequest
{
	/**
	 * The parser that extracts all interesting information
	 * from the http request.
	 **/
    private final htmlRequestParser requestParser = new htmlRequestParser();

    /**
     * The result of the parse action.
     **/
    private htmlRequestParser.parseResult parseResult =  requestParser.getParseResult();

    /**
     * The input stream used by the servlet to access client information.
     **/
    private final InputStream inputStream = parseResult.getInputStream();

	/**
	 * A BufferedReader that provides character oriented access to the client request.
	 **/
    private BufferedReader reader = null;

    /**
     * The input streams used by the servlet to access client request.
     **/
    private ServletInputStream servletInputStream = null;

    /**
     * Session table shared by all requests of the server and keyed by session id. getSession adds
     * new sessions to it and gzHttpSession.invalidate removes them.
     */
    private final Hashtable sessions;

    /**
     * Working storage for attributes.
     **/
    private final Hashtable attributes = new Hashtable();

	/**
	 * The session id returned by the client request, if any.
	 **/
    private String sessionId = null;

	/**
	 * Set true so long as the session custom request data has been created.
	 * This session data might or might not be committed to the server.
	 **/
    private boolean sessionCreated = false;

	/**
	 * An int to make unique identifiers.
	 **/
    private static int sessionCounter = 0;

	/**
	 * Source of the unpredictable part of new session identifiers.
	 **/
    private static final SecureRandom sessionRandom = new SecureRandom();

    /**
     * If the response header was committed (send on the network).
     **/
    private boolean responseCommitted = false;
    /**
     * Server-wide settings that supply the session table, scheme, host name and local port; fixed
     * at construction.
     */
    private final jzHttpSrv.ServerInfo serverInfo;
    /**
     * Web-application configuration, taken either from gzReqInit or from setWapClassLoader; it
     * supplies the session timeout and the error-page lookups.
     */
    private xmlCfg xmlConfig;
	/**
	 * The class loader for this server request.
	 **/
    private wapClassLoader classLoaderWrapper = null;
    /**
     * Extra path after the servlet path, set from outside through setPathInfo; null until then.
     */
    private String pathInfo = null;

	/**
	 * The time in seconds a session is active without access.
	 **/
    private int sessionTimeout;

	/**
	 * Set to true if the session id was extracted from the request URL.
	 * Set to false if the session id was extracted from an http cookie.
	 **/
    private boolean sessionIdFromUrl = false;

	/**
	 * The http socket used by the servlet to communicate with the client.
	 **/
	private java.net.Socket socket;

    /**
     * Context used for real-path translation, request dispatchers and new sessions; replaced by
     * gzReqInit, setWapClassLoader or gzSetServletContext.
     */
    private gzServletContext servletContext;
    /**
     * Guards parseCookies so the Cookie header is split only once per request; cleared by
     * gzReqInit.
     */
    private boolean cookiesParsed;
    /**
     * Flag kept for callers through setIsIncludeService and getIsIncludeService; this class only
     * stores it and resets it.
     */
    private boolean includeService = false;
    /**
     * Lock guarding increments of the static sessionCounter, shared by all instances.
     */
    private static final Object sessionIdLock = new Object();
    /**
     * Cache for getCharacterEncoding; setCharacterEncoding can preset it before the parse result
     * is consulted.
     */
    private String characterEncoding = null;

    /**
     * The cookies send from the client.
     **/
    private Cookie[] cookieCache = null;

    /**
     * Working storage for cookies send from the client.
     **/
    private final Vector cookieList = new Vector();

    /**
     * Format used to parse date headers.
     **/
    private static final DateFormat dateFormat =
	                               new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    /**
     * Authorization scheme, taken as the first token of the Authorization header and filled by
     * parseAuthorization.
     */
    private String authType = null;
    private String remoteUser = null;
    /**
     * Cached result of jzHttpSrv.getServerUser for remoteUser, looked up on the first
     * getUserPrincipal or isUserInRole call.
     */
    private ServerUser serverUser;
    /**
     * Password from the Authorization header. It also acts as the guard for parseAuthorization,
     * which runs while this is null and sets it to an empty string when no header exists.
     */
    private String remoteUserPass = null;
    private String servletPath;
    /**
     * Session found or created for this request. getSessionNoPOST fills it from the table and
     * clears it when the session has timed out.
     */
    private gzHttpSession httpSession = null;
    /**
     * Defaults to the empty string, which gzReqInit restores, until setContextPath is called.
     */
    private String contextPath = "";

    // Just get the standard http parser object
	/**
	 * Get the internal http parser.
	 **/
    final htmlRequestParser getPsr()
    {
       return requestParser;
    }

	/**
	 * Prepare the request object for a new request
	 * by parsing a new http request.
	 **/
    final void parseRequest(final InputStream is) throws IOException, ParseException
    {
	   // Start by clearing all previous results
	   requestParser.gzClear();
	   // Now force the parser to work on this new data.
	   requestParser.parseHTTPRequest(is);
    }

    /**
     * True only after getSession created a new session during this request; reset by gzReqInit.
     */
    public final boolean isSesCrtd()
    {
		return sessionCreated; // Are we a session?
    }

	/**
	 * Called by the response to indicate that the response
	 * header was commited to the socket an we should
	 * no longer send new cookies data.
	 **/
	protected final void setRspHdrCommited()
	{
		// From now on getSession(true) returns null instead of creating a session, since a new
		// session id could no longer be sent in the header.
		responseCommitted = true;
	}

	/**
	 * Set the new class loader for this web application.
	 **/
	public final void setWapClassLoader(final WapInfoBag bag)
	{
		 // The config is read from the bag's class loader wrapper, so that wrapper must not be
		 // null. The session timeout for sessions created later is refreshed from it.
		 classLoaderWrapper = bag.getClassloaderWrapper();
		 xmlConfig = classLoaderWrapper.getWapConfig();
		 servletContext = bag.getWebAppContext();
		 sessionTimeout = xmlConfig.getSessionTimeout();
	}

	/**
	 * Get the error page (if defined) for an exception name.
	 * @param exceptionName The exception namd that was thrown by the servlet.
	 * @return The path (if any to the error page).
	 **/
	public final String getErrorPageByException(final String exceptionName)
	{
		return xmlConfig.getErrorPageByException(exceptionName);
	}

	/**
	 * Get the error page (if defined) for an error code.
	 * @param code The errorCode that was detected.
	 * @return The path (if any to the error page).
	 **/
	public final String getErrorPageByCode(final String code)
	{
		return xmlConfig.getErrorPageByCode(code);
	}

	/**
	 * Binds the reused request object to the server's shared session table once; per-request state
	 * is set up later by gzReqInit.
	 */
	gzHttpServletRequest(final jzHttpSrv.ServerInfo si)
	{
		serverInfo = si;
		sessions = serverInfo.getSessions();
	}

	/**
	 * Resets every per-request field so the object can serve the next connection. The session
	 * table and the parser object are kept; the parser's own state is cleared by parseRequest.
	 */
	protected final void gzReqInit(final java.net.Socket socket, final ContextInfoInterface cii)
	{
		// Keep the new socket object.
		this.socket = socket;
		xmlConfig = cii.getWebAppConfig();
		sessionTimeout = xmlConfig.getSessionTimeout();
		attributes.clear();
		authType = null;
		contextPath = "";
		cookieCache = null;
		pathInfo = null;
		reader = null;
		remoteUser = null;
		serverUser = null;
		remoteUserPass = null;
		responseCommitted = false;
		servletContext = cii.getWebAppContext();
		servletPath = null;
		httpSession = null;

		sessionCreated = false;
		servletInputStream = null;
		cookieList.removeAllElements();
		characterEncoding = null;
		includeService = false;
		classLoaderWrapper = null;
		sessionId = null;
		sessionIdFromUrl = false;
		// Clearing this makes the next getCookies or getSession parse the new request's Cookie
		// header.
		cookiesParsed = false;
	}

	final void setIsIncludeService(final boolean b) { includeService = b; }

	final boolean getIsIncludeService() { return includeService; }

	final void gzSetServletContext(final gzServletContext sc) { servletContext = sc; }

	final gzServletContext gzGetServletContext() { return servletContext; }

	protected final htmlRequestParser.parseResult getHttpParseResult()
	{
		return parseResult;
	}

	/**
	 * Replaces the parse result that all header, parameter and stream getters read from.
	 */
	protected final void setHttpParseResult(final htmlRequestParser.parseResult pr)
	{
		parseResult = pr;
	}

	/**
	 * Timeout in seconds handed to sessions that getSession creates later.
	 */
	protected final void setSessionTimeout(final int to)
	{
		sessionTimeout = to;
	}

    /**
     * Presets the session id. getSession then skips the URL parameter lookup and tries this id in
     * the session table first.
     */
    public final void setSessionID(final String id)
    {
		sessionId = id;
    }

	/**
	 * When an unique client was recognized, generate unique
	 * (but persistant) id we can use to store the user state.
	 **/
    private final void generateSessionId()
    {
		// Is there already a sessionId?
		if (sessionId == null)
		{
	   		// The counter is shared by all requests.
	   		synchronized (sessionIdLock)
	   		{
	      		// Builds ids of the form session7_<client address>_<current millis>_<random hex>
	      		// when the counter reaches 7, and keeps an id that already exists. The fixed
	      		// "session" prefix matters because parseCookies only accepts cookie values that
	      		// start with it. The SecureRandom suffix means the id cannot be derived from
	      		// counter, address and time alone.
	      		sessionCounter++;
	   		}
	   		// Compute the sessionId
	   		sessionId = "session" + sessionCounter + "_" +
	                                  socket.getInetAddress().getHostAddress() +
	                                  "_" + System.currentTimeMillis() +
	                                  "_" + Long.toHexString(sessionRandom.nextLong());
		}
    }

	/**
	 * @return The current session Id or null, if non exists.
	 **/
	final String gtcid()
	{
		// Returns the raw field without parsing cookies, so it may still be null before getSession
		// or getCookies has run.
		return sessionId;
    }

	protected final void setPathInfo(final String pi)
	{
		pathInfo = pi;
	}

    /**
     * Get an attribute of this request.
     **/
    public final Object getAttribute(final String name)
    {
		// Request attributes are cleared by gzReqInit, so they last for one request. Hashtable
		// rejects a null key, so a null name throws NullPointerException.
		return attributes.get(name);
    }

	/**
	 * Get an enumeration of attribute names available
	 * with the request.
	 **/
    public final Enumeration getAttributeNames()
    {
		return attributes.keys();
    }

	/**
	 * Remove an attribute name/value pair.
	 **/
    public final void removeAttribute(final String name)
    {
		attributes.remove(name);
    }

	/**
	 * @return The charset encoding of this request or null if non is defined.
	 **/
    public final String getCharacterEncoding()
    {
	   // If we already have an encode object, just return it.
	   if (characterEncoding != null)
	   {
	      // Returns the cached or preset value. Otherwise it asks the parse result once and caches
	      // the answer, which may be null.
	      return characterEncoding;
	   }
	   // Try to find out the encoding we need to use.
	   characterEncoding = getHttpParseResult().getCharEncoding();
	   // Return the encoding or null if non was found.
	   return characterEncoding;
    }

	/**
	 * @return The content length as defined by the http header.
	 **/
	public final int getContentLength()
	{
		return parseResult.getContentLength();
	}

	/**
	 * Get the content type as defined by the http header.
	 **/
	public final String getContentType()
	{
		return parseResult.getContentType();
	}

	/**
	 * @return A servletInput stream to read from the client.
	 **/
    public final ServletInputStream getInputStream()
    throws java.io.IOException
    {
       // Force the http to parse all headers.
       requestParser.parseHeaders();

       // Headers are parsed first so the returned stream is positioned at the body. The same
       // stream object is handed out on every call, and asking for it after getReader throws
       // IllegalStateException.
       if (servletInputStream == null)
       {
	      // The stream and the reader can not both be used.
	      if (reader != null)
	      {
	         throw new IllegalStateException("input stream already allocated");
	      }
	      servletInputStream = parseResult.getInputStream();
	   }
	   return servletInputStream;
    }

	/**
	 * Close the servlet input stream, if one was handed out.
	 **/
    protected final void closeRequest() throws java.io.IOException
    {
       // Only the stream handed out by getInputStream is closed; a reader from getReader is left
       // alone.
       if (servletInputStream != null)
       {
	      servletInputStream.close();
   	   }
    }

	/**
	 * Get a parameter name.
	 * @param name Name of the parameter we are looking for.
	 * @return The value of the parameter name or null, if no parameter with this name exists.
	 **/
	public final String getParameter(final String name)
	{
		return parseResult.getParameter(name);
	}

	/**
	 * @return An Enumeration with all parameter names.
	 **/
	public final Enumeration getParameterNames()
	{
		return parseResult.getParameterNames();
	}

	/**
	 * @param name Name of the parameter we are looking for.
	 * @return All values for this parameter name.
	 **/
	public final String[] getParameterValues(final String name)
	{
		return parseResult.getParameterValues(name);
	}

	/**
	 * @return All parameters as a map.
	 **/
	public final Map getParameterMap()
	{
		// Builds a fresh table on each call. Each name maps to the single String from
		// getParameter, not to the String[] of getParameterValues.
		final Hashtable ht = new Hashtable();
		final Enumeration enm = getParameterNames();
		while (enm.hasMoreElements())
		{
			final String name = (String)enm.nextElement();
			final String value = getParameter(name);
			ht.put(name, value);
		}

		return ht;
	}

	/**
	 * @return The protocol the request was send on, e.g. "HTTP/1.0".
	 **/
	public final String getProtocol()
	{
		return parseResult.getHttpProtocol();
	}

	/**
	 * @return The scheme of this server, e.g. "http".
	 **/
	public final String getScheme()
	{
		// The scheme comes from the server settings, not from the request line.
		return serverInfo.getScheme();
	}

	/**
	 * @return The host name of the server to which the request was send.
	 **/
	public final String getServerName()
	{
		return serverInfo.getHostName();
	}

	/**
	 * @return The port number on which this requestwas received.
	 **/
	public final int getServerPort()
	{
		return serverInfo.getLocalPort();
	}

	/**
	 * Do the http spec things to get a BufferedReader
	 * for our input stream. The reader and the stream can not both be used.
	 **/
	public final BufferedReader getReader() throws java.io.IOException
	{
	    // The reader is created once per request. The charset from getCharacterEncoding is used
	    // when known; otherwise InputStreamReader falls back to the platform default charset.
	    // Calling this after getInputStream throws IllegalStateException.
	    if (reader == null)
	    {
	       if (servletInputStream != null)
	       {
			  throw new IllegalStateException("input stream already allocated");
		   }
		   if (getCharacterEncoding() != null)
		   {
		      // An unknown charset name makes the InputStreamReader constructor throw
		      // UnsupportedEncodingException, an IOException, to the caller.
		      reader = new BufferedReader(
		                  new InputStreamReader(parseResult.getInputStream(),
		                                        characterEncoding));
		   }
		   else
		   {
		      reader = new BufferedReader(new InputStreamReader(
		                                            parseResult.getInputStream()));
		   }
		}
		return reader;
    }

	/**
	 * @return The IP-address of the remote client.
	 **/
	public String getRemoteAddr()
	{
		// Resolved from the socket stored by gzReqInit.
		return socket.getInetAddress().getHostAddress();
	}

	/**
	 * @return The host name of the remote client.
	 **/
	public String getRemoteHost()
	{
	   // getHostName may do a reverse DNS lookup, so this call can block.
	   return socket.getInetAddress().getHostName();
	}

    /**
     * Set an attribute of this request.
     **/
    public final void setAttribute(final String name, final Object o)
    {
		// Hashtable rejects null keys and null values, so either one throws NullPointerException.
		attributes.put(name, o);
    }

	/**
	 * Translate a virtual path to a real path.
	 **/
	public String getRealPath(final String path)
	{
		return servletContext.getRealPath(path);
	}

	/**
	 * @return All cookies sent from the client or null, if there are none.
	 **/
	public final Cookie[] getCookies()
	{
		// Make sure we parsed all the cookies.
		parseCookies();
		// Repeated calls return the same array, which is built from cookieList the first time.
		if (cookieCache != null)
		{
		   return cookieCache;
		}
		// cookieList is emptied by gzReqInit, so an empty list means the request had no usable
		// cookies, and null is returned.
		if (cookieList != null && cookieList.size() != 0)
		{
		   final int size = cookieList.size();
		   final Cookie[] cookies = new Cookie[size];
		   final Enumeration enm = cookieList.elements();
		   if (enm != null)
		   {
		      for (int i = 0; enm.hasMoreElements() && i <= size; i++)
		      {
		         cookies[i] = (Cookie)enm.nextElement();
		      }
		   }
		   cookieCache = cookies;
		   return cookies;
		}
		return null;
	}

	/**
	 * Build the cookie list from the cookies sent by the client.
	 **/
	private final void parseCookies()
	{
		// Make sure we only parse the cookies once.
		if (cookiesParsed == false)
		{
			// Set before parsing so that a failure part way through is not retried. The catch
			// below logs it and keeps the cookies added so far.
			cookiesParsed = true;
			try
			{
			  // The header is split on the two internal characters below. Example, writing | for
			  // the separator and = for the equals mark: "A=1|$Path=/x" first yields nv "A=1",
			  // giving a cookie A with value 1, then "$Path=/x", which sets path /x on that
			  // cookie.
			  final String cookieHeader = parseResult.getCookieHeader();
			  if (cookieHeader != null)
			  {
			     String tail = cookieHeader;
			     // Set by a $Version item and applied only when greater than zero, to every normal
			     // cookie that follows it; -1 means no $Version item was seen.
			     int version = -1; // The version of the cookie we have to set.

				 // Two characters (0xFFFF and 0xFFFE) we use internally to encode
				 // the cookie separator and the "=".
				 final char dl = (char)0xFFFF;
				 final char eq = (char)0xFFFE;
				 boolean done = false;
				 // Most recent normal cookie, the target of any later $Path or $Domain item; those
				 // items are ignored until a cookie exists.
				 Cookie cookie = null;
				 while (done == false)
				 {
				    // Locate the end of the cookie
				    int sep = tail.indexOf(dl);
					final int tailLen = tail.length();
				    // With no separator left, the rest of the tail is the last item and the loop
				    // ends after it.
				    if (sep < 0)
				    {
				       sep = tailLen;
				       done = true;
				    }
				    final String nv = tail.substring(0, sep);
				    // A separator at the very end leaves nothing after it, so the loop also ends
				    // here instead of producing an empty item.
				    if (sep >= tailLen - 1)
				    {
				       done = true;
				    }
				    else
				    {
						// Cut the last processed cookie out of the header.
				        tail = tail.substring(sep + 1, tail.length());
				    }

				    // We got next "name=value" item in the list.
					// Extract it to a cookie object.
				    String cand = "";
				    // Locate the name/value seperator and
				    // seperate name and value.
				    final int nbEQ = nv.indexOf(eq);
				    // An empty item gives an empty name, and charAt(0) below then throws; the
				    // outer catch ends parsing.
				    String name = nv;
				    // Only an equals mark after at least one character splits the item. With none,
				    // or with one at index 0, the whole item is the name and the value stays
				    // empty.
				    if (nbEQ > 0)
				    {
				       name = nv.substring(0, nbEQ);
				       // sep equals nv.length() here, so the value runs to the end of the item.
				       cand = nv.substring(nbEQ + 1, sep);
				    }
				    final String argValue = cand;
				    // Now we need to process the cookie. Normal cookie names
				    // are normal strings. The only cookie names that differ
					// start with a '$'.
				    if (name.charAt(0) == '$')
				    {
						// This is a special attribute starting with a '$'.
						// At the moment, they specify the path, domain and version
						// to use for the previous cookie.
				       if (name.equalsIgnoreCase("$Version") == true)
				       {
						   // First check, if we have an "old style" version
						   // number and set the version of the current cookie
						   // to adapt to this new one.
				          try { version = Integer.parseInt(argValue); }
				          catch (Exception e) { /* Uups!!!*/ }
				       }
				       else
					   if (name.equalsIgnoreCase("$Path") == true)
				       {
						   // If this item is set to something bigger
						   // than zero length, we update the previous
						   // cookie to use this value as path.
				          if (argValue.length() > 0)
				          {
				             if (cookie != null)
				             {
						        cookie.setPath(argValue);
				             }
				          }
				       }
				       else
				       if (name.equalsIgnoreCase("$Domain") == true)
					   {
						   // If this item is set to something bigger
						   // than zero length, we update the previous
						   // cookie to use this value as domain.
				          if (argValue.length() > 0)
				          {
				             if (cookie != null)
				             {
				                cookie.setDomain(argValue);
				             }
				          }
                        }
                        // Ignore unknown specail items.
                    }
                    else
                    {
						// This is a normal item. One off the first things we do,
						// is to check is the contains the Session related id value.
						// Check if we have a session here.
				       gzHttpSession hsObject;
				       // A session id already taken from the URL wins. Otherwise sessionId is set
				       // only by a JSESSIONID cookie whose value starts with "session" and names a
				       // session in the shared table. The cookie itself is recorded either way.
				       if (isRequestedSessionIdFromURL() == false)
				       {
				          // No session id specified, so check on the cookie...
				          if (name.equals(gzHttpSession.mCOOKIEHTTPSESSIONIDTAG) == true)
				          {
					         // We found a jsession cookie item, so compute the
					         // session from this item...
					         if (argValue.startsWith("session") == true)
					         {
								// Find the corresponding session structure.
					            hsObject = (gzHttpSession)sessions.get(argValue);
					            if (hsObject != null)
					            {
					               // Marks the session as rejoined by the client, so its isNew
					               // becomes false.
					               hsObject.setSessionOld();
								   // Keep the session id.
								   sessionId = argValue;
					            }
					         }
				          }
				       }

						// Now just work in the cookie item you just received.
						cookie = new Cookie(name, argValue);

				       if (cookie != null)
				       {
						    // If we have a version, just set it.
						    if (version > 0)
						    {
						       cookie.setVersion(version);
						    }
				          cookieList.addElement(cookie);
				       }
                    }
				}
			}
			} catch (final Exception e)
			{
				// Any runtime failure, including an empty cookie name, ends parsing and is logged
				// instead of being passed to the servlet.
				jzHttpSrv.errorLog("exception in parse Cookie", e);
		    }
		}
	}

    /**
     * Get the value of a header, interperted as a Unix time integer.
     **/
    public final long getDateHeader(final String name)
    {
		// Returns -1 when the header is absent. Otherwise it parses the value with the shared
		// pattern (Day, dd Mon yyyy hh:mm:ss zone) into epoch milliseconds.
		final String header = getHeader(name);
		if (header == null)
		{
		   // We couldn't find the header name.
		   return -1;
		}
		// Now convert the string to a date object and
		// don't forget to convert it to a Unix time in milliseconds.
		try
		{
			synchronized (dateFormat)
			{
				return dateFormat.parse(header).getTime();
			}
		}
		catch (final ParseException e)
		{
		   // A value that does not match the pattern is reported as IllegalArgumentException, as
		   // the servlet interface expects.
		   throw new IllegalArgumentException(e.getMessage());
		}
    }

	/**
	 * Get the String value of a header.
	 **/
	public final String getHeader(final String name)
	{
		return parseResult.getHeader(name);
	}

	/**
	 * Get all String values of a header.
	 **/
	public final Enumeration getHeaders(final String name)
	{
		return parseResult.getHeaders(name);
	}

	public final Enumeration getHeaderNames()
	{
		return parseResult.getHeaderNames();
	}

    /**
     * Get the integer value of a header.
     **/
    public final int getIntHeader(final String name)
    {
		// -1 signals a missing header; a present but non-numeric value lets NumberFormatException
		// propagate.
		final String header = getHeader(name);
		if (header == null)
		{
		   // We couldn't find the header name.
		   return -1;
		}
		// Now convert the string to an int.
		return Integer.parseInt(header);
    }

	/**
	 * Get the Http method defined in the Http request header.
	 **/
	public final String getMethod()
	{
		return parseResult.getMethod();
	}

	/**
	 * Get any extra path information defined
	 * in the http header that is known by the gzHttpSrv but
	 * not used to compute the servlet to call, e.g. "/info"
	 * for the structure "servlet/blubber/info".
	 **/
	public final String getPathInfo()
	{
		return pathInfo;
	}

	/**
	 * Get any extra path information defined
	 * in the http header that is known by the gzHttpSrv but
	 * not used to compute the servlet to call, e.g. "/info"
	 * for the structure "servlet/blubber/info", but translated
	 * to a real path.
	 **/
	public final String getPathTranslated()
	{
		return servletContext.getRealPath(pathInfo);
	}

	/**
	 * Get the query string of the http request.
	 **/
	public final String getQueryString()
	{
		return parseResult.getQueryString();
	}

	/**
	 * The first call triggers parseAuthorization; the result is null when there is no
	 * Authorization header or it has no tokens.
	 */
	public String getAuthType()
	{
		parseAuthorization();
		return authType;
	}

	/**
	 * Try to get the name of the user with which
	 * the client made the request to our server.
	 * This is null, if no credential are required.
	 **/
	public String getRemoteUser()
	{
		parseAuthorization();
		return remoteUser;
	}

	/**
	 * Not part of HttpServletRequest; it exposes the decoded password.
	 */
	public String getRemoteUserPass()
	{
		parseAuthorization();
		return remoteUserPass;
	}

	/**
	 * Extract the authorization type, user name and password
	 * from the Authorization header.
	 **/
	private final void parseAuthorization()
	{
		// Parsing runs while remoteUserPass is null. Example: "Basic <base64 of user:pw>" gives
		// authType Basic, remoteUser user and remoteUserPass pw. A missing header stores an empty
		// password so later calls skip the work. If the header has no credentials token, or the
		// decoded text has no second ':'-separated part, remoteUserPass stays null and the header
		// is parsed again on the next call.
		if (remoteUserPass == null)
		{
		   final String authHeader = getHeader("Authorization");
		   if (authHeader == null)
		   {
	   		   // No authorization was used.
	   		   remoteUserPass = ""; // Just an emtpy value.
			   return;
		   }

		   final StringTokenizer st = new StringTokenizer(authHeader);

		   try
		   {
		      if (st.hasMoreElements() == true)
		      {
		         authType = (String)st.nextElement();
		      }
	
		      String encoded = null;
		      if (st.hasMoreElements() == true)
		      {
		         encoded = (String)st.nextElement();
		      }

		      if (encoded == null)
		      {
			     return;
		      }

		      final String dec = Base64Decoder.dec(encoded);
	          // Only the second colon-separated token becomes the password, so any text after a
	          // further ':' is not included.
	          final StringTokenizer st2 = new StringTokenizer(dec, ":");
	          if (st2.hasMoreElements())
	          {
	             remoteUser = (String)st2.nextElement();
	          }
   		      if (st2.hasMoreElements() == false)
   		      {
		         return;
   		      }
	          remoteUserPass = (String)st2.nextElement();
		   }
		   
		   catch (final Exception ie)
		   {
		      // Failures, for example from decoding, are printed to standard output, and the
		      // fields keep whatever was set before the failure.
		      System.out.print("exception geting auth line " + ie);
		   }
		}
	}

	/**
	 * Goes through getSession(false), so an id is reported only for a live session. The lookup
	 * also refreshes that session's access time, or invalidates it if it has expired.
	 */
	public String getRequestedSessionId()
	{
		// First get the session object.
		final HttpSession ses = getSession(false);
		if (ses == null)
		{
		   return null;
		}
		return ses.getId();
	}

	public final String getRequestURI()
	{
		return parseResult.getRequestedFile();
	}

	public final StringBuffer getRequestURL()
	{
	    final StringBuffer url = new StringBuffer(64);
	    url.append(getScheme() + "://");

	    url.append(socket.getLocalAddress().getHostAddress() + ":" +
	               socket.getLocalPort());
	    url.append(getRequestURI());

	   return url;
	}

	public final String getServletPath()
	{
		return servletPath;
	}

	protected final void setServletPath(final String sp)
	{
		servletPath = sp;
	}

    /**
     * Return the current valid HttpSession.
     * If create is set to true, the session is
     * automatic created, if it is not already created.
     **/
    public final HttpSession getSession(final boolean create)
    {
		// First make sure we parsed all the cookies.
		parseCookies();

	   // So did we already get a session id?
		if (sessionId == null)
		{
		   // No sessionId allocated from the cookies.
		   // So search the request propertie for the HttpSessionID.
		   sessionId = parseResult.getParameter(gzHttpSession.mHTTPSESSIONIDTAG);
		   // Try to get the session Id value from the parse result.
		   if (sessionId != null)
		   {
		      // Cookies were parsed first, so a matching JSESSIONID cookie takes precedence. Only
		      // when that left sessionId null is the jsessionid request parameter tried, and its
		      // presence marks the id as coming from the URL.
		      sessionIdFromUrl = true;
		   }
		   else
		   {
		      sessionIdFromUrl = false;
		   }
	   }

	   // Try to obtain the session object.
	   getSessionNoPOST();

	   // Check if we now have a session.
	   if (httpSession != null)
	   {
			// Ok, we got a session...
	      return httpSession;
	   }
	   else
	   {
	      // Without create, a missing or expired session yields null and no new id is assigned.
	      if (create == false)
	      {
			 // No session, but create was set to false.
	         return null;
	      }
	      // So now create a session...

	      // Was the response header already send?
	      // If so, we are no longer able to send headers with the cookie
	      // information. (Everything is to late then.)
	      if (responseCommitted == true)
	      {
			  // No longer able to send headers with the cookie informatio.
	         return null;
	      }

	      // No valid session is known under the requested id, so
		  // create a new unique session id for the new session.
	      sessionId = null;
	      // Once the response header is committed, null is returned above because the new id could
	      // no longer be sent. The requested id is cleared so generateSessionId builds a new one
	      // instead of reusing an id that has no live session.
	      generateSessionId();

	      // So now create the new session.
	      httpSession =  new gzHttpSession(sessionId, sessions, servletContext,
	       sessionTimeout);
	      // Add it to the session container named sessions. This is a part of
	      // the http server context.
	      sessions.put(sessionId, httpSession);
	      // Set the flag that we successfully created a new HttpSession structure.
	      sessionCreated = true;
	      // The new session is stored in the shared table before returning, so later requests that
	      // present its id find it; sessionCreated lets isSesCrtd report the creation.
	      return httpSession;
	   }
    }

   /**
    * Get the session object by the httpSessionId
    * proerty as string at a request with GET method.
    **/
   final gzHttpSession getSessionNoPOST()
   {
      // First make sure we parsed all the cookies.
      parseCookies();

      // So did we already get a session id?
      // Will give us a null value if not.
      if (sessionId != null &&
         httpSession == null)
      {
	     // We have a session Id, but no session object found.
	     // So search the session container object sessions
	     // for a suitable entry.
	     httpSession = (gzHttpSession)sessions.get(sessionId);
	  }
	  // A session whose idle time exceeds its limit is invalidated, which removes it from the
	  // shared table, and the cached field is cleared so the caller gets null. A live session has
	  // its access time refreshed on every call.
	  if (httpSession != null)
	  {
	     // Got it
	     if (httpSession.isTimeOut() == false)
		 {
		    // Session exists and is valid.
		    // So now inform the session that it was accessed once again.
		    httpSession.setLastAccessTime();
		    return httpSession;
	     }
	     else
	     {
	        // Session exists but is not valid and may be removed.
	        httpSession.invalidate();
	        httpSession = null;
	     }
	  }
	  return null;
   }

	/**
	 * Get the current session object.
	 **/
	public final HttpSession getSession()
    {
		return getSession(true);
    }

	/**
	 * @return True, if the session Id in the reqeust is also a valid session Id.
	 **/
	public final boolean isRequestedSessionIdValid()
	{
		// First check if we have a sessionId.
		if (sessionId == null)
		{
		   // No sessionId found
		   return false;
		}
		// Just check... if a session is assigned to this session id.
		if (sessions.get(sessionId) == null)
		{
		   // No session object assigned to this sessionId
		   return false;
		}
		// Ok, there is a session object assigned to this sessionId.
		return true;
	}

	/**
	 * @return True, if the session id is assigned to the request
	 *         extracted from a cookie value. False, if set from the request URL.
	 **/
	public final boolean isRequestedSessionIdFromCookie()
	{
		// A URL-supplied id answers false at once; otherwise the answer is whether cookie parsing
		// left a session id set.
		if (sessionIdFromUrl == true)
		{
		    return false;
		}
		// Make sure we parsed all the cookies.
		parseCookies();
		if (sessionId != null)
		{
		   return true;
		}
		return false;
	}

	/**
	 * @return True, if the session id is assigned to the request URL.
	 **/
	public final boolean isRequestedSessionIdFromURL()
	{
		// Here we already retrieved a session id from the URL.
		return sessionIdFromUrl;
	}

	/**
	 * The older spelling of isRequestedSessionIdFromURL.
	 */
	public final boolean isRequestedSessionIdFromUrl()
	{
		return sessionIdFromUrl;
	}

	/**
	 * Uses only the first comma-separated entry of Accept-Language, split on '-'. For example,
	 * "en-US,fr-FR" gives language en and country US. Returns null when the header is absent.
	 */
	public final Locale getLocale()
    {
		// Extract the locale from the accept standard header.
		// First extract the header.
		final String hl = getHttpParseResult().getHeader("Accept-Language");
		if (hl == null)
		{
		   // No langugage set.
		   return null;
		}
		// We got one now extract it to a locale object.
		String cand = hl.trim();
		// Use the tokenizer to search for the first locale.
		final StringTokenizer st0 = new StringTokenizer(cand, ",");
		String localeCand = null;
		String lc = "";
		String ic = "";
		if (st0.hasMoreElements())
		{
		   localeCand = (String)st0.nextElement();
		}
		else // Should not happen...
		{
		   // StringTokenizer yields no tokens for a value made only of commas, and in that case
		   // the trimmed header itself is split.
		   localeCand = cand;
		}
		final StringTokenizer st1 = new StringTokenizer(localeCand, "-");
		if (st1.hasMoreElements())
		{
		   lc = (String)st1.nextElement();
		}
		if (st1.hasMoreElements())
		{
		   ic = (String)st1.nextElement();
		}
		return new Locale(lc, ic);
	}

	/**
	 * Each comma-separated entry of every Accept-Language header becomes one Locale, in header
	 * order; "en-US,fr-FR" gives en_US then fr_FR. Returns null when the parse result has no such
	 * headers.
	 */
	public final Enumeration getLocales()
    {
		// Extract the locale from the accept standard header.
		// First extract the possible array of headers.
		final Enumeration htmlHeader = getHttpParseResult().getHeaders("Accept-Language");
		if (htmlHeader == null)
		{
		   // No langugage set.
		   return htmlHeader;
		}
		// We got some now extract it to a locale object vector.
		final Vector locales = new Vector();
		while (htmlHeader.hasMoreElements())
		{
		   String cand = (String)htmlHeader.nextElement();
		   // Use the tokenizer to search for the first locale.
		   final StringTokenizer st0 = new StringTokenizer(cand, ",");
		   String lc = "", ic = "", localeCand = null;
		   while (st0.hasMoreElements())
		   {
		      localeCand = (String)st0.nextElement();
		      lc = "";
		      ic = "";
		      final StringTokenizer st1 = new StringTokenizer(localeCand, "-");
		      if (st1.hasMoreElements())
		      {
		         lc = (String)st1.nextElement();
		      }
		      if (st1.hasMoreElements())
		      {
		         ic = (String)st1.nextElement();
		      }
		      locales.addElement(new Locale(lc, ic));
		   }
		}
		return locales.elements();
	}

    public final RequestDispatcher getRequestDispatcher(final String ref)
	{
		// A relative ref is resolved against the context root, so "page.jsp" becomes /page.jsp.
		// Refs starting with '/' are passed on unchanged.
		if (ref.startsWith("/") == false)
		{
			return servletContext.getRequestDispatcher("/" + ref);
		}
		// Call the servletContext to create a request dispatcher.
		return servletContext.getRequestDispatcher(ref);
    }

	/**
	 * @return True, if the request was send securly.
	 **/
	public final boolean isSecure()
	{
		// The request counts as secure only when the server scheme is exactly "https", compared
		// case-sensitively.
		return serverInfo.getScheme().equals("https");
	}

	public final String getContextPath()
    {
		return contextPath;
    }

	public final void setContextPath(final String cp)
	{
		contextPath = cp;
	}

	public final Principal getUserPrincipal()
	{
	    // Needs a user name from the Authorization header. The ServerUser is looked up once and
	    // cached until gzReqInit, and the principal is built with the password from the header.
	    if (getRemoteUser() == null)
	    {
	       return null;
	    }
	    if (serverUser == null)
	    {
	       serverUser = jzHttpSrv.getServerUser(getRemoteUser());
	    }
	    if (serverUser != null)
	    {
	       // Get the principale for this user and authentification data.
	       return serverUser.getUserPrincipal(remoteUserPass);
	    }

	    return null;
	}

	public final boolean isUserInRole(final String role)
	{
	    if (getRemoteUser() == null)
	    {
	       return false;
	    }
	    // Shares the cached ServerUser with getUserPrincipal. Without a user name, or with a name
	    // the server does not know, every role check is false.
	    if (serverUser == null)
	    {
	       serverUser = jzHttpSrv.getServerUser(getRemoteUser());
		}
		if (serverUser != null)
		{
		   return serverUser.isUserInRole(role);
		}

		return false;
    }

    public final void setCharacterEncoding(final String enc)
    throws UnsupportedEncodingException
    {
	   // A charset this Java doesn't support is rejected. Because the reader is built once, the
	   // value only affects getReader calls made after this one.
	   if (!java.nio.charset.Charset.isSupported(enc))
	   {
	      throw new UnsupportedEncodingException("Encoding " + enc + " not supported");
	   }
	   characterEncoding = enc;
    }
}
