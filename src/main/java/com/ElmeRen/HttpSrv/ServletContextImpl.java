package com.ElmeRen.HttpSrv;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

import com.ElmeRen.HttpSrv.clsLdr.DelegatingClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.WebAppConfig;
import com.ElmeRen.HttpSrv.util.MapEntry;
import com.ElmeRen.util.FileUtil;

/**
 * ServletContext接口的实现类，代表一个web应用
 */
public final class ServletContextImpl implements ServletContext
{

  /**
   * Attribute containing the original servlet path at the time an include()
   * call was made.
   */
  public static final String INCLUDE_SERVLET_PATH = "javax.servlet.include.servlet_path";

  /**
   * 此context对应的服务器配置
   */
  private final ServerContext webAppConfig;

  /**
   * 保存context的属性
   */
  private final Hashtable attributes = new Hashtable();

  /**
   * web应用的配置信息
   */
  private final WebAppConfig classLoader;

  /**
   * 设置context的上下文路径
   */
  private final String contextPath;

  /**
   * Stores the initialization paraMeters of the web application.
   */
  private final Properties initParams;

  /**
   * Stores listener informations.
   */
  private final EventDispatcher eventDispatcher;

  /**
   * 储存所有的Session
   */
  private static final Hashtable sessionTable = new Hashtable(128);

  static {
    // Runs once per class load: one daemon thread serves the shared static session table for every
    // context and does not keep the JVM alive.
    Thread mt = new MaintenanceThread();
    mt.setDaemon(true);
    mt.start();
  }

  /**
   * 获得此上下文相关的配置信息
   */
  public final ServerContext getWebAppConfig()
  {
    return webAppConfig;
  }

  /**
   * 获得上下文根路径
   */
  public final String getContextPath()
  {
    return contextPath;
  }

  /**
   * 获得web应用配置
   */
  public final WebAppConfig getClassLoader()
  {
    return classLoader;
  }

  /**
   * 创建一个新context
   * @param contextPath context的上下文路径 
   * @param webAppConfig 此context对应的服务器配置
   * @param tempDir 临时目录
   **/
  public ServletContextImpl(String contextPath, ServerContext webAppConfig, File tempDir)
  {
    // An already existing directory is left as it is.
    tempDir.mkdirs();
    // A null path becomes "", the root context.
    if (contextPath == null) {
      this.contextPath = "";
    } else {
      this.contextPath = contextPath;
    }
    classLoader = webAppConfig.getClassLoader();
    this.webAppConfig = webAppConfig;
    initParams = classLoader.getContextParams();
    eventDispatcher = new EventDispatcher();
    // No listeners are registered yet, so setting tempdir here fires no attribute event to anyone.
    setAttribute("javax.servlet.context.tempdir", tempDir);
  }

  /**
   * 注册事件监听器
   * @param wrappers 其键为要加载的监听器类名
   */
  public void registerListeners(Hashtable wrappers)
  {
    // Configured listeners are loaded before the wrapper keys, and contextInitialized fires only
    // once both sets are added.
    DelegatingClassLoader loader = this.webAppConfig.getCompiledCache();
    eventDispatcher.addListeners(loader, classLoader.getListeners().elements());
    eventDispatcher.addListeners(loader, wrappers.keys());
    eventDispatcher.fireContextLifecycle(this, true);
  }

  /**
   * 销毁context
   */
  public void shutdown()
  {
    // Attributes are removed first, so attributeRemoved events come before contextDestroyed, and
    // destroy listeners see an empty context.
    removeAllAttributes();
    eventDispatcher.fireContextLifecycle(this, false);
  }

  /**
   * 获取配置的名称
   */
  public String getServletContextName()
  {
    return classLoader.getDisplayName();
  }

  /**
   * 列出所有要提供服务的路径
   */
  public Set listResourcePaths()
  {
    return (getResourcePaths(null));
  }

  /**
   * 列出web应用中path目录的直接子文件及目录，path为null时列出全部
   */
  public Set getResourcePaths(String path)
  {
    File dir = FileUtil.getFile(webAppConfig.getDocBase());
    // An empty web app directory gives null, not an empty set.
    if (dir.list().length == 0) {
      return (null);
    }
    Set files = new HashSet();
    collectPaths(dir, "", files, path);
    return files;
  }

