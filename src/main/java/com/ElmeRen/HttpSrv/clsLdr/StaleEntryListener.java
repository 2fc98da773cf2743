package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.HttpSrv.util.MapEntry;
import com.ElmeRen.HttpSrv.util.NodeVisitor;
import com.ElmeRen.HttpSrv.util.ResourceEntry;

/**
 * Removes configuration about those contents which are no longer used.
 */
class StaleEntryListener implements NodeVisitor {
	private final ByteBudget loader;
	private final WebAppConfig settings;

	StaleEntryListener(ByteBudget loader, WebAppConfig settings) {
		this.loader = loader;
		this.settings = settings;
	}

	/**
	 * Releases the entry's resource and removes its static mapping
	 * once the resource is no longer used.
	 */
	public void visit(String key, MapEntry v) {
		// Calls with no entry or no resource are ignored.
		if (v == null)
			return;

		ResourceEntry resource = v.getResource();
		if (resource == null)
			return;

		// The type 6 mapping for key is removed only when release() returns 0.
		if (resource.release() == 0) {
			//Removing unused static content from mapping.
			settings.removeMappingOfType(6, key);
		}
	}
}
