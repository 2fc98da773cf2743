/*
 * Keeps four listener lists, for context lifecycle, context attributes, session lifecycle and
 * session attributes, and calls them from the matching fire methods. Listener classes are loaded
 * by name through a caller-supplied class loader and instantiated once. That single instance is
 * added to every list whose servlet interface the class implements. Each fire method builds one
 * event object and hands it to the listeners in registration order. An exception from a listener
 * ends the loop and reaches the caller.
 */
package com.ElmeRen.HttpSrv;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
* 这个类用来维护及生成事件
*/
public class EventDispatcher
{
  // 与context相关的监听器
  private final Vector contextListeners = new Vector();
  // 与context属性相关的监听器
  private final Vector contextAttributeListeners = new Vector();
  // 与session相关的监听器
  private final Vector sessionListeners = new Vector();
  // 与session属性相关的监听器
  private final Vector sessionAttributeListeners = new Vector();

  // 缓存的监听器接口类
  static Class contextListenerClass;
  /**
   * These fields are filled on first use in loadListener and then reused. They are static, so all
   * dispatchers share them.
   */
  static Class contextAttributeListenerClass;
  static Class sessionListenerClass;
  static Class sessionAttributeListenerClass;

  /**
   * Adds listeners from a class loader.
   * @param loader Class loader
   * @param listeners Listeners
   */
  public void addListeners(ClassLoader loader, Enumeration listeners)
  {
    // The result of loadListener is ignored, so a bad name is logged and the remaining names are
    // still loaded.
    while (listeners.hasMoreElements()) {
      loadListener((String) listeners.nextElement(), loader);
    }
  }

  /**
   * Loads a single listener class.
   * @param className Class name
   * @param loader Class loader
   * @return Returns true on success
   */
  boolean loadListener(String className, ClassLoader loader)
  {
    // A null name is skipped and reported as a failure.
    if (className != null) {
      Class listenerClass = null;
      try {
        listenerClass = loader.loadClass(className);
      }
      catch (Exception exception) {
        // A class that cannot be loaded is logged and leaves listenerClass null, so the method
        // falls through to false.
        ServerLogger.logError("can't load listener class " + className, exception);
      }
      if (listenerClass != null) {
        try {
          // Uses the public no-argument constructor. An Exception from it is logged and yields
          // false.
          Object listenerInstance = listenerClass.newInstance();
          Class lfClass = this.contextListenerClass == null ? this.contextListenerClass = classForName("javax.servlet.ServletContextListener") : this.contextListenerClass;
          // A class implementing several interfaces goes into each matching list with the same
          // instance. For example, one implementing both session interfaces receives both kinds of
          // session events.
          if (lfClass.isAssignableFrom(listenerClass)) {
            this.contextListeners.addElement(listenerInstance);
          }
          Class caClass = this.contextAttributeListenerClass == null ? this.contextAttributeListenerClass = classForName("javax.servlet.ServletContextAttributeListener") : this.contextAttributeListenerClass;
          if (caClass.isAssignableFrom(listenerClass)) {
            this.contextAttributeListeners.addElement(listenerInstance);
          }
          Class slClass = this.sessionListenerClass == null ? this.sessionListenerClass = classForName("javax.servlet.http.HttpSessionListener") : this.sessionListenerClass;
          if (slClass.isAssignableFrom(listenerClass)) {
            this.sessionListeners.addElement(listenerInstance);
          }
          Class saClass = this.sessionAttributeListenerClass == null ? this.sessionAttributeListenerClass = classForName("javax.servlet.http.HttpSessionAttributeListener") : this.sessionAttributeListenerClass;
          if (saClass.isAssignableFrom(listenerClass)) {
            this.sessionAttributeListeners.addElement(listenerInstance);
          }
          // Returns true even when the class matched none of the four interfaces. It is then
          // instantiated but never called.
          return (true);
        }
        catch (Exception exception) {
          ServerLogger.logError("Warning: can't init listener class " + className, exception);
          return (false);
        }
      }
    }
    return (false);
  }