  /**
   * 列出dir中属于pathToMatch目录直接子项的文件及目录，pathToMatch为null时列出全部
   * @param dir 要查看的目录
   * @param currentDir 当前目录相对于查看的根目录的相对目录
   * @param toFill 存放查找到的结果的地方 
   * @param pathToMatch 要查找的模式
   */
  private void collectPaths(File dir, String currentDir, Set toFill, String pathToMatch)
  {
    String names[] = dir.list();
    for (int i = 0; i < names.length; i++) {
      // Names get forward slashes and a leading "/", so every value is rooted at the web app, e.g.
      // WEB-INF/web.xml becomes "/WEB-INF/" and "/WEB-INF/web.xml".
      names[i] = names[i].replace('\\', '/'); // normalize separators
      if (!names[i].startsWith("/")) {
        names[i] = "/" + names[i];
      }
      // lets see if this is a directory...
      File maybeDir = FileUtil.getFile(dir, names[i]);
      String value = currentDir + names[i]; // the value of the file refer to
                                            // context to server
      if (maybeDir.isDirectory()) {
        // childDir has no trailing slash so that the recursion builds "/a/b", not "/a//b"; value
        // keeps the slash to mark a directory.
        String childDir = value;
        if (!value.endsWith("/")) {
          value += "/";
        }
        else {
          childDir = childDir.substring(0, childDir.length() - 1);
        }
        // add the contextualized path of the current directory
        if (pathToMatch == null) {
          toFill.add(value);
        }
        else if (isDirectChild(value, pathToMatch)) {
          toFill.add(value);
        }
        // now recurse into it
        collectPaths(maybeDir, childDir, toFill, pathToMatch);
      }
      // and add the contextualized name of the file as well.
      if (pathToMatch == null) {
        // For a directory, value already ends in "/" here, so this repeats the add above; the Set
        // keeps one copy.
        toFill.add(value);
      }
      else if (isDirectChild(value, pathToMatch)) {
        toFill.add(value);
      }
    }
  }

  /**
   * 判断value是否为dirPath目录的直接子项
   */
  private static boolean isDirectChild(String value, String dirPath)
  {
    String prefix = dirPath.endsWith("/") ? dirPath : dirPath + "/";
    if (!value.startsWith(prefix) || value.length() == prefix.length()) {
      return false;
    }
    int slash = value.indexOf('/', prefix.length());
    return slash < 0 || slash == value.length() - 1;
  }

  /**
   * 获得同一Host下的指定的uri的ServletContext
   */
  public ServletContext getContext(String uripath)
  {
    if (uripath == null) {
      return (null);
    }
    MapEntry entry = classLoader.findTarget(uripath);
    // A missing mapping counts as kind 4. Only a servlet mapping (0) hands back that servlet's
    // context; anything else returns this one.
    int kind = (entry == null) ? 4 : entry.getType();
    switch (kind) {
      case 0 :
        return entry.getWarDeployer().getContext().getWebApp();
      default :
        return (this);
    }
  }

  /**
   * 获得服务器的主版本号 Returns the major version of the HTTP Servlet API that this
   * container supports.
   */
  public int getMajorVersion()
  {
    return (2);
  }

  /**
   * 获得文件的MIME类型
   */
  public String getMimeType(String file)
  {
    int period = file.lastIndexOf('.');
    if (period < 0) {
      return (null);
    }
    // Only the text after the last dot is looked up, e.g. "a.tar.gz" gives "gz".
    String extension = file.substring(period + 1);
    if (extension == null) {
      return (null);
    }
    return webAppConfig.getMimeType(extension);
  }

  /**
   * 获得服务器的副版本号 Returns the minor version of the HTTP Servlet API that this
   * container supports.
   */
  public int getMinorVersion()
  {
    return (3);
  }

  /**
   * 获得访问指定Context内的某一资源的URL链接 Return a URL to the resource that is mapped to a
   * specified path.
   * 
   * @param path The path to the desired resource
   * 
   * @exception MalformedURLException if the path is not given in the correct
   *                form
   */
  public URL getResource(String path) throws MalformedURLException
  {
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    String realPath = getRealPath(path);
    if (realPath == null) {
      return (null);
    }
    File file = new File(realPath);
    if (!file.exists()) {
      return (null);
    }
    return new URL("file", null, -1, realPath);
  }

  /**
   * 获得访问指定Context内的某一资源的输入流 Return an InputStream to the resource that is
   * mapped to a specified path.
   * 
   * @param path The path to the desired resource.
   */
  public InputStream getResourceAsStream(String path)
  {
    try {

      if (!path.startsWith("/")) {
        path = "/" + path;
      }
      // A null real path or a missing file makes the constructor throw, and the catch turns every
      // failure into null.
      return new FileInputStream(getRealPath(path));
    } catch (Exception e) {
      return (null);
    }
  }

