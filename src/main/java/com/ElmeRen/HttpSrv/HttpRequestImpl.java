/*
 * Holds one client request for the servlet API: a reused parser reads the request line and headers
 * into a RequestData, and the parameter, header and body getters read from it, while connection
 * details come from the RequestInfo2 set by recycle. Cookies are parsed lazily on first need, and
 * a JSESSIONID cookie, or failing that a jsessionid parameter, selects a session from the shared
 * session table; getSession creates one with a random id when asked. getRemoteUser and getAuthType
 * check the Authorization header, Basic-style or digest, and store the resulting user in the
 * session. recycle must run before each new connection, and bindState before session or registry
 * lookups.
 */
package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.clsLdr.WebAppConfig;
import com.ElmeRen.HttpSrv.srvDB.ServerUser;
import com.ElmeRen.HttpSrv.util.MapEntry;
import com.ElmeRen.util.Base64Decoder;
import com.ElmeRen.util.ByteEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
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
 *  Represents the servlet request.  This is passed to the servlet
 *  service method containing the client request information and
 *  parameters.
 */
public final class HttpRequestImpl implements HttpServletRequest
{
    /**
     * Owns the parsed request data and the raw body stream; the two fields below are taken from it
     * when the request is built.
     */
    private final HttpRequestParser input = new HttpRequestParser();

    /**
     * The response paired with this request; it also keeps the cookies to send
     */
    private final ServletResponseImpl response;
    /**
     * Restored to the parser's data by recycle, since setParsed can swap it for another
     * RequestData.
     */
    private RequestData parsed = input.getRequestData();
    /**
     * Shared by getInputStream and getReader; only one of the two may be handed out per request,
     * and the second call throws IllegalStateException.
     */
    private final ServletInputStream rawStream = input.getInputBuffer();

    /**
     * Receives path and context setters while includeDepth is above zero, so an included dispatch
     * leaves this request's own paths unchanged.
     */
    private IncludeHandler includeHandler;
    /**
     * Reader created from raw stream
     */
    private BufferedReader reader = null;
    /**
     * Filtered Stream.
     */
    private ServletInputStream stream = null;
    /**
     * Request attributes; null values are never stored, because setAttribute removes the name
     * instead.
     */
    private final Hashtable attributes = new Hashtable();
    /**
     * Id of the session tied to this request: set from a live JSESSIONID cookie, a jsessionid
     * parameter, setRequestedSessionId or a newly created id.
     */
    private String requestedSessionId = null;
    private boolean sessionCreated = false;
    /**
     * Shared by all requests and bumped under sessionLock, so each created session id carries a
     * distinct sequence number.
     */
    private static int sessionCounter = 0;
    private boolean sessionDisabled = false;
    private WebAppConfig registry;
    private ServerContext requestState = null;
    private String pathInfo = null;
    /**
     * Timeout given to new sessions, copied from the registry by bindState or setRequestState.
     */
    private int maxInactiveInterval;

    /**
     * True when the session id came from the jsessionid request parameter rather than a cookie.
     */
    private boolean sessionFromUrl = false;
    private RequestInfo2 connection;
    private ServletContextImpl webApp;
    /**
     * Makes parseCookies read the Cookie header only once per request; recycle clears it.
     */
    private boolean cookiesParsed;
    private boolean handled = false;
    /**
     * Nesting depth of include dispatches; while positive, path setters go to includeHandler and
     * the include-count attribute reports this value.
     */
    int includeDepth = 0;
    boolean forwarded = false;
    private static final Object sessionLock = new Object();
    /**
     * Supplies the 20 random bytes in each session id.
     */
    private static final SecureRandom sessionRandom = new SecureRandom();
    /**
     * Boxed copy of includeDepth, replaced only when the depth has changed since the last lookup.
     */
    private Integer includeCount = null;
    private String charEncoding = null;
    /**
     * Built once from cookieList by getCookies and reset by recycle.
     */
    private Cookie[] cookieArray = null;
    /**
     * Set once a JSESSIONID cookie has been looked up, so later cookies or createCookie calls with
     * that name do not rebind the session.
     */
    boolean sessionIdResolved = false;

    /**
     * Cookies from the request header plus any added through createCookie.
     */
    private final Vector cookieList = new Vector();

    /**
     * authentication handler.
     */
    private RequestHook authHandler;



