package com.ElmeRen.HttpSrv;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

final public class ServletConfigImpl implements ServletConfig {
	private final ServletContextImpl servletContext;

	private final Hashtable initParams;

	private final String servletName;

	public ServletConfigImpl(String servletName, Hashtable initParams, WebAppProvider servletContext) {
		this.servletContext = servletContext.getWebApp();
		if (initParams != null) {
			this.initParams = initParams;
		} else {
			this.initParams = new Hashtable();
		}
		this.servletName = servletName;
	}

	/**
	 * Returns the servlet context this configuration belongs to.
	 */
	public final ServletContextImpl getContext() {
		return servletContext;
	}

	/**
	 * Get the servlet context.
	 */
	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * Get a String init parameter with the given name, or null if not found.
	 */
	public String getInitParameter(String key) {
		return (String) initParams.get(key);
	}

	/*
	 * Returns the names of the servlet's initialization parameters as String
	 * objects, or an empty Enumeration if the servlet has no initialization
	 * parameters.
	 */
	public Enumeration getInitParameterNames() {
		return initParams.keys();
	}

	/**
	 * Returns the name of the servlet.
	 */
	public String getServletName() {
		return servletName;
	}
}
