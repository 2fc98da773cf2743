/*
 * Keeps one client's attributes on the server between requests under a string id and expires them
 * after a period without access. The request object creates it and stores it in the server-wide
 * session table. On each lookup it calls isTimeOut and setLastAccessTime, and it calls
 * setSessionOld when the client sends the id back. invalidate removes the session from that table,
 * marks it unusable and notifies bound listeners; after that most accessors throw
 * IllegalStateException.
 */
package com.ElmeRen.HttpSrv;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * A class to store custom data left with a server between
 * http requests. It is identified by a string value send back
 * to/received from the clients request.
 * Internally its data will be a map of values/
 * With the begin of this communication both sides reserve
 * an internal memory for their session related informations.
 * 
 **/
public final class gzHttpSession implements HttpSession
{
	/**
	 * The identifier used to transfer this session object between
	 * a http server and client in a request URL.
	 **/
  public static final String mHTTPSESSIONIDTAG = "jsessionid";

  /**
   * The identifier used to transfer this session object between
   * a http server and client in a cookie variable.
   **/
  public static final String mCOOKIEHTTPSESSIONIDTAG = "JSESSIONID";

	/**
	 * When the object was created.
	 **/
	private long creationTime;

	/**
	 * Becomes false, if invalidate was called.
	 **/
	private boolean valid = true;

    /**
     * My session ID.
     **/
    private String id = null;

    /**
     * When the object was last accessed.
     **/
    private long lastAccessTime = 0;

    /**
     * Maximum time in milliseconds between accesses before
     * the session times out.
	 * Initialized with a default value of 10 minutes.
     **/
    private long maxInactiveMillis = 10 * 60 * 1000;

    /**
     * The flag if it is a new session, true if so.
     **/
    private boolean newSession = true;

	/**
	 * Where I store all my attributes.
	 **/
	private final Hashtable attributes = new Hashtable(10);

	/**
	 * The container of all sessions. Our session is removed
	 * from it when it becomes invalid.
	 **/
	private final Hashtable sessions;

	/**
	 * A reference to the container of class communication values.
	 **/
	private ServletContext servletContext;

	/**
	 * The timeout arrives in seconds and is multiplied only after widening to long, so 1800
	 * becomes 1,800,000 ms with no int overflow even for very large values. The ten-minute default
	 * above is always replaced here.
	 */
	public gzHttpSession(String id, Hashtable ses, ServletContext sc, int to)
	{
		// Creation time and last access start equal, so a fresh session times out only after a
		// full interval.
		lastAccessTime = creationTime = System.currentTimeMillis();
		// Store my identifier.
		this.id = id;
		// Store my time out value.
		maxInactiveMillis = to;
		maxInactiveMillis *= 1000; // Convert to milliseconds.
		servletContext = sc;
		// Store the container of all sessions.
		sessions = ses;
	}

    /**
     * Called when the client sends back this session's id, which makes isNew false from then on.
     */
    protected void setSessionOld()
    {
	   newSession = false;
	}

	/**
	 * @return True, if this session is outdated.
	 **/
	public boolean isTimeOut()
	{
		// See, if we are a long time gone...
		if (maxInactiveMillis >= 0 && System.currentTimeMillis() - lastAccessTime > maxInactiveMillis)
		{
		   // The comparison is strictly greater, so with a 1,800,000 ms limit an idle time of
		   // exactly 1,800,000 ms is still valid. A zero limit times out after the first idle
		   // millisecond, and a negative one never.
		   return true;
		}
		return false;
	}

	/**
	 * Reinitializes the last accessed time field.
	 **/
	public void setLastAccessTime()
	{
		lastAccessTime = System.currentTimeMillis();
	}

	/**
	 * @return Whehn the session was created in milliseconds.
	 **/
	public long getCreationTime()
	{
		return creationTime;
	}

	/**
	 * @return The session identifier string.
	 **/
	public String getId()
	{
		return id;
	}

	/**
	 * @return The last accessed time in milliseconds.
	 **/
	public long getLastAccessedTime()
	{
	   return lastAccessTime;
	}

	/**
	 * @return The maximum time in seconds between calls
	 *         before the session is automatically invalidated.
	 **/
	public int getMaxInactiveInterval()
	{
		// Reverses the conversion done by the constructor and setMaxInactiveInterval.
		return (int)(maxInactiveMillis / 1000);
	}

	/**
	 * @return The session context, always null.
	 **/
	public HttpSessionContext getSessionContext()
	{
		return null;
	}