  /**
   * 触发context事件
   * @param starting true代表为context初始化事件，否则为销毁事件
   */
  public void fireContextLifecycle(ServletContext context, boolean starting)
  {
    // There is no early return here, but an empty list just skips the loop.
    ServletContextEvent event = new ServletContextEvent(context);
    for (int i = 0; i < contextListeners.size(); i++) {
      ServletContextListener listener = (ServletContextListener) contextListeners.elementAt(i);
      if (starting) {
        listener.contextInitialized(event);
      }
      else {
        listener.contextDestroyed(event);
      }
    }
  }

  /**
   * 触发context属性变化事件
   * @param context 所属Context
   * @param name 属性名称
   * @param value 属性值
   * @param operation 操作类型 (0(表示创建属性), 1(表示删除当前属性), 2(替换现有属性))
   */
  public void fireContextAttributeChange(ServletContext context, String name, Object value, int operation)
  {
    // Returning early avoids building an event that no listener would receive.
    if (contextAttributeListeners.size() == 0) {
      return;
    }
    // The attribute-setting code in the sessions and contexts passes the old value for replace and
    // remove, so the event carries what was stored before.
    ServletContextAttributeEvent event = new ServletContextAttributeEvent(context, name, value);
    for (int i = 0; i < contextAttributeListeners.size(); i++) {
      ServletContextAttributeListener listener = (ServletContextAttributeListener) contextAttributeListeners.elementAt(i);
      // Codes outside 0 to 2 match no case, so the listeners are not called.
      switch (operation) {
        case 0 :
          listener.attributeAdded(event);
          break;
        case 1 :
          listener.attributeRemoved(event);
          break;
        case 2 :
          listener.attributeReplaced(event);
          break;
      }
    }
  }

  /**
   * 触发session事件
   * @param session 该事件所属session
   * @param starting true代表为创建Session事件，否则为Session销毁事件
   */
  public void fireSessionLifecycle(HttpSession session, boolean starting)
  {
    if (sessionListeners.size() == 0) {
      return;
    }
    HttpSessionEvent event = new HttpSessionEvent(session);
    for (int i = 0; i < sessionListeners.size(); i++) {
      HttpSessionListener listener = (HttpSessionListener) sessionListeners.elementAt(i);
      if (starting) {
        listener.sessionCreated(event);
      }
      else {
        listener.sessionDestroyed(event);
      }
    }
  }

  /**
   * 触发会话属性事件
   * @param session 事件所属会话
   * @param name 属性名
   * @param value 属性值
   * @param operation 操作 (0(创建属性), 1(删除已有属性), 2(替换现有属性))
   */
  public void fireSessionAttributeChange(HttpSession session, String name, Object value, int operation)
  {
    if (sessionAttributeListeners.size() == 0) {
      return;
    }
    HttpSessionBindingEvent event = new HttpSessionBindingEvent(session, name, value);
    for (int i = 0; i < sessionAttributeListeners.size(); i++) {
      HttpSessionAttributeListener listener = (HttpSessionAttributeListener) sessionAttributeListeners.elementAt(i);
      switch (operation) {
        case 0 :
          listener.attributeAdded(event);
          break;
        case 1 :
          listener.attributeRemoved(event);
          break;
        case 2 :
          listener.attributeReplaced(event);
          break;
      }
    }
  }

  /**
   * Maps a class name to a class instance.
   */
  static Class classForName(String name)
  {
    try {
      // Resolves with the loader that defined this class, not the web application's loader. A
      // missing interface becomes NoClassDefFoundError, an Error, so loadListener's catch of
      // Exception does not handle it.
      return Class.forName(name);
    }
    catch (ClassNotFoundException exc) {
      throw new NoClassDefFoundError(exc.getMessage());
    }
  }
}
