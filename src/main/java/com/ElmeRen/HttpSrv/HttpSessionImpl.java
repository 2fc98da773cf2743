package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.srvDB.ServerUser;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * HttpSession接口的实现类
 */
public final class HttpSessionImpl implements HttpSession
{
  /**
   * URL中使用 session id 参数的名称
   */
  public static final String SESSION_ID_PARAM = "jsessionid";
  /**
   * cookie中使用 session id的名称
   */
  public static final String SESSION_COOKIE_NAME = "JSESSIONID";

  /**
   * session对象产生的时间
   */
  private long creationTime;
  /**
   * 对像是否还有效
   */
  private boolean valid = true;
  /**
   * session id
   */
  private String sessionId = null;
  /**
   * 最后访问时间
   */
  private long lastAccessTime = 0;
  /**
   * session对象的过期时间
   */
  private long maxInactiveMillis = 10 * 60 * 1000;// 默认是10分钟
  /**
   * session是否为新生成的
   */
  private boolean newSession = true;
  /**
   * 所有属性的hash表
   */
  private final Hashtable attributes = new Hashtable(10);
  /**
   * 当前session对象所在的hash表
   */
  private final Hashtable sessions;
  /**
   * 上下文使用的事件生成工具
   */
  private final EventDispatcher eventDispatcher;
  /**
   * context对象
   */
  private ServletContextImpl servletContext;
  /**
   * 登录用户名
   */
  private String remoteUser = null;
  /**
   * session对应的用户
   */
  private ServerUser user = null;

  /**
   * 创建一个新的对象
   * @param sessionId 新生成的Session id
   * @param sessions session对象所在的hash
   * @param context
   * @param maxInactiveMinutes 有效最大时间 
   */
  public HttpSessionImpl(String sessionId, Hashtable sessions, ServletContextImpl context, int maxInactiveMinutes)
  {
    // Creation and last access start at the same instant, so idle time is counted from
    // construction.
    lastAccessTime = creationTime = System.currentTimeMillis();
    this.sessionId = sessionId;
    // The product is computed in int before widening, e.g. 30 minutes gives 1,800,000 ms; a
    // negative argument gives a negative timeout, which isExpired treats as never expiring.
    maxInactiveMillis = maxInactiveMinutes * 1000 * 60;
    this.servletContext = context;
    this.sessions = sessions;
    this.eventDispatcher = context.getEventDispatcher();
    // sessionCreated fires after every field is set, so listeners can already read the id and
    // timeout.
    eventDispatcher.fireSessionLifecycle(this, true);
  }

  /**
   * Marks a session as not new
   */
  protected void markNotNew()
  {
    newSession = false;
  }

  /**
   * Checks if the session is expired. A negative timeout never expires.
   */
  public boolean isExpired()
  {
    if (maxInactiveMillis < 0) {
      return false;
    }
    // The comparison is strict, so a session idle for exactly maxInactiveMillis is still live.
    return ((System.currentTimeMillis() - lastAccessTime) > maxInactiveMillis);
  }

  /**
   * Touches a session while accessing it.
   */
  public void touch()
  {
    lastAccessTime = System.currentTimeMillis();
  }

  /**
   * Return the creation time for this session.
   */
  public long getCreationTime()
  {
    return (creationTime);
  }

  /**
   * Return the session identifier for this session.
   */
  public String getId()
  {
    return (this.sessionId);
  }

  /**
   * 最后访问时间
   */
  public long getLastAccessedTime()
  {
    return lastAccessTime;
  }

  /**
   * session最大的有效时间(秒)
   */
  public int getMaxInactiveInterval()
  {
    // Integer division truncates toward zero, e.g. 90500 ms gives 90 and -60000 ms gives -60.
    return (int) (maxInactiveMillis / 1000L);
  }

  /**
   * Always returns null.
   */
  public HttpSessionContext getSessionContext()
  {
    return (null);
  }

  /**
   * Return the object bound with the specified name to the servlet, or null if
   * no such object is found in this session.
   * 
   * @param name Name of the attribute to return
   * 
   * @exception IllegalStateException if this method is called for an invalid
   *              session
   */
  public Object getAttribute(String name)
  {
    if (!valid) {
      throw new IllegalStateException("getCreationTime: object is not valid");
    }
    return (attributes.get(name));
  }

  /**
   * 获得session的某个属性，同getAttribute
   */
  public Object getValue(String name)
  {
    return (getAttribute(name));
  }

  /**
   * 获取所有的属性名
   */
  public String[] getValueNames()
  {
    // Unlike getAttribute there is no validity check; after invalidate the table is empty, so an
    // empty array comes back. The table is locked while the names are copied.
    synchronized (attributes) {
    int size = attributes.size();
    String[] names = new String[size];
    Enumeration enumeration = attributes.keys();
    try {
      for (int i = 0; i < size; i++) {
        names[i] = (String) enumeration.nextElement();
      }
    } catch (Exception e) {
    }
    return (names);
    }
  }

