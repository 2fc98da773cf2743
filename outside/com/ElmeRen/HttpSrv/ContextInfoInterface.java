/*
 * Defines what the server needs from a web application context: its parsed config, class loader
 * and class path, its document root, its servlet and filter registries, and its JSP compiler with
 * the compiler's temp directories. getRootContext returns the topmost context of a chain.
 */
package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.clsLdr.gzGenClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.xmlCfg;
import com.ElmeRen.HttpSrv.clsLdr.xmlCfg.FilterLoadInfo;
import com.ElmeRen.jspCompiler.gzJspComponent;

import java.util.Hashtable;

public interface ContextInfoInterface extends gzIWebAppContextHolder {
	public xmlCfg getWebAppConfig();
	public gzGenClassLoader getGenClassLoader();
	public boolean isWAR();
	public long getWapCreationTimeStamp();
	public void reloadClassLoader();
	public String getDocRoot();
	public String getTagLibClassPath();
	public Hashtable getServletHolder();
	/**
	 * Returns whether a servlet registered under the name was found and unloaded.
	 */
	public boolean unloadServletByName(String servandMappingName);
	public FilterInfoBag getLoadedFilterBag(String key);
	public void putLoadedFilterBag(String key, FilterInfoBag value);
	public FilterLoadInfo getFilterLoadInfo(String filterName);
	public gzJspComponent getJspCompiler();
	public String getJspTempDir();
	public String getJspTempTagCmpDir();
	public ContextInfoInterface getRootContext();
}
