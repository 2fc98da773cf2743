package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.clsLdr.DelegatingClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.NamedTable;
import com.ElmeRen.HttpSrv.clsLdr.WebAppConfig;
import com.ElmeRen.jspCompiler.gzJspComponent;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * Adds JSP, unload, reload, filter and per-filter FilterHolder access to WebAppProvider;
 * getParent lets contexts nest.
 */
public interface ServerContext extends WebAppProvider {

    public gzJspComponent getJspComponent();

    public String getTempDir();

    public ServerContext getParent();

    /**
     * Returns a dispatcher for the given path.
     */
    public ServletRequestDispatcher service(String path) throws ServletException,IOException;

    public void setForceReload(boolean forceReload);
    public boolean loadTagLibraries(String path,String uri,Hashtable results,boolean refresh);
    /**
     * The Vectors passed to unloadComponents, unloadJsps, unloadFilters and unloadServlets collect
     * the errors raised while unloading.
     */
    public boolean unloadComponents(boolean preload,Vector errors);
    boolean unloadJsps(Vector errors);
    boolean unloadFilters(Vector errors);
    boolean unloadServlets(boolean preload,Vector errors);
    public Vector unload();
    public String getServletsDir();
    Hashtable getServletWrappers();
    String getMimeType(String extension);
    String getName();
    String getDocBase();
    void reload();
    long getLastModified();
    DelegatingClassLoader getCompiledCache();
    WebAppConfig getClassLoader();
    /**
     * Filter holders are set and read by filter name.
     */
    public void setFilterHolder(String filterName,FilterHolder h) ;
    public FilterHolder getFilterHolder(String filterName);
    public NamedTable getFilter(String filterName);
    
}