	/**
	 * @return The object that is stored with the session.
	 **/
	public Object getAttribute(String name)
	{
		// First search for this named object
		if (valid == false)
		{
			throw new IllegalStateException("getCreationTime: object is not valid");
		}
		return attributes.get(name);
	}

	/**
	 * @return The object that is stored with the session.
	 **/
    public Object getValue(String name)
    {
		return getAttribute(name);
    }

	/**
	 * @return The names of all objects stored in this session.
	 **/
    public String[] getValueNames()
    {
		// Takes a snapshot array sized at the moment of the call. Unlike getAttributeNames it does
		// not check validity, and it returns an empty array after invalidate because the
		// attributes were cleared.
		synchronized (attributes)
		{
		String[] sa = new String[attributes.size()];
		Enumeration enm = attributes.keys();
		try
		{
		   for (int i = 0 ; i < sa.length; i++)
		   {
		   	  sa[i] = (String)enm.nextElement();
		   }
		}
		catch (Exception e) {}
		return sa;
		}
    }

	/**
	 * @return An enumeration of all names of the objects stored with this session.
	 **/
	public Enumeration getAttributeNames()
	{
		// Return an enumeration of the keys of attributes.
		if (valid == false)
		{
			throw new IllegalStateException("getAttributeNames: session is not valid");
		}
		return attributes.keys();
	}

	/**
	 * Kill this session.
	 **/
	public void invalidate()
	{
		if (valid == false)
		{
			throw new IllegalStateException("invalidate: session is no longer valid");
		}
		// Remove the session from the container and mark it as invalid.
		sessions.remove(id);
		// The session is removed from the shared table first so no new request finds it, then
		// marked invalid before any listener runs.
		valid = false;
		// Now make sure all attributes are deleted.
		Enumeration enm = attributes.keys();
		while (enm.hasMoreElements())
		{
			// removeAndUnbind is used rather than removeAttribute, which would throw now that
			// valid is false; each value that is a listener gets valueUnbound.
			removeAndUnbind((String)enm.nextElement());
		}
		attributes.clear();
	}

	/**
	 * Has the client (perhaps eventually) not yet joined this session?
	 **/
	public boolean isNew()
	{
		if (valid == false)
		{
			throw new IllegalStateException("isNew: Session is not valid");
		}
		return newSession;
	}

	/**
	 * Set a new attribute. An old one with the same name is replaced.
	 **/
    public void putValue(String name, Object value)
    {
		setAttribute(name, value);
    }

	/**
	 * Set a new attribute. An old one with the same name is replaced.
	 **/
	public void setAttribute(String name, Object value)
	{
		// Add the object to my attributes.
		if (valid == false)
		{
			throw new IllegalStateException("putValue: session is not valid");
		}
		if (name == null)
		{
		   // Null names are refused with IllegalStateException before the
		   // Hashtable, which rejects nulls itself, is touched; a null value removes the attribute.
		   throw new IllegalStateException("putValue: Can't use null name");
		}
		if (value == null)
		{
		    removeAndUnbind(name);
		    return;
        }
		// Add the object.
		Object old = attributes.put(name, value);
		// valueBound fires after the value is stored, so the listener can already read it back
		// from the session.
		if (value instanceof HttpSessionBindingListener)
		{
		   // Inform the value array of the now conneting value.
		   ((HttpSessionBindingListener)value).valueBound(
                                    new HttpSessionBindingEvent(this, name));
		}
		if (old != value && old instanceof HttpSessionBindingListener)
		{
		   ((HttpSessionBindingListener)old).valueUnbound(new HttpSessionBindingEvent(this, name));
		}
	}

    public void removeValue(String name)
    {
		removeAttribute(name);
    }

	public void removeAttribute(String name)
	{
		if (valid == false)
		{
			throw new IllegalStateException("removeValue: session is not valid");
		}
		removeAndUnbind(name);
	}

	/**
	 * Shared by removeAttribute and invalidate. valueUnbound fires only when a value was actually
	 * present and implements the listener interface.
	 */
	private void removeAndUnbind(String name)
	{
	    Object value = attributes.remove(name);
		if (value != null)
		{
		   if (value instanceof HttpSessionBindingListener)
		   {
		   	  ((HttpSessionBindingListener)value).valueUnbound(new HttpSessionBindingEvent(this, name));
		   }
		}
	}

	/**
	 * The seconds are widened to long before multiplying, so 600 gives 600,000 ms; the new limit
	 * takes effect at the next isTimeOut check.
	 */
	public void setMaxInactiveInterval(int interval)
	{
		maxInactiveMillis = interval;
		maxInactiveMillis *= 1000; // Convert to milliseconds.
	}

	public ServletContext getServletContext()
	{
		return servletContext;
	}
}