  /**
   * Return an enumeration of the names of all objects bound to this session.
   * 
   * @exception IllegalStateException if this method is called for an invalid
   *              session
   */
  public Enumeration getAttributeNames()
  {
    if (!valid) {
      throw new IllegalStateException("getAttributeNames: " + "session is not valid");
    }
    return (attributes.keys());
  }

  /**
   * Invalidates this session and unbinds any objects bound to it.
   * 
   * @exception IllegalStateException if this method is called on an already
   *              invalidated session
   */
  public void invalidate()
  {
    if (!valid) {
      throw new IllegalStateException("invalidate: session is no longer valid");
    }
    try {
      // sessionDestroyed runs while the session is still valid, so listeners can read attributes;
      // the finally block unregisters and unbinds even when a listener throws.
      eventDispatcher.fireSessionLifecycle(this, false);
    } finally {
      sessions.remove(sessionId);
      // Cleared before unbinding, so a valueUnbound callback that touches this session gets
      // IllegalStateException.
      valid = false;
      Enumeration enumeration = attributes.keys();
      while (enumeration.hasMoreElements()) {
        // removeInternal is used because removeAttribute would now throw; each entry still gets
        // valueUnbound and an attributeRemoved event.
        removeInternal((String) enumeration.nextElement());
      }
      attributes.clear();
    }
  }

  /**
   * A check that does not throw, for the expiry sweep, which must see invalid sessions without an
   * exception.
   */
  boolean isValid()
  {
    return valid;
  }

  /**
   * Return true if the session was created and has not yet joined by the
   * client.
   * 
   * @exception IllegalStateException if this method is called on an already
   *              invalidated session
   */
  public boolean isNew()
  {
    if (!valid) {
      throw new IllegalStateException("isNew: Session is not valid");
    }
    return (newSession);
  }

  /**
   * 绑定一个对象到当前session，同setAttribute
   */
  public void putValue(String name, Object value)
  {
    setAttribute(name, value);
  }

  /**
   * 设置当前session的某名属性
   */
  public void setAttribute(String name, Object value)
  {
    if (!valid) {
      throw new IllegalStateException("putValue: session is not valid");
    }
    // A null value means removal, with the same unbind and removed events.
    if (value == null) {
      removeInternal(name);
      return;
    }
    // Order: store, valueBound on the new value, then the added or replaced event, then
    // valueUnbound on the old one. Storing the same object again calls valueBound and then
    // valueUnbound on that one object.
    Object oldValue = attributes.put(name, value);
    if ((value instanceof HttpSessionBindingListener)) {
      ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name));
    }
    if (oldValue == null) {
      eventDispatcher.fireSessionAttributeChange(this, name, value, 0);
      return;
    }
    // A replaced event carries the old value, not the new one.
    eventDispatcher.fireSessionAttributeChange(this, name, oldValue, 2);
    if ((oldValue instanceof HttpSessionBindingListener)) {
      ((HttpSessionBindingListener) oldValue).valueUnbound(new HttpSessionBindingEvent(this, name));
    }
  }

  /**
   * Remove any object bound to the specified name in this session.
   * 
   * @param name Name of the object to remove
   * 
   * @exception IllegalStateException if this method is called for an invalid
   *              session
   */
  public void removeValue(String name)
  {
    removeAttribute(name);
  }

  /**
   * Remove any object bound to the specified name in this session.
   * 
   * @param name Name of the object to remove
   * 
   * @exception IllegalStateException if this method is called for an invalid
   *              session
   */
  public void removeAttribute(String name)
  {
    if (!valid) {
      throw new IllegalStateException("removeValue: session is not valid");
    }
    removeInternal(name);
  }

  private void removeInternal(String name)
  {
    // Removing a name that is not bound fires no event.
    Object oldValue = attributes.remove(name);
    if (oldValue != null) {
      if ((oldValue instanceof HttpSessionBindingListener)) {
        ((HttpSessionBindingListener) oldValue).valueUnbound(new HttpSessionBindingEvent(this, name));
      }
      // The unbound callback runs before listeners see the removal.
      eventDispatcher.fireSessionAttributeChange(this, name, oldValue, 1);
    }
  }

  /**
   * Set the maximum time interval, in seconds, between client requests before
   * the servlet container may invalidate this session. A negative time
   * indicates the session should never timeout.
   */
  public void setMaxInactiveInterval(int interval)
  {
    // Seconds become millis in int, e.g. 1800 gives 1,800,000; a negative interval means the
    // session never expires.
    maxInactiveMillis = interval * 1000;
  }

  /**
   * 获得session所属的context
   */
  public ServletContext getServletContext()
  {
    return servletContext;
  }

  /**
   * 获得登录用户名
   */
  final String getRemoteUser()
  {
    return remoteUser;
  }

  /**
   * 设置登录用户名
   */
  final void setRemoteUser(String remoteUser)
  {
    this.remoteUser = remoteUser;
  }

  final void setUser(ServerUser usr)
  {
    this.user = usr;
  }

  final ServerUser getUser()
  {
    return this.user;
  }
}
