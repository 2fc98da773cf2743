package com.ElmeRen.HttpSrv;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.Servlet;

import com.ElmeRen.HttpSrv.clsLdr.DelegatingClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.LoaderSettings;
import com.ElmeRen.HttpSrv.clsLdr.NamedTableEntry;
import com.ElmeRen.HttpSrv.clsLdr.PathClassLoader;
import com.ElmeRen.HttpSrv.util.MapEntry;
import com.ElmeRen.jspCompiler.JspServletLoader;

final public class ServletWrapper {
	private ServletRequestDispatcher servlet = null;
	
    public ServletRequestDispatcher getServlet() {
        return servlet;
    }
    private void setServlet(ServletRequestDispatcher servlet) {
        this.servlet = servlet;
    }
	
    /**
     * A missing servlet is always stale. With modification checks off, a loaded servlet is never
     * reloaded.
     */
    private final boolean isStale() {
    	if (getServlet() == null)  return true;
    	if (!LoaderSettings.checkModified) return false;
        return getServlet().isStale();
    }
	/**
	 * Returns the dispatcher for the named servlet, loading or reloading the servlet when needed.
	 */
	public static synchronized ServletRequestDispatcher loadServlet(MapEntry pathPref, String servletName, ServerContext context) throws javax.servlet.ServletException, java.io.IOException {
		
		String urlPath = pathPref == null ? "" :pathPref.getMatchPath(); // the mapped URL path, the servlet path of its requests
		// Wrappers are cached in the context's servlet wrapper table under the servlet name.
		ServletWrapper servletWrapper = (ServletWrapper) context.getServletWrappers().get(servletName);

		if ( null == servletWrapper ) {
		    servletWrapper = new ServletWrapper();
		}
		boolean bigChange = false;
		if (LoaderSettings.jspBeanAutoReload) {
		   //with jspBeanAutoReload a modified cache forces a reload
		   bigChange = context.getCompiledCache().checkModified();
		}

		if ( bigChange || servletWrapper.isStale()) {
			if (servletWrapper.getServlet() != null) {
				Servlet currentServlet = servletWrapper.getServlet().getServlet();
				if (null != currentServlet) {
					ClassLoader loader = currentServlet.getClass().getClassLoader();	
					ServletRequestDispatcher cs = servletWrapper.getServlet();
					if (null != cs) {
					    // Cleared before destroy, so if destroy throws the wrapper stays empty and
					    // the next call reloads.
					    servletWrapper.setServlet(null);
						cs.destroy();
						if (null != loader) {
							if  (loader instanceof PathClassLoader) {
								// Without jspBeanAutoReload only the path loader is refreshed. With it
								// the whole context is recompiled.
								if (!LoaderSettings.jspBeanAutoReload) {
									PathClassLoader ploader = (PathClassLoader) loader;
									ploader.refresh();
								}
							}
						}
						if (LoaderSettings.jspBeanAutoReload) {
							context.unloadComponents(true, new Vector());
						}
					}
					
				}
			}
			NamedTableEntry servletURI = context.getClassLoader().getServlet(servletName); 
			if (null == servletURI) {
				throw new IllegalArgumentException("Can't find servlet alias " + servletName);
			}
			servletWrapper.initServlet(servletName, urlPath, context,  servletURI);
			
			Hashtable servlets= context.getServletWrappers();
			synchronized(servlets) {
			   servlets.put(servletName, servletWrapper);
			}

		}
		// Compares references, so a dispatcher built for another path object gets a fresh wrapper
		// bound to this path.
		if (urlPath != servletWrapper.getServlet().getPath()) {
 		    return new ServletRequestDispatcher( servletWrapper.getServlet(), urlPath );
		}else {
			return servletWrapper.getServlet();
		}
	}
	private synchronized void initServlet(String servletName, String urlPath, ServerContext context, NamedTableEntry se) throws javax.servlet.ServletException, java.io.IOException {

		try {
			String clazzName = se.getName();
			ServletConfigImpl config = new ServletConfigImpl(servletName, se.getTable(),context);
			if (null != clazzName) {
				DelegatingClassLoader loader = context.getCompiledCache();
				// Refreshes the compiled cache first, so the class loaded below is the current
				// build.
				if (loader.checkModified()) {
					loader.refresh();
				}
				Class clz = loader.loadClass(clazzName);
				if (null != clz) {
					Servlet servlet =(Servlet) clz.newInstance();
					setServlet(new ServletRequestDispatcher(servlet,config , "", urlPath,se));
				}else {
					throw new java.io.IOException("can't find class for " + servletName + " class name " + clazzName);
				}
			} else {
				setServlet(loadJsp( se, context));
			}
		}catch (IOException e) {
			throw e;
		}
		catch (Exception e2) {
			throw new gzHttpException(500, "Generic error", "No description", "", e2, false);
		}

	}
	/**
	Loads the JSP servlet for the entry and registers it with the context's class loader.
	*/
	public static ServletRequestDispatcher loadJsp(NamedTableEntry servletURI,ServerContext context) throws javax.servlet.ServletException, java.io.IOException{
		ServerContext serverContext = context;
		ServletRequestDispatcher servletContainer = JspServletLoader.loadServlet(servletURI.getLocation(), serverContext ); 
		//register in loader so it is not loaded again per request
		serverContext.getClassLoader().addMapping(servletURI.getLocation(), 7, servletContainer); 
		return servletContainer;
	}
	private ServletWrapper() {
		//no public instances
	}

    /**
     * Returns every key of the servlet wrapper table.
     */
    public static Vector getServletNames(ServerContext context){
	    Vector servlets= new Vector(5);
		Hashtable t = context.getServletWrappers();
		Enumeration keysE = t.keys();
		while ( keysE.hasMoreElements()) 
			servlets.addElement(keysE.nextElement());
		return servlets;
	}

}
