/*
 * Wraps one Servlet with its config, context, path and filter names. A top-level dispatcher (no
 * parent) calls servlet.init when built; a child made from a parent and a child path reuses the
 * parent's servlet, config, name and loader entry without a second init, and destroy on a child is
 * passed up to the top-level one, which destroys the servlet. include, forward and dispatch all
 * end in invoke, which calls servlet.service.
 */
package com.ElmeRen.HttpSrv;

import java.io.File;
import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import com.ElmeRen.HttpSrv.clsLdr.NamedTableEntry;
import com.ElmeRen.HttpSrv.clsLdr.PathClassLoader;
import com.ElmeRen.HttpSrv.util.MapEntry;

/**
 * Holds a servlet and dispatches requests to it.
 *
 */
public final class ServletRequestDispatcher implements RequestDispatcher {
  private final ServletRequestDispatcher parent;
  private final File file;
  private final long lastModified;
  private final NamedTableEntry classLoaderInfo;
  private final ServletConfigImpl servletConfig;
  /**
   * Null unless the loader entry has names; then a MapEntry rooted at "/" gets each name as a
   * filter name.
   */
  private MapEntry patterns;
  private boolean destroyed = false;
  public final boolean isDestroyed() {
    return destroyed;
  }


  public final String getServletName() {
    return this.servletConfig.getServletName();
  }

  public final long getLastModified() {
    return lastModified;
  }

  public final File getFile() {
    return this.file;
  }

  private final Servlet servlet;
  private final ServletContextImpl holder;
  private final String name;
  private final String path;
  private final String className;

  public final ServletContextImpl getContext() {
    return this.holder;
  }

  public final String getPath() {
    return this.path;
  }

  public boolean isStale() {
    // A missing servlet counts as stale; a class from the bootstrap loader (null) or from a loader
    // other than PathClassLoader never does, and a PathClassLoader is asked whether className was
    // modified.
    if (servlet == null) return true;
    ClassLoader cl = servlet.getClass().getClassLoader();
    if (cl == null) return false;
    else if (cl instanceof PathClassLoader)
      return ((PathClassLoader) cl).isModified(className);
    else return false;
  }

  ServletRequestDispatcher(ServletRequestDispatcher parent, String child) throws ServletException {
    // Passing the parent keeps the main constructor from calling init again on the shared servlet.
    this(parent.getServlet(), parent.servletConfig, parent.name, parent, child, null,
         System.currentTimeMillis(), parent.classLoaderInfo);
  }

  public ServletRequestDispatcher(Servlet servlet, ServletConfigImpl servletConfig, String name,
                                  String urlPattern, NamedTableEntry loader) throws ServletException {
    this(servlet, servletConfig, name, null, urlPattern, null, System.currentTimeMillis(), loader);
  }

  public MapEntry getPatterns() {
    return patterns;
  }

  public ServletRequestDispatcher(Servlet servlet, ServletConfigImpl servletConfig, String name,
                                  ServletRequestDispatcher parent, String path, File cachedFile, long lastModified,
                                  NamedTableEntry loader) throws ServletException {
    className = servlet.getClass().getName();
    this.parent = parent;
    this.classLoaderInfo = loader;
    this.servletConfig = servletConfig;
    if (loader != null && loader.getNames() != null) {
      this.patterns = new MapEntry("/", 5, null);
      String[] names = loader.getNames();
      for (int i = 0; i < names.length; ++i) {
        this.patterns.addFilterName(names[i]);
      }
    }
    this.file = cachedFile;
    if (cachedFile != null) {
      // With a cached file, its own timestamp is used and the lastModified argument is ignored;
      // the shorter constructors pass no file and the current time.
      this.lastModified = cachedFile.lastModified();
    } else {
      this.lastModified = lastModified;
    }
    this.servlet = servlet;
    if (parent == null) {
      servlet.init(servletConfig);
    }
    this.holder = servletConfig.getContext();
    this.name = name;
    this.path = path;
  }

  public Servlet getServlet() {
    return servlet;
  }


  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    // include and forward pass no HttpRequestImpl, so invoke leaves the servlet path alone for
    // them.
    dispatch(request, response, null);
  }

  public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    // the forward target answers alone: what the caller wrote is dropped
    response.resetBuffer();
    dispatch(request, response, null);
  }

  public void dispatch(ServletRequest request, ServletResponse response, HttpRequestImpl hreq) throws ServletException, IOException {
    // The servlet path set during the call is this dispatcher's own path.
    invoke(request, response, hreq, path);
  }

  public final void invoke(ServletRequest request, ServletResponse response, HttpRequestImpl hreq, String servletpath) throws ServletException, IOException {
    String path = null;
    // The mapped path is set to this dispatcher's path, and the request's previous servlet path is
    // saved before servletpath replaces it.
    if (hreq != null) {
      hreq.setMappedPath(this.path);
      path = hreq.getServletPath();
      hreq.setServletPath(servletpath);
    }
    try {
      servlet.service(request, response);
    } finally {
      // Restored in finally, so the caller sees its own servlet path again even if service throws.
      if (hreq != null) hreq.setServletPath(path);
    }
  }

  public final void removeMappingOfType(int type) {
    this.holder.getClassLoader().removeMappingOfType(type, path);
  }

  public final void unload() {
    // The JSP mapping (type 7) of this path is removed before destroy runs.
    removeMappingOfType(7);
    destroy();
  }

  //marks this destroyed, then destroys the parent, or the servlet itself when there is no parent.
  public final void destroy() {
    // The flag is set on the child as well as on the top-level dispatcher the call reaches.
    destroyed = true;
    if (this.parent != null) {
      this.parent.destroy();
      return;
    } else {
      if (ServerLogger.isDebugMode()) {
        StringBuffer b = new StringBuffer(128);
        b.append("destroySlt").append(" ").append(getServletName());
        ServerLogger.logDebug(b.toString());
      }
      this.servlet.destroy();
    }
  }
}