    /**
     * SimpleDateFormat is not thread-safe, so getDateHeader parses under a lock on this shared
     * instance.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);


    private String authType = null;

    /** 
     * remote user name
     */
    private String remoteUser = null;

    /**
     * authenticated user
     */
    private ServerUser userPrincipal;

    private String servletPath;

    /**
     * Key into the registry's servlet mappings; getMappedPath turns it into a servlet name when a
     * mapping exists.
     */
    private String mappedPath = null;

    private HttpSessionImpl session = null;

    /**
     * Empty string, not null, for the root context; recycle restores this value.
     */
    private String contextPath = "";

    public final HttpRequestParser getInput()
    {
        return input;
    }

    public void setIncludeHandler(IncludeHandler handler)
    {
        includeHandler = handler;
    }

    /**
     * Resets the parser and reads a request from the stream.
     */
    final void readRequestLine(InputStream in) throws IOException, ParseException
    {
        // Clears the previous request's state first, because the parser is reused across
        // connections.
        input.reset();
        input.readRequestLine(in);
    }

    /**
     *  Returns true if this connection created a session
     *  @return true if this connection created a session
     */
    public final boolean isSessionCreated()
    {
        return sessionCreated;
    }

    /**
     * Prevents session creation for this request.
     */
    protected final void disableSessionCreation()
    {
        sessionDisabled = true;
    }

    /** 
     * Binds this request to a server context.
     */
    public final void bindState(ServerContext state)
    {
        requestState = state;
        // registry must be set before getMappedPath or the context lookups run; the session
        // timeout is copied here so sessions created later inherit it.
        registry = requestState.getClassLoader();
        maxInactiveInterval = registry.getSessionTimeout();
        webApp = requestState.getWebApp();
    }

    /**
     * Same steps as bindState, for subclasses and package callers.
     */
    protected final void setRequestState(ServerContext state)
    {
        requestState = state;
        registry = requestState.getClassLoader();
        maxInactiveInterval = registry.getSessionTimeout();
        webApp = requestState.getWebApp();
    }

    public final ServerContext getRequestState()
    {
        return requestState;
    }

    public final String getContextParameter(String name)
    {
        // Returns the registry's exception page for the given name.
        return registry.getExceptionPage(name);
    }

    public final String getContextSetting(String name)
    {
        // Returns the registry's error-code page for the given name.
        return registry.getErrorCodePage(name);
    }

    public void setHandled(boolean flag)
    {
        handled = flag;
    }

    public boolean isHandled()
    {
        return handled;
    }




    /**
     *  Constructor
     */
    HttpRequestImpl()
    {
        // Each request owns one response for its whole life, created with this request so the two
        // stay paired.
        response = new ServletResponseImpl(this);
    }

    final ServletResponseImpl getResponse()
    {
        return response;
    }

    /**
     *  recycle a request for another connection
     *  @param source source connection
     */
    final void recycle(RequestInfo2 source)
    {
        // Every per-request field is reset here; a field added to this class needs resetting too,
        // or its value carries into the next connection's request.
        connection = source;
        parsed = input.getRequestData();
        contextPath = "";
        attributes.clear();
        authType = null;
        cookieArray = null;
        reader = null;
        remoteUser = null;
        userPrincipal = null;
        pathInfo = null;
        stream = null;
        servletPath = null;
        session = null;
        sessionDisabled = false;
        sessionCreated = false;
        handled = false;
        charEncoding = null;
        cookieList.removeAllElements();
        requestedSessionId = null;
        cookiesParsed = false;
        sessionIdResolved = false;
        includeDepth = 0;
        forwarded = false;
        sessionFromUrl = false;
        mappedPath = null;
    }

    final void setWebApp(ServletContextImpl app)
    {
        webApp = app;
    }

    final ServletContextImpl getWebApp()
    {
        return webApp;
    }

    public final RequestData getParsed()
    {
	
        return parsed;
    }

    protected final void setParsed(RequestData toset)
    {
	parsed = toset;
    }

    protected final int getMaxInactiveInterval()
    {
        return maxInactiveInterval;
    }

    public final void setRequestedSessionId(String id)
    {
        requestedSessionId = id;
    }

