/*
 * Resolves file references made inside a JSP, such as tag library descriptors, against the
 * directory of that JSP, and opens them through the servlet context.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.gzServletContext;

import java.io.FileNotFoundException;
import java.io.InputStream;

final class bJspServlet$FileResolver {
	String currPath = "";
	private final gzServletContext context;
	
	public bJspServlet$FileResolver(String absUri, gzServletContext context) {
		int i;
		// currPath keeps the trailing slash, so "/dir/page.jsp" gives "/dir/"; a URI with no slash
		// leaves it empty.
		if((i=absUri.lastIndexOf('/'))>=0) {
			currPath=absUri.substring(0, i+1);
		}
		this.context = context;
	}

	/**
	 * returns class path of the context for tag lib compilation
	 */
	String getTagLibCmpClassPath() {
		return context.getTagLibCmpClassPath();
	}



	public final InputStream resolveTagLibTLD(String file) throws FileNotFoundException {
		return resolveFile(file);
	}
	
	
	
	final String getFullPath(String file) {
		String absUri;
		// if absolute uri- don't resolve file 
		if(!file.startsWith("/")) {
			file = currPath+file;
		}

		// Relative names are joined to currPath and normalised, so "../x.tld" from "/dir/" becomes
		// "/x.tld". The result always starts with '/'.
		if(!(absUri = bJspServlet.normalizePath(file)).startsWith("/")) {
			absUri="/"+absUri;
		}
		
		return absUri;
	}
	
	public InputStream resolveFile(String file) throws FileNotFoundException {
		String absUri;
		absUri=getFullPath(file);
		
		return context.getResourceAsStream(absUri);
	}

}
