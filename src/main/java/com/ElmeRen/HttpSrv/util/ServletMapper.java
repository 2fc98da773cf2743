package com.ElmeRen.HttpSrv.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.ElmeRen.HttpSrv.WarDeployer;
import com.ElmeRen.HttpSrv.clsLdr.ByteBudget;

/**
 * The URL pattern table of a web application: one MapEntry per pattern. A request path is
 * matched against the path itself and then each of its parent folders, with and without the
 * trailing '/', so "/a/b/c.html" tries "/a/b/c.html", "/a/b/", "/a/b", "/a/", "/a", "/".
 * Cached file entries (type 6) count their bytes in the shared ByteBudget until removed.
 */
public final class ServletMapper {
	private final Hashtable entries = new Hashtable();
	private final ByteBudget budget;

	public ServletMapper(ByteBudget budget) {
		this.budget = budget;
	}

	/**
	 * The candidate patterns for path, most specific first.
	 */
	private static final Vector candidates(String path) {
		Vector result = new Vector();
		result.addElement(path);
		for (int i = path.length() - 1; i >= 0; i--) {
			if (path.charAt(i) == '/') {
				String dir = path.substring(0, i + 1);
				if (!dir.equals(path)) {
					result.addElement(dir);
				}
				if (i > 0) {
					result.addElement(path.substring(0, i));
				}
			}
		}
		return result;
	}

	/**
	 * As candidates, with path taken as a folder: a "/x/*" pattern, kept as "/x/", covers "/x" too.
	 */
	private static final Vector folderCandidates(String path) {
		return candidates(path.endsWith("/") ? path : path + "/");
	}

	/**
	 * The entry of the longest pattern that matches path, or null.
	 */
	public final MapEntry getEntry(String path) {
		return lookupEntry(path, true);
	}

