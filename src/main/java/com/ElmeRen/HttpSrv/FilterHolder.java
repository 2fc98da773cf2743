package com.ElmeRen.HttpSrv;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import com.ElmeRen.HttpSrv.clsLdr.NamedTable;
import com.ElmeRen.HttpSrv.clsLdr.PathClassLoader;

/**
 * An instance for holding a filter. This object is resposible for allocating
 * the filter, and destroying it when it is replaced.
 */

public   final class FilterHolder {

	private Filter filter;

	private static final Object lock = new Object();

	public final Filter getFilter() {
		return filter;
	}

	/**
	 * check if this filter should be destroyed and re-created fresh through
	 * request to obtainFilter method
	 * 
	 * @return true if filter is stale.
	 */
	public final boolean isStale() {
		if (filter == null) {
			return true;
		}
		ClassLoader loader = filter.getClass().getClassLoader();
		if (loader == null) {
			return false;
		} else if (loader instanceof PathClassLoader) {
			return ((PathClassLoader) loader).isStale();
		} else {
			return false;
		}
	}

	/**
	 * Retrieve filter holder by name. A new filter instance is created and
	 * initialized if there is none yet or the existing one is stale.
	 * 
	 * @param path
	 * @param server
	 * @return a filter holder
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws ServletException
	 * @throws IllegalAccessException
	 * @throws IOException
	 */
	public static final FilterHolder obtainFilter(String path,
			ServerContext server) throws ClassNotFoundException,
			InstantiationException, ServletException, IllegalAccessException,
			IOException {
		FilterHolder filterHolder = server.getFilterHolder(path);
		if (filterHolder == null || filterHolder.isStale()) {
			if (filterHolder != null && filterHolder.getFilter() != null) {
				// try to reload classes if the filter belongs to
				// a classloader
				ClassLoader loader = filterHolder.getFilter().getClass()
						.getClassLoader();
				if (loader != null && loader instanceof PathClassLoader) {
					server.reload();
				}
			}
			NamedTable filter = server.getFilter(path);
			if (filter == null) {
				throw new IllegalArgumentException("Can't find servlet alias "
						+ path);
			}
			if (filterHolder == null) {
				filterHolder = new FilterHolder(server);
			}
			synchronized (lock) {
				FilterHolder lastholder = server
						.getFilterHolder(path);
				if (lastholder == null || lastholder.isStale()) {
					filterHolder.initFilter(path, filter);
					server.setFilterHolder(path, filterHolder);
				} else {
					filterHolder = lastholder;
				}
			}
		}
		return filterHolder;
	}

	private final ServerContext registry; // needed to look up filter
											// instances.

	private final synchronized void initFilter(String path,
			NamedTable map) throws ClassNotFoundException,
			InstantiationException, ServletException, IllegalAccessException,
			IOException {
		String servletClass = map.getName();
		FilterConfigImpl config = new FilterConfigImpl(path, map.getTable(),
				registry.getWebApp());
		Class res = registry.getCompiledCache().loadClass(servletClass);
		if (res == null) {
			throw new IOException("can't find filter class for " + path
					+ " class name " + servletClass);
		}
		Filter tmp = (Filter) res.newInstance();
		tmp.init(config);

		try {
			if (filter != null) {
				filter.destroy();
			}
		} catch (Throwable e) {
			ServerLogger.logError("Warning: caught exception when destroy "
					+ "filter " + path + " upon auto reload ", e);
		}
		filter = tmp;

	}

	private FilterHolder(ServerContext registry) {
		this.registry = registry;
	}
}
