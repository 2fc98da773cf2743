package com.ElmeRen.HttpSrv.util;

import javax.servlet.Filter;

import com.ElmeRen.HttpSrv.FilterHolder;

/**
 * One filter of a mapping's chain: the filter name from web.xml and the holder that keeps the
 * running filter instance of the web application.
 */
public final class FilterMapping {
	private final String name;
	private final FilterHolder holder;

	public FilterMapping(String name, FilterHolder holder) {
		this.name = name;
		this.holder = holder;
	}

	public final String getName() {
		return name;
	}

	public final Filter getFilter() {
		return holder.getFilter();
	}

	/**
	 * True when the filter's classes changed and the holder must be obtained again.
	 */
	public final boolean isStale() {
		return holder.isStale();
	}
}