  /**
   * 获得处理指定路径请求的分派器 (以相对于当前目录为根目录，比如：/test/index.jsp)
   */
  public RequestDispatcher getRequestDispatcher(String path)
  {
    try {

      if (!path.startsWith("/")) {
        path = "/" + path;
      }
      // This assumes the calling thread is a ContextThread; on any other thread the cast throws,
      // and the catch returns null.
      RequestProcessor requestContext = ((ContextThread) Thread.currentThread()).getContext();
      if (ServerLogger.isDebugMode()) {
        ServerLogger.logDebug("getRequestDispatcher(" + path + ")");
      }
      return new RequestDispatcherImpl(requestContext, path, this.contextPath);
    } catch (Exception exc) {
      ServerLogger.logErrorWithSource(path, " error getRequestDispatcher:" + exc.getMessage(), exc);
      return (null);
    }
  }

  /**
   * 通过名称获得servlet对象，始终返回null
   */
  public Servlet getServlet(String name)
  {
    return (null);
  }

  /**
   * 获得此context下的所有servlet，始终返回null
   */
  public Enumeration getServlets()
  {
    return (null);
  }

  /**
   * 获得所有servlet的名称，始终返回null
   */
  public Enumeration getServletNames()
  {
    return (null);
  }

  /**
   * 写入log信息 Writes the specified message.
   * 
   * @param msg The message to be written.
   */
  public void log(String msg)
  {
    ServerLogger.logServletMessage("", msg);
  }

  /**
   * 写入异常信息及日志信息 Writes an explanatory message and a stack trace for a given
   * &lt;code&gt;Throwable&lt;/code&gt; exception to the servlet log file.
   * 
   * @param exception The exception to be output.
   * @param msg The message to be written.
   */
  public void log(Exception exception, String msg)
  {
    log(msg + ":" + exception);
    ServerLogger.logError(msg, exception);
  }

  /**
   * 写入异常及日志信息 Writes an explanatory message and a stack trace for a given
   * &lt;code&gt;Throwable&lt;/code&gt; exception to the servlet log file.
   * 
   * @param msg The message to be written.
   * @param throwable The &lt;code&gt;Throwable&lt;/code&gt; exception to be
   *            output.
   */
  public void log(String msg, Throwable throwable)
  {
    log(msg + ":" + throwable.getMessage());
    ServerLogger.logError(msg, throwable);
  }

  /**
   * 通过相对路径获得绝对物理路径 Return the real path for a relative URI.
   * 
   * @param uripath URI to be translated.
   */
  public final String getRealPath(String uripath)
  {
    // Paths whose ".." climbs above the root are rejected before any mapping is looked up.
    if (uripath == null || escapesRoot(uripath)) {
      return (null);
    }
    MapEntry entry = classLoader.findTarget(uripath);
    int kind = (entry == null) ? 4 : entry.getType();
    // 0: 映射到servlet；2、3: 映射到物理目录
    switch (kind) {
      case 0 :
        // After the break, the web app path is still prepended below, e.g. app "/srv/app", base
        // "/b", uri "/x.jsp" gives "/srv/app/b/x.jsp".
        String sbase = entry.getWarDeployer().getContext().getName();
        if (uripath.startsWith("/")) {
          uripath = sbase + uripath;
        }
        else {
          uripath = sbase + "/" + uripath;
        }
        break;
      case 2 :
      case 3 :
        StringBuffer buf = new StringBuffer(256);
        // The mapped directory is its own root, so the part after the prefix is checked again,
        // e.g. prefix "/img", directory "/data/img", uri "/img/a.png" gives "/data/img/a.png".
        String ctx = uripath.substring(entry.getPrefix().length());
        if (escapesRoot(ctx)) {
          return (null);
        }
        buf.append(entry.getPath());
        if (!ctx.startsWith("/")) {
          buf.append("/");
        }
        buf.append(ctx);
        return buf.toString();
      default :
        break;
    }
    String returnstr;
    if (uripath.startsWith("/")) {
      returnstr = webAppConfig.getDocBase() + uripath;
    }
    else {
      returnstr = webAppConfig.getDocBase() + "/" + uripath;
    }
    return (returnstr);
  }