	/**
	 * With prefixMatch false only the entry stored under exactly path; otherwise the best match
	 * as getEntry.
	 */
	public final MapEntry lookupEntry(String path, boolean prefixMatch) {
		if (path == null) {
			return null;
		}
		if (!prefixMatch) {
			return (MapEntry) entries.get(path);
		}
		Vector c = candidates(path);
		for (int i = 0; i < c.size(); i++) {
			MapEntry e = (MapEntry) entries.get(c.elementAt(i));
			// a cached file (type 6) answers its own path only, not the paths below it
			if (e != null && (i == 0 || e.getType() != 6)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * As getEntry, but a settings entry (type 5, e.g. "/a/" of a filter on "/a/*") gives way to a
	 * shorter pattern with a target (a servlet on "/a/*", kept as "/a").
	 */
	public final MapEntry findTarget(String path) {
		MapEntry first = null;
		Vector c = candidates(path);
		for (int i = 0; i < c.size(); i++) {
			MapEntry e = (MapEntry) entries.get(c.elementAt(i));
			if (e != null && i > 0 && e.getType() == 6) {
				continue; // a cached file answers its own path only
			}
			if (e != null && e.getType() != 5) {
				return e;
			}
			if (first == null) {
				first = e;
			}
		}
		return first;
	}

	/**
	 * The entry of the longest matching pattern that has a security constraint, or null.
	 */
	public final MapEntry findSecured(String path) {
		Vector c = folderCandidates(path);
		for (int i = 0; i < c.size(); i++) {
			MapEntry e = (MapEntry) entries.get(c.elementAt(i));
			if (e != null && e.isSecured()) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The JSP exec setting (1 allow, 2 disallow) of the longest matching pattern that has one,
	 * else 0.
	 */
	public final byte findJspExec(String path) {
		Vector c = candidates(path);
		for (int i = 0; i < c.size(); i++) {
			MapEntry e = (MapEntry) entries.get(c.elementAt(i));
			if (e != null && e.getJspExec() != 0) {
				return e.getJspExec();
			}
		}
		return 0;
	}

	/**
	 * Every entry with filter names whose pattern matches path, the most general first, then the
	 * "*.ext" entry for the path's extension.
	 */
	public final Vector findFiltered(String path) {
		Vector result = new Vector();
		Vector c = folderCandidates(path);
		for (int i = c.size() - 1; i >= 0; i--) {
			MapEntry e = (MapEntry) entries.get(c.elementAt(i));
			if (e != null && e.getFilterNames() != null && !result.contains(e)) {
				result.addElement(e);
			}
		}
		int dot = path.lastIndexOf('.');
		if (dot > path.lastIndexOf('/')) {
			MapEntry e = (MapEntry) entries.get("*" + path.substring(dot));
			if (e != null && e.getFilterNames() != null) {
				result.addElement(e);
			}
		}
		return result;
	}

	/**
	 * Stores a new entry under pattern. The filters, security and JSP exec setting of an entry it
	 * replaces stay with the pattern; replaced cached content gives its bytes back.
	 */
	public final synchronized MapEntry addEntry(String pattern, int type, Object target) {
		MapEntry entry = new MapEntry(pattern, type, target);
		putEntry(pattern, entry);
		return entry;
	}

	/**
	 * Stores entry under pattern as addEntry does.
	 */
	public final synchronized void putEntry(String pattern, MapEntry entry) {
		MapEntry old = (MapEntry) entries.put(pattern, entry);
		if (old != null && old != entry) {
			entry.copySettings(old);
			release(old);
		}
	}

	private final void release(MapEntry old) {
		ResourceEntry res = old.getResource();
		if (res != null && budget != null) {
			budget.releaseBuffer(res);
		}
	}

	/**
	 * A virtual path: requests under pattern are served from the folder target.
	 */
	public final MapEntry addVirtualPathEntry(String pattern, String target) {
		return addEntry(pattern, 3, target);
	}

	/**
	 * A deployed war under the context path pattern.
	 */
	public final MapEntry addWarEntry(String pattern, WarDeployer deployer) {
		return addEntry(pattern, 0, deployer);
	}

	/**
	 * Maps servlet servletName to pattern and returns the new entry.
	 */
	public final MapEntry addServletEntry(String pattern, String servletName) {
		return addEntry(pattern, 1, servletName);
	}

	/**
	 * Adds filterName to the filters of pattern ("/a/*" is kept as "/a/"), creating a settings
	 * entry (type 5) when the pattern has none.
	 */
	public final synchronized void addFilterMapping(String pattern, String filterName) {
		if (pattern.endsWith("/*")) {
			pattern = pattern.substring(0, pattern.length() - 1);
		}
		MapEntry e = (MapEntry) entries.get(pattern);
		if (e == null) {
			e = new MapEntry(pattern, 5, null);
			entries.put(pattern, e);
		}
		e.addFilterName(filterName);
	}

	/**
	 * Sets the JSP exec setting of pattern, creating a settings entry when the pattern has none.
	 */
	public final synchronized void addJspConfig(String pattern, byte type) {
		MapEntry e = (MapEntry) entries.get(pattern);
		if (e == null) {
			e = new MapEntry(pattern, 5, null);
			entries.put(pattern, e);
		}
		e.setJspExec(type);
	}

	/**
	 * Clears the JSP exec setting of pattern; a settings entry left with nothing is removed.
	 */
	public final synchronized void removeJspConfig(String pattern) {
		MapEntry e = (MapEntry) entries.get(pattern);
		if (e == null) {
			return;
		}
		e.setJspExec((byte) 0);
		removeIfUnused(pattern);
	}

	/**
	 * Removes the entry of pattern when it is a settings entry (type 5) left with no filters,
	 * security or JSP exec setting.
	 */
	public final synchronized void removeIfUnused(String pattern) {
		MapEntry e = (MapEntry) entries.get(pattern);
		if (e != null && e.getType() == 5 && !e.hasSettings()) {
			entries.remove(pattern);
		}
	}

	/**
	 * Removes the entry of pattern if it has the given type. Filters, security and JSP exec
	 * setting stay with the pattern in a settings entry.
	 */
	public final synchronized void removeEntry(String pattern, int type) {
		MapEntry e = (MapEntry) entries.get(pattern);
		if (e == null || e.getType() != type) {
			return;
		}
		entries.remove(pattern);
		release(e);
		if (type != 5 && e.hasSettings()) {
			MapEntry keep = new MapEntry(pattern, 5, null);
			keep.copySettings(e);
			entries.put(pattern, keep);
		}
	}

	/**
	 * A copy of the table, pattern to MapEntry, safe to walk while entries change.
	 */
	public final synchronized Hashtable getAllEntries() {
		return (Hashtable) entries.clone();
	}

	/**
	 * Calls v for every entry.
	 */
	public final void visitAll(NodeVisitor v) {
		Hashtable all = getAllEntries();
		Enumeration keys = all.keys();
		while (keys.hasMoreElements()) {
			String pattern = (String) keys.nextElement();
			v.visit(pattern, (MapEntry) all.get(pattern));
		}
	}

	/**
	 * Calls v for every entry holding cached content (type 6).
	 */
	public final void visitEntries(NodeVisitor v) {
		Hashtable all = getAllEntries();
		Enumeration keys = all.keys();
		while (keys.hasMoreElements()) {
			String pattern = (String) keys.nextElement();
			MapEntry e = (MapEntry) all.get(pattern);
			if (e.getType() == 6) {
				v.visit(pattern, e);
			}
		}
	}
}
