package com.ElmeRen.HttpSrv.util;

/**
 * Called by ServletMapper for each mapping it walks, with the URL pattern and its entry.
 */
public interface NodeVisitor {
	void visit(String pattern, MapEntry entry);
}