  /**
   * 判断路径中的 ".." 是否会超出其根目录
   */
  private static boolean escapesRoot(String path)
  {
    // Backslashes count as separators. Empty and "." segments are ignored, e.g. "/a/../../b"
    // reaches depth -1 and escapes, while "/a/./b/.." does not.
    String[] segments = path.replace('\\', '/').split("/");
    int depth = 0;
    for (int i = 0; i < segments.length; i++) {
      String seg = segments[i];
      if (seg.length() == 0 || seg.equals(".")) {
        continue;
      }
      if (seg.equals("..")) {
        if (--depth < 0) {
          return true;
        }
      }
      else {
        depth++;
      }
    }
    return false;
  }

  /**
   * 获得servlet容器信息 Return the name and version of the servlet container on which the
   * servlet is running.
   */
  public String getServerInfo()
  {
    return (jzHttpSrv.getVersion());
  }

  /**
   * 获得名为name的属性的值 Return the require servlet context attribute, if it exists;
   * otherwise, return &lt;code&gt;null&lt;/code&gt;.
   * 
   * @param name Name of the attribute to return
   */
  public Object getAttribute(String name)
  {
    return (attributes.get(name));
  }

  /**
   * 获得所有属性名称的枚举 Return the set of servlet context attributes that are currently
   * defined for this servlet context.
   */
  public Enumeration getAttributeNames()
  {
    return (attributes.keys());
  }

  /**
   * 设置一个属性 Set the specified servlet context attribute, replacing an existing
   * value if there is one.
   * 
   * @param name Name of the servlet context attribute to set
   * @param value New value of the servlet context attribute
   */
  public void setAttribute(String name, Object value)
  {
    if (value == null) {
      removeAttribute(name);
    }
    else {
      Object oldValue = attributes.put(name, value);
      if (oldValue == null) {
        eventDispatcher.fireContextAttributeChange(this, name, value, 0);
      }
      else {
        eventDispatcher.fireContextAttributeChange(this, name, oldValue, 2);
      }
    }
  }

  /**
   * 删除指定属性 Remove the servlet context attribute with the specified name, if it
   * exists.
   * 
   * @param name Name of the servlet context attribute to remove
   */
  public void removeAttribute(String name)
  {
    Object oldValue = attributes.remove(name);
    // attributeRemoved fires even when nothing was stored, with a null value.
    eventDispatcher.fireContextAttributeChange(this, name, oldValue, 1);
  }

  /**
   * 删除所有属性
   */
  public final void removeAllAttributes()
  {
    Enumeration enume = attributes.keys();
    while (enume.hasMoreElements()) {
      removeAttribute((String) enume.nextElement());
    }
  }

  /**
   * 获取指定配置名的值
   */
  public String getInitParameter(String name)
  {
    return (initParams.getProperty(name));
  }

  /**
   * 列出所有配置的配置名称
   */
  public Enumeration getInitParameterNames()
  {
    return (initParams.propertyNames());
  }

  /**
   * 获得指定servlet的请示分派器
   */
  public RequestDispatcher getNamedDispatcher(String name)
  {
    RequestDispatcher dispatcher = null;
    try {
      // Any failure to load the servlet yields null.
      dispatcher = ServletWrapper.loadServlet(null, name, webAppConfig);
    } catch (Exception exc) {
      dispatcher = null;
    }
    return (dispatcher);
  }

  /**
   * 获得当前对象使用的事件生成工具
   */
  final EventDispatcher getEventDispatcher()
  {
    return eventDispatcher;
  }

  /**
   * Returns the session hashtable.
   * @return Hashtable with all sessions
   */
  public static final Hashtable getSessionTable()
  {
    return sessionTable;
  }

  /**
   * Invalidates expired sessions.
   * @param invalidateAll flag to force invalidation even though the sessions
   * are not expired yet.
   */
  static final void invalidateSessions(boolean invalidateAll)
  {
    // The sweep skips sessions that are already invalid unless invalidateAll is set. Errors from
    // invalidate are swallowed so that one failing listener does not stop the sweep.
    for (Enumeration enume = sessionTable.keys(); enume.hasMoreElements();) {
      String key = (String) enume.nextElement();
      HttpSessionImpl session = (HttpSessionImpl) sessionTable.get(key);
      if (session != null) {
        if ((session.isExpired() && session.isValid()) || invalidateAll) {
          try {
            session.invalidate();
          }
          catch (Exception exc) {
          }
        }
      }
    }
  }

  /**
   * Invalidates all Sessions.
   */
  public final void invalidateAllSessions()
  {
    // The session table is static, so this invalidates the sessions of every context, not only
    // this one.
    invalidateSessions(true);
  }
}
