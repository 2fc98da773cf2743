package com.ElmeRen.HttpSrv.util;

import java.util.Vector;

import com.ElmeRen.HttpSrv.FilterHolder;
import com.ElmeRen.HttpSrv.ServerContext;
import com.ElmeRen.HttpSrv.ServletRequestDispatcher;
import com.ElmeRen.HttpSrv.WarDeployer;
import com.ElmeRen.HttpSrv.clsLdr.ConfigEntry;

/**
 * One URL pattern of a web application and what it maps to. The type tells the kind of target:
 * 0 deployed war (WarDeployer), 1 servlet (servlet name), 2 CGI directory, 3 virtual path
 * directory, 5 nothing but the settings below, 6 cached file content (ResourceEntry), 7 compiled
 * JSP (ServletRequestDispatcher). Besides its target an entry carries the filter names mapped to
 * the pattern, the roles and login config of a security constraint, and a JSP exec setting
 * (0 don't care, 1 allow, 2 disallow).
 */
public final class MapEntry {
	private final String prefix;
	private final String matchPath;
	private final int type;
	private final Object target;

	private ServletRequestDispatcher servlet;
	private WarDeployer warDeployer;

	private String[] filterNames;
	private FilterMapping[] filters;
	private ServerContext context;

	private Vector roles;
	private ConfigEntry loginConfig;

	private byte jspExec;

	/**
	 * pattern is kept as given; the part a request path must start with drops a trailing "*"
	 * ("/a/*" matches under "/a/").
	 */
	public MapEntry(String pattern, int type, Object target) {
		this.prefix = pattern;
		this.matchPath = pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
		this.type = type;
		this.target = target;
		if (target instanceof ServletRequestDispatcher) {
			servlet = (ServletRequestDispatcher) target;
		}
		if (target instanceof WarDeployer) {
			warDeployer = (WarDeployer) target;
		}
	}

	/**
	 * Takes over the filter names, security and JSP exec setting of other where this entry has
	 * none, used when a new entry replaces another under the same pattern.
	 */
	final void copySettings(MapEntry other) {
		if (filterNames == null) {
			filterNames = other.filterNames;
		}
		if (roles == null) {
			roles = other.roles;
			loginConfig = other.loginConfig;
		}
		if (jspExec == 0) {
			jspExec = other.jspExec;
		}
	}

	/**
	 * True when the entry carries anything besides its target.
	 */
	final boolean hasSettings() {
		return filterNames != null || roles != null || jspExec != 0;
	}

	public final int getType() {
		return type;
	}

	/**
	 * The URL pattern this entry is stored under.
	 */
	public final String getPrefix() {
		return prefix;
	}

	public final String getMatchPath() {
		return matchPath;
	}

	public final Object getTarget() {
		return target;
	}

	/**
	 * The target text: servlet name (type 1) or directory (types 2 and 3); null for other targets.
	 */
	public final String getPath() {
		return target instanceof String ? (String) target : null;
	}

	public final ServletRequestDispatcher getServlet() {
		return servlet;
	}

	public final void setServlet(ServletRequestDispatcher servlet) {
		this.servlet = servlet;
	}

	public final ResourceEntry getResource() {
		return target instanceof ResourceEntry ? (ResourceEntry) target : null;
	}

	public final WarDeployer getWarDeployer() {
		return warDeployer;
	}

	public final void setWarDeployer(WarDeployer deployer) {
		this.warDeployer = deployer;
	}

	/**
	 * A war is known by the context path it is deployed under.
	 */
	public final String getWarName() {
		return prefix;
	}

	public final java.io.File getWarFile() {
		return warDeployer == null ? null : warDeployer.getWarFile();
	}

	public final byte getJspExec() {
		return jspExec;
	}

	final void setJspExec(byte jspExec) {
		this.jspExec = jspExec;
	}

	// ---- filters

	/**
	 * Adds a filter name at the end of the chain; filters are built again on next use.
	 */
	public final synchronized void addFilterName(String filterName) {
		if (filterNames == null) {
			filterNames = new String[] { filterName };
		} else {
			String[] temp = new String[filterNames.length + 1];
			System.arraycopy(filterNames, 0, temp, 0, filterNames.length);
			temp[filterNames.length] = filterName;
			filterNames = temp;
		}
		filters = null;
	}

	/**
	 * Takes a filter name out of the chain; with none left the entry has no filters.
	 */
	public final synchronized void removeFilterName(String filterName) {
		Vector kept = new Vector();
		for (int i = 0; filterNames != null && i < filterNames.length; i++) {
			if (!filterNames[i].equals(filterName)) {
				kept.addElement(filterNames[i]);
			}
		}
		filterNames = null;
		if (kept.size() > 0) {
			filterNames = new String[kept.size()];
			kept.copyInto(filterNames);
		}
		filters = null;
	}

	public final String[] getFilterNames() {
		return filterNames;
	}

	/**
	 * Filters built by initialize, in mapping order.
	 */
	public final FilterMapping[] getFilters() {
		return filters;
	}

	/**
	 * A request in another context than the one the filters were built for builds them again.
	 */
	public final void setContext(ServerContext ctx) {
		if (context != ctx) {
			context = ctx;
			filters = null;
		}
	}

	/**
	 * True when the filters are not built yet or one of them has stale classes.
	 */
	public final boolean needsInit() {
		FilterMapping[] f = filters;
		if (f == null) {
			return true;
		}
		for (int i = 0; i < f.length; i++) {
			if (f[i].isStale()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Obtains a running filter for each name from the context (see FilterHolder.obtainFilter).
	 */
	public final synchronized void initialize(ServerContext ctx) throws Exception {
		String[] names = filterNames;
		FilterMapping[] built = new FilterMapping[names == null ? 0 : names.length];
		for (int i = 0; i < built.length; i++) {
			built[i] = new FilterMapping(names[i], FilterHolder.obtainFilter(names[i], ctx));
		}
		context = ctx;
		filters = built;
	}

	// ---- security

	public final boolean isSecured() {
		return roles != null;
	}

	public final Vector getRoles() {
		return roles;
	}

	public final ConfigEntry getLoginConfig() {
		return loginConfig;
	}

	/**
	 * null roles removes the constraint.
	 */
	public final void setSecurity(Vector roles, ConfigEntry loginConfig) {
		this.roles = roles;
		this.loginConfig = loginConfig;
	}

	public String toString() {
		return prefix + " -> " + target;
	}
}