    /**
     *
     *  creates a new session key
     */
    private final void createSessionId()
    {
        // The counter is read inside the lock so two threads never take the same count.
        int count;
        synchronized(sessionLock)
        {
            sessionCounter++;
            count = sessionCounter;
        }

        // 20 bytes give 40 hex digits; a byte below 0x10, such as 0x0a, gets a leading zero to
        // stay two digits, so with count 7 the id is session7_ followed by 40 hex characters.
        byte[] bytes = new byte[20];
        sessionRandom.nextBytes(bytes);

        StringBuffer id = new StringBuffer("session");
        id.append(count).append('_');
        for (int i = 0; i < bytes.length; i++)
        {
            int b = bytes[i] & 0xff;
            if (b < 0x10)
                id.append('0');
            id.append(Integer.toHexString(b));
        }

        // Replaces any id the client asked for; getSession stores the new session under it.
        requestedSessionId = id.toString();
    }

    final String getSessionKey()
    {
        return requestedSessionId;
    }
    
    protected final void setPathInfo(String path)
    {
        /* while included, the path goes to the include attributes */
        if (includeDepth > 0)
        {
	    	
            includeHandler.setPathInfo(path);
            return;
        }

        pathInfo = path;
    }

    /**
     *  Sets an attribute.
     *
     *  @param name name of attribute
     *  @param value object containing value
     */
    public final void setAttribute(String name,Object value)
    {
        // Null is treated as removal, since a Hashtable cannot hold null values.
        if (value == null)
        {
            attributes.remove(name);
            return;
        }

        attributes.put(name,value);
    }
    
    public final Object getAttribute(String name)
    {
        Object value = attributes.get(name);

        if (value != null)
            return value;

        // With no stored attribute of this name, the current include depth is reported instead;
        // inside one include it returns 1. A stored attribute with this name takes precedence.
        if ("com.ElmeRen.HttpIncludeCount".equals(name))
        {
            if (includeCount == null || includeCount.intValue() != includeDepth)
                includeCount = new Integer(includeDepth);

            return includeCount;
        }

        return value;
    }

    public final Enumeration getAttributeNames()
    {
        return attributes.keys();
    }

    public final void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    public final String getCharacterEncoding()
    {
        // Taken from the parsed request on first call and cached; setCharacterEncoding can preset
        // it.
        if (charEncoding != null)
            return charEncoding;

        charEncoding = getParsed().getCharset();
        return charEncoding;
    }

    public final int getContentLength()
    {
        return parsed.getContentLength();
    }

    public final String getContentType()
    {
        return parsed.getContentType();
    }

    public final ServletInputStream getInputStream()
    {
        // Headers are parsed before the body stream is handed out.
        input.parseHeaders();
        if (stream == null)
        {
            if (reader != null)
                throw new IllegalStateException("input stream already allocated");

            stream = rawStream;
        }

        return stream;
    }

    protected final void closeInputStream() throws IOException
    {
        if (stream != null)
            stream.close();
    }
    
    public final String getParameter(String name)
    {
        return parsed.getParameter(name);
    }

    public final Enumeration getParameterNames()
    {
        return parsed.getParameterNames();
    }

    public final String[] getParameterValues(String name)
    {
        return parsed.getParameterValues(name);
    }

    public final Map getParameterMap()
    {
        // Builds a new table on each call, mapping every parameter name to all of its values.
        Hashtable table = new Hashtable();

       for (Enumeration e = getParameterNames(); e.hasMoreElements();)
       {
           String name = (String) e.nextElement();
           table.put(name, getParameterValues(name));
       }

       return table;
    }

    public final String getProtocol()
    {
        return parsed.getProtocol();
    }

    public final String getScheme()
    {
        // connection is set by recycle, so these connection getters need recycle to have run.
        return connection.getScheme();
    }

    public final String getServerName()
    {
	return connection.getServerName();
    }

    public final int getServerPort()
    {
        return connection.getServerPort();
    }

    public final BufferedReader getReader() throws IOException
    {
        if (reader == null)
        {
            if (stream != null)
                throw new IllegalStateException("input stream already allocated");

            // getCharacterEncoding fills charEncoding, which the reader then uses; with no
            // encoding the platform default applies.
            if (getCharacterEncoding() != null)
                reader =  new BufferedReader(new InputStreamReader(rawStream,charEncoding));
            else
                reader = new BufferedReader(new InputStreamReader(rawStream));
        }

        return reader;
    }

    public int getLocalPort()
    {
        return getServerPort();
    }

    public String getLocalAddr()
    {
	return connection.getHost();
    }

    public String getLocalName()
    {
	return connection.getServerName();
    }

    public String getRemoteAddr()
    {
	return connection.getRemoteAddr();
    }

    public int getRemotePort()
    {
	return connection.getRemotePort();
    }

    public String getRemoteHost()
    {
	  return connection.getRemoteHost();
    }

    public String getRealPath(String path)
    {
       return webApp.getRealPath(path);
    }

    /**
     * Returns the cookies sent with this request as an array.
     *
     * @return the cookies
     */
    public final Cookie[] getCookies()
    {
        // Cookies are parsed lazily; the array is built on first use and reused, and null comes
        // back when the request has none.
        parseCookies();

        if (cookieArray != null)
            return cookieArray;

        if (cookieList == null || cookieList.size() == 0)
            return null;

        Vector list = cookieList;
        int len = cookieList.size();
        Cookie[] arr = new Cookie[len];
        Enumeration e = list.elements();

        if (e != null)
        {
            for (int i = 0; e.hasMoreElements() && i <= len; i++)
                arr[i] = (Cookie) e.nextElement();
        }
        cookieArray = arr;
        return arr;
    }

    /**
     * parse the cookies sent with this request.
     */
    private final void parseCookies()
    {
        if (cookiesParsed)
            return;

        cookiesParsed = true;

        try {
            String cookieField;
            // When an auth hook is installed it takes over: its postProcess runs and the Cookie
            // header is not parsed here.
            if (authHandler != null)
            {
                authHandler.postProcess(this);
                return;
            }

            // Support Versions 0 and 1

            cookieField = parsed.getCookie();

            if (cookieField == null)
                return;

            int idx, cpos, len;

            Hashtable chash = new Hashtable();
            String value = null;
            String data = cookieField;
            String tag;
            int version = -1;
            Cookie cookie = null;
            boolean done = false;

            // Splits the header on ';' one segment at a time; e.g. "$Version=1; a=x; $Path=/p"
            // yields cookie a with value x, version 1 and path /p.
            while (!done)
            {
                idx = data.indexOf (";");
                len = data.length();

                if (idx < 0)
                {
                    idx = len;
                    done = true;
                }

                String s = data.substring (0, idx);

                if (idx < len-1)
                 data = data.substring (idx+1, data.length());
                else
                 done = true;

                // An empty segment, as between two adjacent semicolons, is skipped.
                if (idx == 0)
		{
		   continue;
		}

                cpos = s.indexOf ("=");

                // A segment with no '=' after its first character keeps the whole segment as the
                // name and an empty value.
                if (cpos > 0)
                {
                    tag  = s.substring (0, cpos);
                    value= s.substring (cpos+1, idx);
                } else {
                    tag = s;
                    value = "";
                }

                tag = tag.trim();

                // Names starting with '$' are attributes: $Version applies to the cookies after
                // it, while $Path and $Domain apply to the cookie just before them.
                if (tag.charAt (0) == '$')
                {
                    if (tag.equalsIgnoreCase ("$Version"))
                    {
                        try {
                            // An unparsable version is ignored and the previous one kept.
                            version = Integer.parseInt (value);
                        } catch (Exception e) {

			}
                    } else if (tag.equalsIgnoreCase ("$Path")) {
                        if (value.length() > 0 && cookie != null)
                            cookie.setPath(value);
                    } else if (tag.equalsIgnoreCase ("$Domain")) {
                        if (value.length() > 0 && cookie != null)
                            cookie.setDomain (value);
                    }

                } else {
                    // Repeated names keep only their first occurrence.
                    if (chash.get (tag) != null)
   		        continue;

                    // The session is resolved from the first JSESSIONID seen, before its cookie
                    // object is made.
                    resolveSessionCookie(tag, value);

                    cookie = new SessionCookie(this,tag, value);

                    if (cookie != null)
                    {
                        if (version > 0)
                            cookie.setVersion(version);

                        cookieList.addElement(cookie);
                        chash.put (tag, "");
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged, and the cookies parsed so far stay in cookieList.
            ServerLogger.logError("exception in parse Cookie",e);
        }
    }

    /**
     * @param tag Identifier of cookie
     * @param value value of cookie
     */
    private final void resolveSessionCookie(String tag, String value)
    {
        // Only the first JSESSIONID counts; other names leave the flag unset, so a later
        // JSESSIONID can still resolve.
        if (sessionIdResolved)
            return;

        // else parsing first cookie after request created

        if (tag.equals("JSESSIONID"))
        {
            session = (HttpSessionImpl) ServletContextImpl.getSessionTable().get(value);

            if (session != null)
            {
                // An expired session found by cookie is invalidated and dropped, leaving
                // requestedSessionId null so getSession tries the jsessionid parameter or creates
                // a new one.
                if (!session.isExpired())
		{
	    	    requestedSessionId = value;
		}
                else
                {
                    session.invalidate();
                    session = null;
                }
            }
            sessionIdResolved = true;
        }
    }

    final void setAuthHandler(RequestHook handler)
        throws IOException
    {
        authHandler = handler;
        // The hook sees the request as soon as it is installed; parseCookies later defers to its
        // postProcess.
        authHandler.preProcess(this);
    }

    /**
     *  @param name identifier of cookie
     *  @param value value of cookie
     */
    public final Cookie createCookie(String name,String value)
    {
        if (name == null)
            return null;

        if (value == null)
            value = "";

        // Added cookies join cookieList and, when named JSESSIONID, can bind the session just as a
        // header cookie does.
        SessionCookie cook = new SessionCookie(this,name,value);

        resolveSessionCookie(name, value);

        if (cook != null)      // there is not really a condition when false
            cookieList.addElement(cook);

        return cook;
    }

    /**
     * Returns the value of the requested header field as a long value
     *
     * @return the header field as a long
     * @exception IllegalArgumentException If the header value cannot be converted to a date.
     */
    public final long getDateHeader(String name)
    {
        // Returns -1 when the header is absent; otherwise parses it with the shared date format to
        // epoch milliseconds, turning a ParseException into IllegalArgumentException.
        String header = getHeader(name);
        if (header == null)
            return -1L;

        try
        {
            synchronized (dateFormat)
            {
                return dateFormat.parse(header).getTime();
            }
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public final String getHeader(String name)
    {
        return parsed.getHeader(name);
    }

    public final Enumeration getHeaders(String name)
    {
        return parsed.getHeaders(name);
    }

    public final Enumeration getHeaderNames()
    {
        return parsed.getHeaderNames();
    }

    public final int getIntHeader(String name)
    {
        String value = getHeader(name);

        if (value == null)
            return -1;

        // A non-numeric value throws NumberFormatException.
        return Integer.parseInt(value);
    }

    public final String getMethod()
    {
        return parsed.getMethod();
    }

    public final String getPathInfo()
    {
            return pathInfo;
    }

    public final String getPathTranslated()
    {
        // Maps pathInfo to a file path through the web app, passing null on as is.
        return webApp.getRealPath(pathInfo);
    }

    public final String getQueryString()
    {
        return parsed.getQueryString();
    }

    public String getAuthType()
    {
        authenticate();
        return authType;
    }

    /**
     * Process authentication header for digest auth scheme.
     */
    private final boolean verifyDigest(StringTokenizer input, Hashtable parsed)
        throws NoSuchAlgorithmException
    {
        String username = "";
        String realmName = "";
        String nonce = "";
        String digestURI = "";
        String qop = "";
        String nc = "";
        String cnonce = "";
        String clientResponse = "";
        String opaque = "";

        // The scheme token was already consumed; switching delimiters to ',' returns each
        // following name=value pair, with any leading space.
        String tag = input.nextToken(",");

        while (true)
        {
            StringTokenizer scan = new StringTokenizer(tag, "=\"");

            // The name is the text before the first '=' or quote, trimmed.
            String name = scan.nextToken().trim();
            // the whole text after the first '=': a value may hold '=' itself (a base64 cnonce)
            String value = tag.substring(tag.indexOf('=') + 1).replace("\"", "").trim();

                    // Missing attributes stay empty strings; unknown ones are only logged.
                    if (name.equalsIgnoreCase("username"))
                        username = value;
                    else if (name.equalsIgnoreCase("realm"))
                        realmName = value;
                    else if (name.equalsIgnoreCase("nonce"))
                        nonce = value;
                    else if (name.equalsIgnoreCase("uri"))
                        digestURI = value;
                    else if (name.equalsIgnoreCase("qop"))
                        qop = value;
                    else if (name.equalsIgnoreCase("nc"))
                        nc = value;
                    else if (name.equalsIgnoreCase("cnonce"))
                        cnonce = value;
                    else if (name.equalsIgnoreCase("response"))
                        clientResponse = value;
                    else if (name.equalsIgnoreCase("opaque"))
                        opaque = value;
                    else {
                        ServerLogger.log("digest : got unknown tag " +
                            name + ":" + value);
                    }

            if (!input.hasMoreElements())
                break;

            tag = input.nextToken();
                }

                // the opaque value is a timestamp; reject stale ones
                try {
                        long ts = Long.parseLong(opaque);
                        long cts = System.currentTimeMillis();
            // A timestamp more than 60 seconds from now in either direction fails, e.g. one 90000
            // ms old; a non-numeric opaque fails through the catch.
            if (Math.abs(cts - ts) > (60 * 1000))
            {
                            userPrincipal = null;
                            return false;
            }
                } catch (Exception e) {
                    userPrincipal = null;
                    return false;
                }

        // The expected nonce is the encoding of opaque followed by the logger instance's string
        // form; a nonce not built from this opaque fails.
        StringBuffer d = new StringBuffer();
        d.append(opaque);
        d.append(ServerLogger.getInstance());
        String nonceKey = d.toString();

        d.setLength(0);
        ByteEncoder.encode(nonceKey.getBytes(), d);

        if (!d.toString().equals(nonce))
        {
            userPrincipal = null;
            return false;
        }

	StringBuffer md5Prep = new StringBuffer();

	// auth-int is only logged; the hash below covers the method and URI alone.
	if (qop.equals("auth-int")) {
		ServerLogger.logError("digest: auth-int not supported", null);
	}

        // A2 is method:uri, e.g. GET:/index.html, and hA2 is its encoding.
        md5Prep.append(getMethod());
        md5Prep.append(':');
        md5Prep.append(digestURI);

        String a2 = md5Prep.toString();

        md5Prep.setLength(0);
	ByteEncoder.encode(a2.getBytes(), md5Prep);
        String hA2 = md5Prep.toString();

        // The partial response starts with ':' and leaves out HA1: with qop it is
        // :nonce:nc:cnonce:qop:hA2, otherwise :nonce:hA2, and digestAuth receives it under "bja1"
        // with the username, realm and client response.
        StringBuffer response = new StringBuffer();
        response.append(':');
        response.append(nonce);
        response.append(':');

        if (qop != "")
        {
                    response.append(nc);
                    response.append(':');
                    response.append(cnonce);
                    response.append(':');
                    response.append(qop);
                    response.append(':');
            response.append(hA2);
                }
                else {
                    response.append(hA2);
                }

        parsed.put("username", username);
        parsed.put("realm", realmName);
        parsed.put("response", clientResponse);
        parsed.put("bja1", response.toString());
        // digestAuth decides the outcome; on success the username becomes remoteUser.
        userPrincipal = jzHttpSrv.digestAuth(parsed);

                if (userPrincipal != null)
        {
            remoteUser = username;
                    return true;
        }

        return false;
    }

    /**
     *  Called by getRemoteUser and getAuthType.
     *  The semantics are that if you call these methods, they
     *  will first check with the auth provider to decide if
     *  the connection is authenticated.
     */
    private final void authenticate()
    {
        String line;
        String pass = "";
        StringTokenizer input;
        String bj;

        // A user already resolved for this request, or one stored in the session, skips the header
        // check.
        if (remoteUser != null)
            return;

        // Looks up an existing session without creating one.
        getSession(false);

        if (session != null && session.getUser() != null)
            return;

        line = getHeader("Authorization");

        if (line != null)
        {
            input = new StringTokenizer(line);

            try {
                if (input.hasMoreElements())
                    authType = (String) input.nextElement();

                // Any scheme other than digest is read as Basic: the next token is base64-encoded
                // user:password.
                if (authType.trim().equalsIgnoreCase("digest"))
                {
                    verifyDigest(input, new Hashtable());
                } else {
                    if (input.hasMoreElements())
                        bj = (String) input.nextElement();
                    else
                        bj = null;

                    if (bj != null)
                    {
                        bj = Base64Decoder.decode(bj);
                        // Splits the decoded text on ':'; e.g. "user:pw" gives user "user" and
                        // password "pw".
                        StringTokenizer scan = new StringTokenizer(bj, ":");

                        if (scan.hasMoreElements())
                            remoteUser = (String) scan.nextElement();

                        if (scan.hasMoreElements())
                            pass = (String) scan.nextElement();
                    }

                    if (pass == null)
                        pass = "";
        
                    if (remoteUser == null)
                    {
                        userPrincipal = null;
                    } else {
                        userPrincipal =
                        jzHttpSrv.authUser(remoteUser, pass);
                    }
                }
            } catch (Exception e) {
                ServerLogger.logError("exception geting auth line ",e);
            }
        }

        // On success a session is created if allowed, so later requests find the user in it; on
        // failure both the request and the session lose the user.
        if (userPrincipal != null)
        {
            getSession();

            if (session != null)
            {
                session.setRemoteUser(remoteUser);
                session.setUser(userPrincipal);
            }
        } else {
            remoteUser = null;

            if (session != null)
            {
                session.setRemoteUser(null);
                session.setUser(null);
            }
        }
    }

    public String getRemoteUser()
    {
        authenticate();

        // authenticate returns early when the session already holds a user without copying it, so
        // the user is copied from the session here.
        if (remoteUser == null)
        {
            getSession(false);
            if (session != null)
            {
                remoteUser = session.getRemoteUser();
                userPrincipal = session.getUser();
            }
        }

        return remoteUser;
    }

    public String getRequestedSessionId()
    {
        // Reports the id of the current valid session, not the raw id the client sent; null when
        // there is none.
        HttpSession s = getSession(false);

        if (s == null)
            return null;

        return s.getId();
    }

    public final String getRequestURI()
    {
        return parsed.getRequestUri();
    }
    
    public final StringBuffer getRequestURL()
    {
        // The port is appended after a colon only when it differs from the scheme's default, then
        // the request URI follows.
        StringBuffer url = new StringBuffer(64);
        String path = connection.getServerName();
        String scheme = connection.getScheme();
        boolean port = false;

        url.append(scheme).append("://").append(path);

        if ("https".equals(scheme))
        {
	    if (connection.getServerPort() != ServerConfig.DEFAULT_HTTPS_PORT)
   	         port = true;
	}
	else if (connection.getServerPort() != ServerConfig.DEFAULT_HTTP_PORT)
            port = true; 

        if (port)
        {
            url.append(":");
            url.append(connection.getServerPort());
        }
        url.append(getRequestURI());
        return url;
    }

    public final String getServletPath()
    {
        return servletPath;
    }
    
    protected final void setServletPath(String path)
    {
        /* while included, the path goes to the include attributes */
        if (includeDepth > 0)
        {
            includeHandler.setServletPath(path);
            return;
        }

        servletPath = path;
    }

    public void setMappedPath(String path)
    {
        mappedPath = path;
    }

    /**
     * Return the servlet name
     */
    public String getMappedPath()
    {
        if (mappedPath != null)
        {
            // Prefers the mapped servlet's name; when no mapping or servlet is found the key
            // itself is returned.
            MapEntry entry = (MapEntry) registry.getServletMappings().get(mappedPath);

            if (entry != null)
            {
                ServletRequestDispatcher handler = entry.getServlet();

                if (handler != null)
                    return handler.getServletName();
            }
        }    

        return mappedPath;
    }

    /**
     * get the session for this request, creating a new session
     * if none exists and create == true
     * @param create return null if no session exists yet and this
     * flag is false
     */
    public final HttpSession getSession(boolean create)
    {
        // Cookies go first so a JSESSIONID cookie can set the session before the URL parameter is
        // tried.
        parseCookies();

        Hashtable sessions = ServletContextImpl.getSessionTable();

        if (requestedSessionId == null)
        {
            // With no id from a cookie, a jsessionid request parameter is tried and marks the id
            // as coming from the URL.
            requestedSessionId = parsed.getParameter("jsessionid");
 
            if (requestedSessionId != null)
	    {
   	        session = (HttpSessionImpl) sessions.get(requestedSessionId);
		sessionFromUrl = true;
	    }
	    else
		sessionFromUrl = false;
        }

        if (session != null)
        {

            // A live session is marked not new and touched on each lookup; an invalid or expired
            // one is dropped and, if create allows, replaced.
            if (session.isValid())
            {
                if (!session.isExpired())
                {
                    session.markNotNew();
                    session.touch();
                    return session;
                }

                // session has expired, invalidate it
                session.invalidate();
            }
            session = null;
        }

        // Creation stops here when create is false or disableSessionCreation was called.
        if (!create)
            return null;

        if (sessionDisabled)
            return null;

        // The new session goes into the shared table under a fresh id, which replaces
        // requestedSessionId.
        createSessionId();
        session = new HttpSessionImpl(requestedSessionId, ServletContextImpl.getSessionTable(),
                                      webApp, maxInactiveInterval);
        sessions.put(requestedSessionId, session);
        sessionCreated = true;

        return session;
    }

    public final HttpSession getSession()
    {
        return getSession(true);
    }

    public final boolean isRequestedSessionIdValid()
    {
        // Valid here means the id is present in the shared session table; expiry is not checked.
        if (requestedSessionId == null)
            return false;

        Hashtable sessions = ServletContextImpl.getSessionTable();
        if (sessions.get(requestedSessionId) == null)
            return false;

        return true;
    }

    public final boolean isRequestedSessionIdFromCookie()
    {
        // An id from the URL parameter never counts as from a cookie.
        if (sessionFromUrl)
            return false;

        parseCookies();

        // a session created by this request has an id that no cookie brought
        if (requestedSessionId != null && !sessionCreated)
            return true;

        return false;
    }

    public final boolean isRequestedSessionIdFromURL()
    {
        return sessionFromUrl;
    }

    public final boolean isRequestedSessionIdFromUrl()
    {
        return sessionFromUrl;
    }

    public final Locale getLocale()
    {
        // Uses only the first Accept-Language entry, split at '-'; e.g. "en-US,fr;q=0.5" gives
        // language en and country US, and null comes back when the header is absent.
        String localstr = getParsed().getHeader("Accept-Language");

        if (localstr == null)
            return null;

        String orig = localstr.trim();

        StringTokenizer e = new StringTokenizer(orig, ",");

        String language = "";
        String country = "";

        if (e.hasMoreElements())
        {
            orig = (String) e.nextElement();
        }

         StringTokenizer scan = new StringTokenizer(orig, "-");

        if (scan.hasMoreElements())
            language = (String) scan.nextElement();

        if (scan.hasMoreElements())
            country = (String) scan.nextElement();

        if (ServerLogger.debugMode)
            ServerLogger.log("localstr= " +orig+" "+language+":"+country);

        return new Locale(language, country);
    }

    public final Enumeration getLocales()
    {
        // Each comma-separated entry of every Accept-Language header becomes one Locale, in header
        // order; country is reset for each entry.
        Enumeration e = getParsed().getHeaders("Accept-Language");
        String orig;

        if (e == null)
            return e;

        Vector vect = new Vector();

        while (e.hasMoreElements())
        {
            orig = (String) e.nextElement();
            StringTokenizer scan = new StringTokenizer(orig, ",");

            String language = "";
            String country = "";

            while (scan.hasMoreElements())
            {
                orig = (String) scan.nextElement();
                StringTokenizer scan2 = new StringTokenizer(orig, "-");
                country = "";

                if (scan2.hasMoreElements())
                    language = (String) scan2.nextElement();

                if (scan2.hasMoreElements())
                    country = (String) scan2.nextElement();

                vect.addElement(new Locale(language, country));
            }
        }

        return vect.elements();
    }

    public final RequestDispatcher getRequestDispatcher(String url)
    {
        // Relative paths are made absolute by prefixing '/'; e.g. "a.jsp" becomes "/a.jsp".
        if (!url.startsWith("/"))
            return webApp.getRequestDispatcher("/" + url);
        else
            return webApp.getRequestDispatcher(url);
    }

    public final boolean isSecure()
    {
        return connection.isSecure();
    }
    
    public final String getContextPath()
    {
        return contextPath;
    }

    public final void setContextPath(String context)
    {
        // While included, the context path goes to the include handler instead.
        if (includeDepth > 0)
        {
            includeHandler.setContextPath(context);
            return;
        }

        contextPath = context;
    }

    public final Principal getUserPrincipal()
    {
        // getRemoteUser runs authentication first, so the principal checked below is current.
        if (getRemoteUser() == null)
            return null;

        if (userPrincipal == null)
            return null;

        return userPrincipal.getUserPrincipal();
    }

    public final boolean isUserInRole(String role)
    {
        if (getRemoteUser() == null)
            return false;

        if (userPrincipal != null)
            return userPrincipal.isUserInRole(role);

        return false;
    }
    public final void setCharacterEncoding(String _encoding)
        throws UnsupportedEncodingException
    {
        // Only stored; a reader created by a later getReader call uses it.
        charEncoding = _encoding;
        return;
    }
}
