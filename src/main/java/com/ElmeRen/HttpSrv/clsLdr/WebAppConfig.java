/*
 * Loads a web application's deployment descriptor into in-memory tables, lets callers edit them,
 * and writes them back as web.xml. loadWebXml reads the descriptor once. It first registers the
 * form-login servlet and then fills the servlet, mapping, filter, session, MIME, welcome,
 * listener, error-page, context-param, login and security tables in a fixed order. Path mappings,
 * URL filter mappings and security entries live in a ServletMapper. Extension mappings, servlets
 * and the other settings sit in Hashtables and Vectors on this object. save walks the same tables
 * and writes hand-built tags; a non-null ServerConfig is told to apply and load after parsing and
 * to save after writing.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.HttpSrv.ServerLogger;
import com.ElmeRen.HttpSrv.NamedHolder;
import com.ElmeRen.HttpSrv.WarDeployer;
import com.ElmeRen.HttpSrv.ServerContext;
import com.ElmeRen.HttpSrv.util.MapEntry;
import com.ElmeRen.HttpSrv.util.ServletMapper;
import com.ElmeRen.util.AttributeParser;
import com.ElmeRen.util.NodeList;
import com.ElmeRen.util.NodeMap;
import com.ElmeRen.util.XmlParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/*
 * Models the web.xml configuration of a web application:
 * parses it into servlet, filter, mapping and security tables
 * and writes those tables back out as web.xml.
 */

public class WebAppConfig {
	/**
	 * Static, so this switch is shared by every instance. registerJspServlet reads it at call
	 * time, so clearing it later does not remove a *.jsp mapping that was already added.
	 */
	public static boolean jspEnabled = true;

	/**
	 * Descriptor source and its character encoding. Both are handed to the AttributeParser in
	 * loadWebXml and are not read anywhere else here.
	 */
	final Reader reader;
	final String encoding;
	/**
	 * May be null; each call into it in this class is guarded by a null check.
	 */
	private final ServerConfig serverConfig;

	public final ServerConfig getServerConfig() {
		return serverConfig;
	}

	/**
	 * The reader is only stored here, not read; parsing waits until loadWebXml is called.
	 */
	public WebAppConfig(Reader config, String enc, ByteBudget budget, ServerConfig serverConfig) {
		// The mapper and the cache methods below share one ByteBudget, so a change made through
		// either is seen by both.
		mapper = new ServletMapper(budget);
		this.serverConfig = serverConfig;
		reader = config;
		encoding = enc;
		this.budget = budget;
	}

	/**
	 * Maps the "*.jsp" extension to the name "jspServlet", which addServletMappingEntry rewrites
	 * to JSP_SERVLET_NAME. The servlet under that name is registered separately by
	 * addDefaultJspServlet.
	 */
	public final void registerJspServlet() {
		if (jspEnabled) {
			addServletMappingEntry("*.jsp", "jspServlet");
		}
	}

	/**
	 * Besides the declared exceptions, a non-numeric session-timeout throws NumberFormatException,
	 * and a name/value tag without text throws NullPointerException from Hashtable.put. Either one
	 * ends the load with the tables partly filled and the serverConfig steps skipped.
	 */
	public final void loadWebXml() throws java.io.IOException, XmlParseException {
		// Registered before parsing, so the form-login endpoint exists even when the descriptor
		// yields no web-app node. A web.xml servlet named j_security_check replaces this entry,
		// since putServlet overwrites by name.
		putServlet("j_security_check", new NamedTableEntry("com.ElmeRen.HttpSrv.FormAuthServlet", null, null));
		addServletMappingEntry("/j_security_check", "j_security_check");

		AttributeParser parser = new AttributeParser(reader, encoding, false);
		 
		NodeMap root = parser.parse();
		// If this lookup throws, the exception is swallowed and root stays the node returned by
		// parse, so the sections below are then looked up directly under that node.
		try {
			root = root.getNode("web-app").getNode(0);
		} catch (Exception e) {
		}
		 
		// Reached when parse or getNode(0) yields null; the form-login servlet and its mapping
		// registered above remain.
		if (root == null) {
			return;
		}

		// Servlets are parsed before filter-mappings so that a mapping by servlet-name finds its
		// entry. login-config is parsed before security-constraint so that addSecurityConstraint
		// can fall back to loginConfig.
		parseServlets(root.getNode("servlet"));
		parseServletMappings(root.getNode("servlet-mapping"));
		parseFilters(root.getNode("filter"));
		parseFilterMappings(root.getNode("filter-mapping"));
		parseSessionConfig(root.getNode("session-config"));
		parseMimeMappings(root.getNode("mime-mapping"));
		parseWelcomeFiles(root.getNode("welcome-file-list"));
		parseListeners(root.getNode("listener"));
		parseErrorPages(root.getNode("error-page"));
		parseContextParams(root.getNode("context-param"));
		// An existing loginConfig is filled in place rather than replaced. With no login-config
		// element it is returned unchanged, possibly still null.
		loginConfig = parseLoginConfig(loginConfig, root.getNode("login-config"));
		parseSecurityConstraints(root.getNode("security-constraint"));
		parseTaglibs(root.getNode("taglib"));
		
		// The serverConfig sees the fully populated tables and the web-app node. It runs only when
		// every parse step finished without an exception.
		if (serverConfig != null) {
			serverConfig.applyConfig(root, this);
			serverConfig.load(this);
		} // serverConfig

	} // WebXmlLoad

	private String displayName = null;
	/**
	 * Default used when the descriptor has no session-timeout; save always writes this value.
	 */
	private int sessionTimeout = 20;


	public final String getDisplayName() {
		return displayName;
	}
  
	public final void setDisplayName(String v) {
		displayName=v;
	}
	
	
	public final int getSessionTimeout() {
		return sessionTimeout;
	}

	public final void setSessionTimeout(int timeOut) {
	    sessionTimeout=timeOut;
	}


	/**
	 * Only the first session-config and its first session-timeout count, and a missing element
	 * leaves the current value. A tag with no text throws XmlParseException, and text such as
	 * "30m" makes Integer.valueOf throw NumberFormatException.
	 */
	private final void parseSessionConfig(NodeList sessionConfig)
			throws java.io.IOException, XmlParseException {
		String sessionTimeoutStr = null;
		NodeList sessionTimeouts;
		if (sessionConfig == null) {
			return;
		}
		if (sessionConfig.getFirst() == null) {
			return;
		}

		sessionTimeouts = sessionConfig.getFirst().getNode("session-timeout");
		if (sessionTimeouts == null) {
			return;
		}

		NodeMap sessionTimeoutTag;
		sessionTimeoutTag = sessionTimeouts.getFirst();

		if (sessionTimeoutTag == null) {
			return;
		}
		sessionTimeoutStr = sessionTimeoutTag.getLabel();

		if (sessionTimeoutStr == null) {
			throw new XmlParseException("session-config missing " + "session-timeout ");
		}

		sessionTimeout = Integer.valueOf(sessionTimeoutStr);

	} // parseSessionConfig

	/**
	 * Kept in document order. Parsing appends duplicates as they appear, while addWelcomeFile
	 * skips a name that is already present.
	 */
	private final Vector welcomeFiles = new Vector(4);

	public final Enumeration getWelcomeFiles() {
		return welcomeFiles.elements();
	}

	/**
	 * Reads the welcome-file children of every welcome-file-list element and skips tags without
	 * text. The parameter shadows the field, which is why the field is reached through
	 * this.welcomeFiles below.
	 */
	private final void parseWelcomeFiles(NodeList welcomeFiles) {
		if (welcomeFiles == null) {
			return;
		}
		for (int k = 0; k < welcomeFiles.size(); k++) {
			NodeList welcomeFileList = welcomeFiles.getNode(k).getNode(
					"welcome-file");

			if (welcomeFileList != null) {
				for (int i = 0; i < welcomeFileList.size(); i++) {
					NodeMap welcomeFileTag;
					welcomeFileTag = welcomeFileList.getNode(i);
					if (welcomeFileTag != null) {
						if (welcomeFileTag.getLabel() != null) {
							this.welcomeFiles.addElement(welcomeFileTag
									.getLabel());
						}
					}
				} // for
			} // if
		} // for
	} // parseWelcomeFiles

	/**
	 * Listener class names in the order read. getListeners hands out this same Vector, so changes
	 * made through it show up here and in save.
	 */
	private final Vector listeners = new Vector();

	public final Vector getListeners() {
		return listeners;
	}

	/**
	 * Collects every listener-class under every listener element. writeListeners puts them all
	 * back inside one listener element, which this method reads back into the same list.
	 */
	private final void parseListeners(NodeList listeners) {
		if (listeners == null) {
			return;
		}
		for (int k = 0; k < listeners.size(); k++) {
			NodeList listenerList = listeners.getNode(k)
					.getNode("listener-class");

			if (listenerList != null) {
				for (int i = 0; i < listenerList.size(); i++) {
					NodeMap listenerClassTag;
					listenerClassTag = listenerList.getNode(i);
					if (listenerClassTag != null) {
						if (listenerClassTag.getLabel() != null) {
							this.listeners.addElement(listenerClassTag
									.getLabel());
						}
					}
				} // for
			} // if
		} // for
	} // parseListeners

	/**
	 * Properties extends Hashtable, so parseNameValuePairs can fill it directly; getContextParams
	 * returns this same object.
	 */
	private final Properties contextParams = new Properties();

	public final Properties getContextParams() {
		return contextParams;
	}

	private final void parseContextParams(NodeList contextParamTags)
			throws java.io.IOException, XmlParseException {
		if (contextParamTags == null) {
			return;
		}

		parseNameValuePairs("context-param", contextParamTags, "param-name",
				"param-value", contextParams);
	}

	/**
	 * Each element in gList must have both child tags, or XmlParseException is raised naming kind.
	 * Only the first child of each tag is used, and a repeated key keeps its last value: two
	 * context-param entries named "mode" with values "a" then "b" leave mode=b. Hashtable rejects
	 * nulls, so a tag without text throws NullPointerException.
	 */
	private final void parseNameValuePairs(String kind, NodeList gList, String keyTag,
			String valTag, Hashtable stor) 
			throws java.io.IOException, XmlParseException {
		if (gList == null) {
			return;
		}
		for (int k = 0; k < gList.size(); k++) {
			NodeMap item;
			NodeList name, value;
			item = gList.getNode(k);
			name = item.getNode(keyTag);
			value = item.getNode(valTag);
			if (name == null) {
				throw new XmlParseException(kind + " missing name");
			}
			if (value == null) {
				throw new XmlParseException(kind + " missing value");
			}
			stor.put(name.getFirst().getLabel(), value
					.getFirst().getLabel());
		} // for
	}

	/**
	 * taglib-uri mapped to taglib-location; filled by parseTaglibs and written back by
	 * writeTaglibs.
	 */
	private final Hashtable taglibs = new Hashtable();

	public final String getTaglibLocation(String taglibUri) {
		return (String) taglibs.get(taglibUri);
	}

	private final String TAGLIB_URI_TAG = "taglib-uri",
			TAGLIB_LOCATION_TAG = "taglib-location";

	/**
	 * No null check is needed here because parseNameValuePairs returns at once when handed a null
	 * list.
	 */
	private final void parseTaglibs(NodeList taglibTags)
			throws java.io.IOException, XmlParseException {
		parseNameValuePairs("taglib", taglibTags, TAGLIB_URI_TAG,
				TAGLIB_LOCATION_TAG, taglibs);
	}

	/**
	 * errorCodePages maps code text such as "404" to a location; exceptionPages maps a fully
	 * qualified class name to a location.
	 */
	private final Hashtable errorCodePages = new Hashtable(),
															exceptionPages = new Hashtable();

	public final Hashtable getErrorCodePages() {
		return errorCodePages;
	}

	public final String getErrorCodePage(String errorCode) {
		return (String) errorCodePages.get(errorCode);
	}

	public final Hashtable getExceptionPages() {
		return exceptionPages;
	}

	public final String getExceptionPage(String exceptionType) {
		return (String) exceptionPages.get(exceptionType);
	}

	/**
	 * Returns the text of the first node only. A missing list, a missing first node and empty text
	 * all give null, so callers need only one null test.
	 */
	final static String textOf(NodeList glist) {
		if (glist == null) {
			return null;
		}
		if (glist.getFirst() == null) {
			return null;
		}
		String res = glist.getFirst().getLabel();
		if (res != null && res.length() == 0) {
			res = null;
		}
		return res;
	}

	/**
	 * Each error-page needs a location and at least one of error-code or exception-type; otherwise
	 * IOException is thrown. When both are present, a message is logged and the error-code branch
	 * below is the one taken.
	 */
	private final void parseErrorPages(NodeList errorPageTag)
			throws java.io.IOException, XmlParseException {
		if (errorPageTag == null) {
			return;
		}
		for (int k = 0; k < errorPageTag.size(); k++) {
			NodeMap errorPage = errorPageTag.getNode(k);
			NodeList errorCodeTags = errorPage.getNode("error-code"),
					excpetionTypeTags = errorPage.getNode("exception-type"),
					locationTags = errorPage.getNode("location");
			if (errorCodeTags == null && excpetionTypeTags == null) {
				throw new java.io.IOException("error-page missing "
						+ "excpeiton-type and error-code ");
			}
			if (errorCodeTags != null && excpetionTypeTags != null) {
				LoaderSettings.logError("error-page missing "
						+ "excpeiton-type and error-code " + "exists", null);
			}
			if (locationTags == null) {
				throw new java.io.IOException("error-page missing "
						+ "location ");
			}

			String errorCode = textOf(errorCodeTags),
												location = textOf(locationTags),
												exceptionType = textOf(excpetionTypeTags);
			// A code that does not parse as an int, or a code tag with no text, is logged and the
			// page is skipped. A valid code with an empty location makes Hashtable.put throw
			// NullPointerException, which the same catch logs.
			if (errorCodeTags != null) {
				try {
					// we're interested if errorCode is a valid number
					Integer.parseInt(errorCode);
					errorCodePages.put(errorCode, location);
				} catch (Exception exc) {
					LoaderSettings.logError("error-page: bad error code "
							+ errorCode, exc);
				}
			} else {
				// Class.forName, through this class's loader, both proves the type exists and
				// supplies its name as the key. Any failure, including a missing type name, is
				// logged and that page is dropped without failing the load.
				Class clazz;
				try {
					clazz = Class.forName(exceptionType);
					exceptionPages.put(clazz.getName(), location);
				} catch (Throwable exc) {
					LoaderSettings.logError("Warning: error-page for " + "location "
							+ location + " class " + exceptionType
							+ " Can't be found", exc);
				}
			}
		} // for
	}

	/**
	 * Maps an extension without its leading dot to a MIME type, exactly as the mime-mapping
	 * element wrote it.
	 */
	private final Hashtable mimeTypes = new Hashtable();

	/**
	 * Accepts the extension with or without one leading dot, so ".html" and "html" both look up
	 * the key "html". A null extension returns null.
	 */
	public final String getMimeType(String extension) {
		if (extension==null)  return null;
		if (extension.startsWith(".")) {
			return (String) mimeTypes.get(extension.substring(1));
		}
		return (String) mimeTypes.get(extension);
	}

	private final static String EXTENSION_TAG = "extension",
																						MIME_TYPE_TAG = "mime-type";

	private final void parseMimeMappings(NodeList mimeMappings)
			throws java.io.IOException, XmlParseException {
		parseNameValuePairs("mimeType", mimeMappings, EXTENSION_TAG,
				MIME_TYPE_TAG, mimeTypes);
	}

	/**
	 * Holds the pattern-keyed entries: servlet, CGI, virtual path, WAR, URL filter and security.
	 * It is created in the constructor on the shared budget.
	 */
	private final ServletMapper mapper;

	public final ServletMapper getUrlMappings() {
		return mapper;
	}

	/**
	 * Returns the mapper's entry only when its prefix equals pattern exactly. For example, if
	 * getEntry("/app/x") answers with the "/app" entry, the result here is null.
	 */
	public final MapEntry getMapping(String pattern) {
		MapEntry e = mapper.getEntry(pattern);
		if (e == null) {
			return null;
		}
		if (e.getPrefix().equals(pattern)) {
			return e;
		}
		return null;
	}

	public final MapEntry findTarget(String pattern) {
		return mapper.findTarget(pattern); // the war or folder a path lies in, past settings entries
	}

	/**
	 * Unlike getMapping, this returns getEntry's answer without the exact-prefix check.
	 */
	public final MapEntry findMapping(String pattern) {
		return mapper.getEntry(pattern);
	}
	
	/**
	 * The old JSP setting for the pattern is removed before the new one is added, so the pattern
	 * is left with only the setting of the given type.
	 */
	public final void setJspExecMapping(String pattern, byte type) {
    mapper.removeJspConfig(pattern);
	  mapper.addJspConfig(pattern, type);
	  removeMappingsByPrefix(pattern); // pages already compiled under it are looked up again
	}
	 
	public final void addMapping(String pattern, int type, Object val) {
	  mapper.addEntry(pattern,type,val);
	}
	
	public final void addVirtualPath(String pattern, String target) {
	  mapper.addVirtualPathEntry( pattern,target);
	}
	
	public final void addWarMapping(String pattern, WarDeployer val) {
    mapper.addWarEntry(pattern,val);
	}
	
	/**
	 * Keyed by the extension without "*.", so look up "jsp", not "*.jsp".
	 */
	public final NamedHolder getExtensionServlet(String ext) {
	  return (NamedHolder) extensionServlets.get(ext);
	}
	 
	public final Enumeration getExtensionKeys() {
	  return extensionServlets.keys();
	}

	/**
	 * Pairs are first gathered into a table keyed by url-pattern. A repeated pattern therefore
	 * keeps its last servlet-name, and entries reach addServletMappingEntry in hash order, not
	 * document order.
	 */
	private final void parseServletMappings(NodeList serMapTag)
			throws java.io.IOException, XmlParseException {
			if (serMapTag==null) return;
			Hashtable tab=new Hashtable();
		parseNameValuePairs("servlet-mapping", serMapTag,
				"url-pattern", "servlet-name", tab);
		Enumeration k=tab.keys();
		while(k.hasMoreElements()) {
		  String pattern=(String) k.nextElement();
		  addServletMappingEntry(pattern, (String)tab.get(pattern));
		}
	}

	/**
	 * Each filter-mapping needs a filter-name and at least one of url-pattern or servlet-name, or
	 * IOException is thrown. With both, the filter is attached both ways. Only the first
	 * url-pattern and servlet-name in each mapping are used, because textOf reads only the first
	 * node.
	 */
	private final void parseFilterMappings(NodeList filterMapTag)
			throws java.io.IOException, XmlParseException {
		if (filterMapTag == null) {
			return;
		}
		for (int k = 0; k < filterMapTag.size(); k++) {
			NodeList urlPatternTag;
			NodeList servletNameTag;
			NodeList filterNameTag;
			NodeMap item = filterMapTag.getNode(k);
			urlPatternTag = item.getNode("url-pattern");
			servletNameTag = item.getNode("servlet-name");
			filterNameTag = item.getNode("filter-name");
			String urlPattern = textOf(urlPatternTag),
												servletName = textOf(servletNameTag),
												filterName = textOf(filterNameTag);

			if (urlPattern == null && servletName == null) {
				throw new java.io.IOException("filter-mapping need "
						+ "to specify url-pattern or servlet-name ");
			}
			if (filterName == null) {
				throw new java.io.IOException("filter-mapping missing "
						+ "filter-name ");
			}

			if (urlPattern != null) {
				mapper.addFilterMapping(urlPattern,filterName);
			}
			// For a servlet not registered yet, the filter name is queued under that servlet's
			// name. parseServlets moves the queued names onto the entry when it later registers a
			// servlet with that name.
			if (servletName != null) {
				NamedTableEntry sEntry = getServlet(servletName);
				if (sEntry != null) {
					sEntry.addName(filterName);
				} else {
					Vector store = (Vector) pendingFilterMappings
							.get(servletName);
					if (store == null) {
						store = new Vector();
						pendingFilterMappings.put(servletName, store);
					}
					store.addElement(filterName);
				}
			}
		} // for
	}
	
	/**
	 * Writes URL-based mappings from the filter names on each mapper entry, then servlet-based
	 * ones from the names added to each servlet entry. Patterns come out as the mapper stores
	 * them.
	 */
	private final void writeFilterMappings(OutputStream ostr) throws java.io.IOException {
	  Hashtable entrys = mapper.getAllEntries();
	  Enumeration fnames = entrys.keys();
	  while (fnames.hasMoreElements()) {
	    String pattern = (String) fnames.nextElement();
	    MapEntry entry = (MapEntry) entrys.get(pattern);
      String filternames[] = entry.getFilterNames();
      if (filternames != null) {
        for (int k = 0; k < filternames.length; k++) {
          ostr.write(openTag("filter-mapping"));
          ostr.write(openTag("filter-name"));
          ostr.write(escapeXml(filternames[k]));
          ostr.write(closeTag("filter-name"));
          ostr.write(openTag("url-pattern"));
          ostr.write(escapeXml(pattern));
          ostr.write(closeTag("url-pattern"));
          ostr.write(closeTag("filter-mapping"));
          ostr.write(newLine());
        } // for
      } // if 
	  } // while
    // filter mappings by servlet name
    fnames = servlets.keys();
    while (fnames.hasMoreElements()) {
      String sname = (String) (fnames.nextElement());
      NamedTableEntry centry = (NamedTableEntry) servlets.get(sname);
      String cnames[] = centry.getNames();
      if (cnames != null) {
        for (int k = 0; k < cnames.length; k++) {
          ostr.write(openTag("filter-mapping"));
          ostr.write(openTag("filter-name"));
          ostr.write(escapeXml(cnames[k]));
          ostr.write(closeTag("filter-name"));
          ostr.write(openTag("servlet-name"));
          ostr.write(escapeXml(sname));
          ostr.write(closeTag("servlet-name"));
          ostr.write(closeTag("filter-mapping"));
        } // for
      } // if 
    }
	  
		ostr.write(newLine());
	}

	/**
	 * Makes the same mapper call as the url-pattern branch of parseFilterMappings.
	 */
	public final void addUrlFilterMapping(String pattern, String cls) {
	    mapper.addFilterMapping(pattern,cls);
	}

	/**
	 * Calls the mapper's addServletEntry with the pattern and class name and returns the entry it
	 * gives back.
	 */
	public final MapEntry getMappingWithType(String pattern, String cclass) {
	  return mapper.addServletEntry(pattern,cclass);
	}

	/**
	 * Each filter needs a non-empty filter-name and filter-class, or IOException is thrown, and a
	 * later filter with the same name replaces an earlier one. An init-param with no value is
	 * stored as "". A missing param-name gives a null key, which Hashtable.put rejects with
	 * NullPointerException.
	 */
	private final void parseFilters(NodeList filterTag) throws java.io.IOException {
		if (filterTag == null) {
			return;
		}
		for (int k = 0; k < filterTag.size(); k++) {

			NodeMap item = filterTag.getNode(k);
			NodeList initParam = item.getNode("init-param");
			Hashtable initTab = new Hashtable();
			if (initParam != null) {
				for (int i = 0; i < initParam.size(); i++) {
					String pvalue = textOf(initParam.getNode(i).getNode("param-value"));
					initTab.put(textOf(initParam.getNode(i).getNode(
							"param-name")), pvalue == null ? "" : pvalue);
				} // for
			} // if 
			String fname = textOf(item.getNode("filter-name"));
			if (fname != null && fname.equals(""))  fname=null;
			String fclass = textOf(item.getNode("filter-class"));
			if (fclass != null && fclass.equals(""))  fclass=null;
			if (fname == null) {
				throw new java.io.IOException("filter Name not specified "
						+ "for class " + fclass);
			}
			if (fclass == null) {
				throw new java.io.IOException("filter " + fname + ": no filter-class "
						+ "specified");
			}

			NamedTable fentry = new NamedTable(fclass, initTab);
			filters.put(fname, fentry);
		} // for
	}


	/**
	 * Maps filter-name to a NamedTable built from the filter-class and its init params.
	 */
	private final Hashtable filters = new Hashtable();

	public final NamedTable getFilter(String fname) {
		return (NamedTable) filters.get( fname);
	}

	public final Enumeration getFilterNames() {
		return filters.keys();
	}

	/**
	 * Drops only the definition. Filter names already attached to mapper entries or servlets stay,
	 * and writeFilterMappings still writes them.
	 */
	public final void removeFilter(String fname) 
	{
	  filters.remove(fname);
	}
	
	public final void putFilter(String fname, NamedTable filter) {
		filters.put(fname, filter);
	}
	
	/**
	 * An init-param block is written only when the filter has a non-empty table.
	 */
	private final void writeFilters(OutputStream ostr) throws java.io.IOException {
		Enumeration enume = filters.keys();
		while (enume.hasMoreElements()) {
			String fname = (String) enume.nextElement();
			NamedTable centry = (NamedTable) (filters.get(fname));
			ostr.write(openTag("filter"));
			ostr.write(openTag("filter-name"));
			ostr.write(escapeXml(fname));
			ostr.write(closeTag("filter-name"));
			ostr.write(openTag("filter-class"));
			ostr.write(escapeXml(centry.getName()));
			ostr.write(closeTag("filter-class"));
			Hashtable initTab = centry.getTable();
			if (initTab != null) {
				Enumeration keys = initTab.keys();
				if (keys.hasMoreElements()) {
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						String val = (String) (initTab.get(key));
						ostr.write(newLine());
						ostr.write(openTag("init-param"));
						ostr.write(openTag("param-name"));
						ostr.write(escapeXml(key));
						ostr.write(closeTag("param-name"));
						ostr.write(openTag("param-value"));
						ostr.write(escapeXml(val));
						ostr.write(closeTag("param-value"));
						ostr.write(closeTag("init-param"));
						ostr.write(newLine());
					} // while
				} // if has elements
			} // if initTab
			ostr.write(closeTag("filter"));
			ostr.write(newLine());
		} // while

	}

	// extension (without "*.") -> servlet holder
	private final Hashtable extensionServlets = new Hashtable();

	public final void addServletMappingEntry(String pattern, String servletName) {
	
		if (pattern.startsWith("*.")) {
			String ext = pattern.substring(2);
			if (ext.equals("jsp")&& servletName.equals("jspServlet")) {
				servletName =JSP_SERVLET_NAME;
			}
			if (servletName.equals(JSP_SERVLET_NAME))
				{
				servletName =JSP_SERVLET_NAME;
			}
			NamedHolder entry = new NamedHolder (servletName);

			extensionServlets.put(ext, entry);
		} else {
			if (pattern.endsWith("/*"))
				pattern = pattern.substring(0, pattern.length() - 2);
			if (!pattern.startsWith("/")) {
				pattern = "/" + pattern;
			}
			// type 1: servlet mapping
			mapper.addEntry(pattern, 1, servletName);
		}
	}

	/**
	 * The pattern is passed through unchanged, with none of the normalization applied to servlet
	 * mappings.
	 */
	public final void addCgiMapping(String pattern, String servletName) {
		// type 2: CGI mapping
		mapper.addEntry(pattern, 2, servletName);
	}


	/**
	 * Requires an exact type-2 entry for the pattern; otherwise IllegalArgumentException is
	 * thrown.
	 */
	public final void removeCgiMapping(String pattern) {
		MapEntry e = getMapping(pattern);
		if (e != null) {
			if (e.getType() == 2) {
				removeMappingOfType(2, pattern);
				return;
			}
			throw new IllegalArgumentException("remove CGI Mapping on " + pattern
					+ " is not a servlet");
		}
		throw new IllegalArgumentException("remove CGI Mapping on " + pattern
				+ " doesn't exist");
	}
	
	

	public final void removeServletMapping(String pattern) {
		if (pattern.startsWith("*.")) {
			String ext = pattern.substring(2);
			extensionServlets.remove(ext);
		} else {
			MapEntry e = getMapping(pattern);
			if (e == null) {
				throw new IllegalArgumentException("remove Servlet Mapping on "
						+ pattern + " doesn't exist");
			}
			if (e.getType() != 1) {
				throw new IllegalArgumentException("remove Servlet Mapping on "
						+ pattern + " is not a servlet");
			}
			removeMappingOfType(1, pattern);
		}
	}

	/**
	 * In this class, jspFileIndex changes only through putServlet and removeServlet, which update
	 * it together with servlets.
	 */
	private final Hashtable servlets = new Hashtable(), // name->servlet entry
															jspFileIndex = new Hashtable(); // jsp file->servlet name

	public final NamedTableEntry getServlet(String sname) {
		return (NamedTableEntry) servlets.get(sname);
	}

	/**
	 * Slot i holds the servlet whose load-on-startup value placed it there; slots no servlet
	 * filled stay null.
	 */
	private final Vector loadOnStartupNames = new Vector();

	/**
	 * Calls service on the passed context for each name in slot order and skips null slots. Any
	 * Throwable is logged, and the next servlet is still tried.
	 */
	public final void preloadServlets(ServerContext x) {
		Enumeration enumeration = loadOnStartupNames.elements();
		for (; enumeration.hasMoreElements();) {
			String sernames = (String) (enumeration.nextElement());
			if (sernames != null) {
				try {
					ServerLogger
							.logMessage("pre-loading servlet: " + sernames);
					x.service(sernames);
				} // try
				catch (Throwable exc) { // extra load error checking
					ServerLogger.logError("Can't pre-load servlet " + sernames, exc);
				}
			}
		}
	}

	/**
	 * Maps a servlet-name to a Vector of filter names from filter-mappings seen before that
	 * servlet was registered.
	 */
	private final Hashtable pendingFilterMappings = new Hashtable();

	/**
	 * The path must equal a jsp-file value exactly, for example "/index.jsp". Servlets declared
	 * with a servlet-class are never found here.
	 */
	public final NamedTableEntry getServletForPath(String path) {
		String name = (String) jspFileIndex.get(path);
		if (name == null) {
			return null;
		}
		return getServlet(name);
	}

	/**
	 * Each servlet needs a servlet-name and exactly one of servlet-class or jsp-file, where empty
	 * text counts as absent; otherwise IOException is thrown. An init-param missing either tag is
	 * skipped, and initParams stays null when the servlet has no init-param at all.
	 */
	private void parseServlets(NodeList servletList) throws java.io.IOException {
		if (servletList == null) {
			return;
		}
		for (int k = 0; k < servletList.size(); k++) {
			NodeList servletEntry;
			String jspFile, servletClass, servletName;
			NamedTableEntry nte;
			NodeMap item = servletList.getNode(k);
			servletEntry = item.getNode("init-param");
			Hashtable initParams = null;
			if (servletEntry != null) {
				initParams = new Hashtable();
				for (int i = 0; i < servletEntry.size(); i++) {
					NodeList paramName, paramValue;
					paramName = (servletEntry.getNode(i)).getNode("param-name");
					paramValue = (servletEntry.getNode(i))
							.getNode("param-value");
					if (paramName != null && paramValue != null) {
						initParams.put(paramName.getFirst()
								.getLabel(), paramValue
								.getFirst().getLabel());
					}
				} // for
			} // if 

			jspFile = servletClass = servletName = null;

			servletEntry = item.getNode("servlet-name");
			NodeList svletClass = item.getNode("servlet-class");
			if (svletClass != null) {
				servletClass = svletClass.getFirst().getLabel();
			}

			if (servletClass != null) {
				if (servletClass.equals("")) {
					servletClass = null;
				}
			}

			if (servletEntry != null) {
				servletName = servletEntry.getFirst().getLabel();
			}

			svletClass = item.getNode("jsp-file");
			if (svletClass != null) {
				jspFile = svletClass.getFirst().getLabel();
			}

			if (jspFile != null) {
				if (jspFile.equals("")) {
					jspFile = null;
				}
			}

			if (servletName == null) {
				throw new java.io.IOException("servlet Name not specified for class "
						+ servletClass);
			}
			if (servletClass == null && jspFile == null) {
				throw new java.io.IOException("servlet " + servletName
						+ ": no servlet-class or jsp-file specified");
			}
			if (servletClass != null && jspFile != null) {
				throw new java.io.IOException("servlet " + servletName
						+ ": both servlet-class and " + "jsp-file specified");
			}

			nte = new NamedTableEntry(servletClass, jspFile, initParams);

			// Empty load-on-startup text counts as "0". The Vector is grown to the index and the
			// name inserted there. From empty, index 3 gives three null slots with the name at
			// slot 3; a later index 1 is inserted at slot 1 and pushes the others up one place.
			// Non-numeric or negative values throw inside the try and are only logged.
			servletEntry = (item.getNode("load-on-startup"));
			if (servletEntry != null) {
				if (servletEntry.size() > 0) {
					String preload = servletEntry.getFirst().getLabel();
					if (preload == null || preload.trim().length() == 0) {
						preload = "0";
					}
					try {
						int preloadindex = new Integer(preload).intValue();
						nte.setIndex(preloadindex);
						if (loadOnStartupNames.size() < preloadindex) {
							loadOnStartupNames.setSize(preloadindex);
						}
						loadOnStartupNames.insertElementAt(servletName,
								preloadindex);
					}  
					catch (Exception exc) {
						ServerLogger.logServer(" Warning: load on startup "
								+ "bad value " + preload);
					}
				} // if
			} //  if              
			// has pending filter-mappings
			Vector fVectorName = (Vector) pendingFilterMappings.get(servletName);
			if (fVectorName != null) {
				for (int i = 0; i < fVectorName.size(); i++) {
					nte.addName((String) fVectorName.elementAt(i));
				} // for
				pendingFilterMappings.remove(servletName);
			} // if
			putServlet(servletName, nte);
			// With LoaderSettings.autoAddServletMapping set, each servlet is also reachable under
			// "/servlet/<name>".
			if (LoaderSettings.autoAddServletMapping) {
				this.addServletMappingEntry("/servlet/" + servletName, servletName);
			}
		} // for
	}

	/**
	 * Replaces any servlet of the same name. An entry with a location is also indexed by that
	 * location for getServletForPath.
	 */
	public final void putServlet(String name, NamedTableEntry entry) {
		servlets.put(name, entry);
		if (entry.getLocation() != null) {
			jspFileIndex.put(entry.getLocation(), name);
		}
	}

	/**
	 * An unknown name is ignored.
	 */
	public final void removeServlet(String name) {
		NamedTableEntry ntry = (NamedTableEntry) servlets.remove(name);
		if (ntry != null && ntry.getLocation() != null) {
			jspFileIndex.remove(ntry.getLocation());
		}
	}

	private final Hashtable securityConstraints = new Hashtable();

	public final Enumeration getServletNames() {
		return servlets.keys();
	}

	final void logMessage(String msg) {
		LoaderSettings.logInfo(msg);
	}

	/**
	 * The file is truncated and rewritten. Sections come out in a fixed order that differs from
	 * the parse order, with no XML declaration.
	 */
	public final void save(File configFile) throws java.io.IOException {
		FileOutputStream ostr = null;
		try {
			ostr = new FileOutputStream(configFile);

			ostr.write(openTag("web-app"));
			ostr.write(newLine());

			writeServlets(ostr);
			writeUrlMappings(ostr);
			writeContextParams(ostr);
			writeDisplayName(ostr);
			writeMimeMappings(ostr);
			writeSessionConfigEntry(ostr);
			writeWelcomeFiles(ostr);
			writeListeners(ostr);
			writeErrorPages(ostr);
			writeFilters(ostr);
			writeFilterMappings(ostr);
			writeLoginConfig(loginConfig,ostr);
			writeTaglibs(ostr);
			writeSecurityConstraints(ostr);

			ostr.write(newLine());
			ostr.write(closeTag("web-app"));
			ostr.write(newLine());
		} finally {
			if (ostr != null) {
				ostr.close();
			}
 			// This runs in finally, so the serverConfig saves even when writing web.xml failed. The
 			// stream is closed first.
 			if (serverConfig!=null)    serverConfig.save(this);
		}
	}

	/**
	 * servlet-class is written when set, else jsp-file, so an entry never gets both.
	 * load-on-startup appears only when the entry's index is zero or more.
	 */
	private final void writeServlets(OutputStream ostr) throws java.io.IOException {
		Enumeration enume = servlets.keys();
		while (enume.hasMoreElements()) {
			String sname = (String) enume.nextElement();
			NamedTableEntry centry = (NamedTableEntry) (servlets.get(sname));
			ostr.write(openTag("servlet"));
			ostr.write(openTag("servlet-name"));
			ostr.write(escapeXml(sname));
			ostr.write(closeTag("servlet-name"));
			if (centry.getName() != null) {
				ostr.write(openTag("servlet-class"));
				ostr.write(escapeXml(centry.getName()));
				ostr.write(closeTag("servlet-class"));
			} else if (centry.getLocation() != null) {
				ostr.write(openTag("jsp-file"));
				ostr.write(escapeXml(centry.getLocation()));
				ostr.write(closeTag("jsp-file"));
			}

			Hashtable initTab = centry.getTable();
			if (initTab != null) {
				Enumeration keys = initTab.keys();
				if (keys.hasMoreElements()) {
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						String val = (String) (initTab.get(key));
						ostr.write(newLine());
						ostr.write(openTag("init-param"));
						ostr.write(openTag("param-name"));
						ostr.write(escapeXml(key));
						ostr.write(closeTag("param-name"));
						ostr.write(openTag("param-value"));
						ostr.write(escapeXml(val));
						ostr.write(closeTag("param-value"));
						ostr.write(closeTag("init-param"));
						ostr.write(newLine());
					} // while
				} // if has elements
			} // if initTab

			if (centry.getIndex() >= 0) {
				ostr.write(openTag("load-on-startup"));
				ostr.write(escapeXml(Integer.toString(centry.getIndex())));
				ostr.write(closeTag("load-on-startup"));
			}
			ostr.write(closeTag("servlet"));
			ostr.write(newLine());
		} // while
	}

	/**
	 * Nothing is written when no display name has been set.
	 */
	private final void writeDisplayName(OutputStream ostr) throws java.io.IOException {
		String dispName =getDisplayName();
		if (dispName==null) return;
			ostr.write(openTag("display-name"));
			ostr.write(escapeXml(dispName));
			ostr.write(closeTag("display-name"));
			ostr.write(newLine());

	}

	/**
	 * Writes to the same table getContextParams returns. A null name or value makes put throw
	 * NullPointerException.
	 */
	public void setContextParam(String name, String value) {
		contextParams.put(name, value);
	}

	public void removeContextParam(String name) {
		contextParams.remove(name);
	}

	private void writeContextParams(OutputStream ostr) throws java.io.IOException {
		Enumeration enume = contextParams.keys();
		while (enume.hasMoreElements()) {
			String pname = (String) enume.nextElement();
			String pvalue = (String) contextParams.get(pname);
			ostr.write(openTag("context-param"));

			ostr.write(openTag("param-name"));
			ostr.write(escapeXml(pname));
			ostr.write(closeTag("param-name"));

			ostr.write(openTag("param-value"));
			ostr.write(escapeXml(pvalue));
			ostr.write(closeTag("param-value"));

			ostr.write(closeTag("context-param"));
			ostr.write(newLine());
		}
	}

	public final void addWelcomeFile(String fileName) {
		if (!welcomeFiles.contains(fileName)) {
			welcomeFiles.addElement(fileName);
		}
	}

	public final void removeWelcomeFile(String fileName) {
		welcomeFiles.removeElement(fileName);
	}

	/**
	 * The welcome-file-list element is written even when the list is empty.
	 */
	private final void writeWelcomeFiles(OutputStream ostr) throws java.io.IOException {
		Enumeration enume = welcomeFiles.elements();
		ostr.write(openTag("welcome-file-list"));
		while (enume.hasMoreElements()) {
			String fname = (String) enume.nextElement();
			ostr.write(openTag("welcome-file"));
			ostr.write(escapeXml(fname));
			ostr.write(closeTag("welcome-file"));
		}
		ostr.write(closeTag("welcome-file-list"));
		ostr.write(newLine());
	}

	/**
	 * All listener classes go in one listener element, which is written even when the list is
	 * empty.
	 */
	private final void writeListeners(OutputStream ostr) throws java.io.IOException {
		Enumeration enume = listeners.elements();
		ostr.write(openTag("listener"));
		while (enume.hasMoreElements()) {
			String fname = (String) enume.nextElement();
			ostr.write(openTag("listener-class"));
			ostr.write(escapeXml(fname));
			ostr.write(closeTag("listener-class"));
		}
		ostr.write(closeTag("listener"));
		ostr.write(newLine());
	}

	/**
	 * Error-code pages come first, then exception-type pages, each in its own error-page element.
	 */
	private final void writeErrorPages(OutputStream ostr) throws java.io.IOException {
		Enumeration enume = errorCodePages.keys();
		String errorCode = "error-code", errorLocation = "location", exceptionType = "exception-type";

		// walk for (<error-code, location>) pairs
		while (enume.hasMoreElements()) {
			ostr.write(openTag("error-page"));
			String ecode = (String) enume.nextElement();
			String location = (String) (errorCodePages.get(ecode));
			ostr.write(openTag(errorCode));
			ostr.write(escapeXml(ecode));
			ostr.write(closeTag(errorCode));
			ostr.write(openTag(errorLocation));
			ostr.write(escapeXml(location));
			ostr.write(closeTag(errorLocation));
			ostr.write(closeTag("error-page"));
			ostr.write(newLine());
		}

		// walk for <excpetion-type, location>) pairs
		enume = exceptionPages.keys();
		while (enume.hasMoreElements()) {
			ostr.write(openTag("error-page"));
			String etype = (String) enume.nextElement();
			String location = (String) (exceptionPages.get(etype));
			ostr.write(openTag(exceptionType));
			ostr.write(escapeXml(etype));
			ostr.write(closeTag(exceptionType));
			ostr.write(openTag(errorLocation));
			ostr.write(escapeXml(location));
			ostr.write(closeTag(errorLocation));
			ostr.write(closeTag("error-page"));
			ostr.write(newLine());
		}
	}

	/**
	 * Stores the extension exactly as given. getMimeType strips one leading dot only from the
	 * lookup key, so an entry stored as ".html" is not found by getMimeType(".html").
	 */
	public final void addMimeType(String extension, String mimeType) {
		mimeTypes.put(extension, mimeType);
	}

	public final Enumeration getMimeTypeExtensions() {
		return mimeTypes.keys();
	}

	public final void removeMimeType(String extension) {
		mimeTypes.remove(extension);
	}

	private final void writeMimeMappings(OutputStream ostr) throws java.io.IOException {
		String ext, mtype;
		Enumeration enume = mimeTypes.keys();
		while (enume.hasMoreElements()) {
			ext = (String) enume.nextElement();
			mtype = (String) (mimeTypes.get(ext));
			ostr.write(openTag("mime-mapping"));

			ostr.write(openTag("extension"));
			ostr.write(escapeXml(ext));
			ostr.write(closeTag("extension"));

			ostr.write(openTag("mime-type"));
			ostr.write(escapeXml(mtype));
			ostr.write(closeTag("mime-type"));

			ostr.write(closeTag("mime-mapping"));
			ostr.write(newLine());
		}
	}

	private final void writeTaglibs(OutputStream ostr) throws java.io.IOException {
		String uri, location;
		Enumeration enume = taglibs.keys();
		while (enume.hasMoreElements()) {
			uri = (String) enume.nextElement();
			location = (String) (taglibs.get(uri));
			ostr.write(openTag("taglib"));

			ostr.write(openTag("taglib-uri"));
			ostr.write(escapeXml(uri));
			ostr.write(closeTag("taglib-uri"));

			ostr.write(openTag("taglib-location"));
			ostr.write(escapeXml(location));
			ostr.write(closeTag("taglib-location"));

			ostr.write(closeTag("taglib"));
			ostr.write(newLine());
		}
	}

	/**
	 * Always written, using the default of 20 when no value was read or set.
	 */
	private final void writeSessionConfigEntry(OutputStream ostr) throws java.io.IOException {
		ostr.write(openTag("session-config"));
		ostr.write(openTag("session-timeout"));
		ostr.write(escapeXml(Integer.toString(sessionTimeout)));
		ostr.write(closeTag("session-timeout"));
		ostr.write(closeTag("session-config"));
		ostr.write(newLine());
	}

	// -1 selects every mapping; 5 also selects secured entries of other types
	public final Hashtable getMappingsByType(int matchType) {
		Hashtable result=mapper.getAllEntries();
		if(matchType==-1) 	return result;
		
		// Any type other than -1 gets a new table holding only the matching entries. For example,
		// matchType 1 keeps the servlet mappings, and matchType 5 also keeps a type-1 entry whose
		// isSecured is true.
		Hashtable t = new Hashtable();
		Enumeration e = result.keys();
		while (e.hasMoreElements()) {
			String pattern = (String) (e.nextElement());
			MapEntry mentry = (MapEntry) (result.get(pattern));
		    
 			if (mentry.getType() == matchType) {
				t.put(pattern, mentry);
			}
			else if (matchType==5 && mentry.isSecured()) {
			    t.put(pattern, mentry);
			}
			
		}
		return t;
	}

	/**
	 * Drops every type-6 and type-7 entry whose pattern starts with prefix. The test is a plain
	 * string prefix, so "/docs" also matches "/docsets/a.jsp".
	 */
	public final void removeMappingsByPrefix(String prefix) {
		Hashtable all =mapper.getAllEntries();
		removeMatching(all, 6, prefix, false);
		removeMatching(all, 7, prefix, false);
	}

	// removes entries of the given type whose pattern equals (exact) or starts with prefix
	private final void removeMatching(Hashtable vpaths, int type, String prefix, boolean exact)
			throws IllegalArgumentException {
		Enumeration e;
		e = vpaths.keys();
		while (e.hasMoreElements()) {
			String pattern = (String) (e.nextElement());
			MapEntry t = (MapEntry) vpaths.get(pattern);
			// Entries of any other type are left in place even when their pattern matches.
			if (t.getType() == type) {
			    if (exact) {
				if (pattern.equals(prefix)) {
				  mapper.removeEntry(pattern,type);
				} // if
			    } else {
				if (pattern.startsWith(prefix)) {
				  mapper.removeEntry(pattern,type);
			    }
			} // exact--else
		} // if
	    } // while
	} // function

	

	public final void removeMappingOfType(int type, String pattern) {
	  mapper.removeEntry( pattern,type);
	}

	/**
	 * Requires an exact type-3 entry. After removing it, the type-6 and type-7 entries under the
	 * same prefix are removed as well, in the same way removeMappingsByPrefix does.
	 */
	public final void removeVirtualPath(String mapping) {
		MapEntry q = getMapping(mapping);
		// type 3: virtual path
		if (q == null || q.getType() != 3) {
			throw new IllegalArgumentException("the input is not a virtual path:"+mapping);
		}
		removeMappingOfType(3, mapping);
		Hashtable all = mapper.getAllEntries();
		removeMatching(all, 6, mapping, false);
		removeMatching(all, 7, mapping, false);
	}

	public final Hashtable getServletMappings() {
		return getMappingsByType(1);
	}
	
	

	// used by save(File)
	private final void writeUrlMappings(OutputStream ostr) throws java.io.IOException {
		Hashtable all = mapper.getAllEntries();
		String pattern;
		Enumeration enume = all.keys();
		while (enume.hasMoreElements()) {
			pattern = (String) enume.nextElement();
			MapEntry entry;
			entry = (MapEntry) (all.get(pattern));
			if (entry.getType() == 1) {
				String sname = entry.getPath();
				ostr.write(openTag("servlet-mapping"));
				ostr.write(openTag("servlet-name"));
				ostr.write(escapeXml(sname));
				ostr.write(closeTag("servlet-name"));
				ostr.write(openTag("url-pattern"));
				ostr.write(escapeXml(pattern));
				ostr.write(closeTag("url-pattern"));
				ostr.write(closeTag("servlet-mapping"));
				ostr.write(newLine());
			}
		}

		enume = extensionServlets.keys();
		while (enume.hasMoreElements()) {
			String newPattern = (String) enume.nextElement();
			NamedHolder ent = (NamedHolder) (extensionServlets.get(newPattern));
			ostr.write(openTag("servlet-mapping"));
			ostr.write(openTag("servlet-name"));
			ostr.write(escapeXml(ent.getName()));
			ostr.write(closeTag("servlet-name"));
			ostr.write(openTag("url-pattern"));
			ostr.write(escapeXml("*." + newPattern));
			ostr.write(closeTag("url-pattern"));
			ostr.write(closeTag("servlet-mapping"));
		}
		ostr.write(newLine());
	}

	// Security constraints
	private final void parseSecurityConstraints(NodeList glist)
	{
		if (glist == null) {
			return;
		}

		for (int i = 0; i < glist.size(); i++) {
			Vector roleNames;
			String roleName;
			ConfigEntry lnEntry = null;
			NodeMap securityConstraint = glist.getNode(i);
			NodeList securityTags;
			NodeList roleTags, roleNameTags;

			// get auth tag		
			lnEntry = parseLoginConfig(lnEntry, securityConstraint
					.getNode("login-config"));

			roleNames = new Vector();
			roleNameTags = securityConstraint.getNode("role-name");
			if ((securityTags = securityConstraint
					.getNode("auth-constraint")) != null) {
				for (int m = 0; m < securityTags.size(); m++) {
					roleTags = securityTags.getNode(m).getNode(
							"role-name");
					if (roleTags == null) {
						continue;
					}

					for (int j = 0; j < roleTags.size(); j++) {
						// Names from auth-constraint are kept untrimmed here;
						// addSecurityConstraint trims them only when merging into roles that
						// already exist.
						if ((roleName = roleTags.getNode(j)
								.getLabel()) != null) { // add only is non-null
							roleNames.addElement(roleName);
						}
					} // for
				} // for
			} // if

			else if (roleNameTags != null) // non-standard roles tag
			{

				for (int q = 0; q < roleNameTags.size(); q++) {
					roleName = roleNameTags.getNode(q).getLabel();
					if (roleName != null) {
						roleName = roleName.trim();
						if (roleName.length() > 0) {
							roleNames.addElement(roleName);
						}
					}
				}
			}
			// A constraint with no role names is dropped, together with its url-patterns, unless it
			// has an auth-constraint: one that names no roles lets no one in.
			if (roleNames.size() == 0 && securityTags == null) {
				continue;
			}

			// check for info in webResourceCollection/url-pattern
			NodeList webTag = securityConstraint
					.getNode("web-resource-collection"), urlPTag = null;

			if (webTag != null) {
				urlPTag = webTag.getFirst().getNode("url-pattern");
			}
			if (urlPTag == null) {
				// check also in top node
				urlPTag = securityConstraint.getNode("url-pattern");
			}

			if (urlPTag != null) {
				for (int m = 0; m < urlPTag.size(); m++) {
      	addSecurityConstraint(urlPTag.getNode(m).getLabel(), roleNames, lnEntry);
				}
			} // if
		} // for
	} // parseSecurityConstraints

	public final void addSecurityConstraint(String pattern1, Vector roleNames,
			ConfigEntry lnEntry) {
		if (pattern1 == null) {
			return;
		}
		pattern1 = pattern1.trim();
		if (pattern1.length() == 0) {
			return;
		}

		MapEntry mentry = getMapping(pattern1);
		if (mentry == null) {
			// type 5: security constraint
			mentry = new MapEntry(pattern1, 5, null);
		}
		
		 
		Vector oldRoles = mentry.getRoles();
		// With no roles yet, a copy of the caller's vector is taken and also stored in
		// securityConstraints, so each url-pattern has its own vector.
		// Otherwise new roles are appended to the existing vector in place, skipping blanks and
		// ones already present.
		if (oldRoles==null)  oldRoles=new Vector(roleNames);
		else {
            Hashtable tab=new Hashtable();
		    for (int kt=0;kt<oldRoles.size();kt++) {
		      tab.put(oldRoles.elementAt(kt),"has");
		    }
		    for (int kt=0;kt<roleNames.size();kt++) {
              String val=((String)roleNames.elementAt(kt)).trim();
              if (  val.length()>0 && tab.get(val)==null) {
                oldRoles.addElement(val);
              }
		    }
		}

		// login config: the given one, else the entry's own, else the application's
		ConfigEntry mentry1=lnEntry;
 		if (mentry1==null)   mentry1=mentry.getLoginConfig();
		if (mentry1==null) {
 		  mentry.setSecurity(oldRoles, loginConfig);
		}
		else
		  mentry.setSecurity(oldRoles, mentry1);
		
		
		securityConstraints.put(pattern1, oldRoles);

        	if (pattern1.endsWith("/*")) {
        		pattern1 = pattern1.substring(0, pattern1.length() - 1);
        	}
        mapper.putEntry(pattern1, mentry);
	}

	/**
	 * Clears roles and login config on an exact entry, removes the table row, then calls
	 * removeIfUnused on the mapper. A pattern with no entry still reaches both removals.
	 */
	public final void removeSecurityConstraint(String pattern) {
	  MapEntry mentry = getMapping(pattern);
	  if (mentry!=null) {
  	  mentry.setSecurity(null,null);
	  }
		securityConstraints.remove(pattern);
		mapper.removeIfUnused(pattern);
	}

	public final Hashtable getSecurityConstraints() {
		return securityConstraints;
	}

	/**
	 * Each pattern becomes one security-constraint with its url-pattern at top level, not inside a
	 * web-resource-collection.
	 */
	private final void writeSecurityConstraints(OutputStream ostr) throws java.io.IOException {
		String roleName, urlPattern;
		Vector roleNames;

		Enumeration enume = securityConstraints.keys();
		while (enume.hasMoreElements()) {
			urlPattern = (String) enume.nextElement();
			roleNames = (Vector) (securityConstraints.get(urlPattern));
			ostr.write(openTag("security-constraint"));

			ostr.write(openTag("url-pattern"));
			ostr.write(escapeXml(urlPattern));
			ostr.write(closeTag("url-pattern"));

			// A single role is written as a bare role-name directly under security-constraint,
			// which parseSecurityConstraints reads back through its top-level role-name branch.
			// No roles, or two or more, go inside auth-constraint.
			if (roleNames.size() != 1) {
				ostr.write(openTag("auth-constraint"));
			}
			for (int i = 0; i < roleNames.size(); i++) {
				roleName = (String) roleNames.elementAt(i);
				if (roleName != null) {
					ostr.write(openTag("role-name"));
					ostr.write(escapeXml(roleName));
					ostr.write(closeTag("role-name"));
				}
			}

			if (roleNames.size() != 1) {
				ostr.write(closeTag("auth-constraint"));
			}

			// A per-pattern login config is nested in the constraint only when it is not the very
			// same object as the application's loginConfig.
			MapEntry csc = getMapping(urlPattern);
			if (csc != null) {
			    ConfigEntry cfg=csc.getLoginConfig();

				if (cfg!=null && cfg != loginConfig) {
					writeLoginConfig(cfg,ostr);
				}
			} // if
			ostr.write(closeTag("security-constraint"));
		} // while
	} // writeSecurityConstraints

	/**
	 * Application-wide login settings; null until a login-config is parsed or ensureLoginConfig is
	 * called.
	 */
	private ConfigEntry loginConfig;

	public final ConfigEntry getLoginConfig() {
		return loginConfig;
	}

	/**
	 * Creates the entry on first use so callers can set its fields; later calls return the same
	 * object.
	 */
	public final ConfigEntry ensureLoginConfig() {
		if (loginConfig==null) {
		 loginConfig= new ConfigEntry();
		}
		return loginConfig;
	}

	/**
	 * Reads only the first login-config node. A new ConfigEntry is made only once such a node
	 * exists, so missing input returns the caller's value unchanged. Fields absent from the
	 * element keep their old values, except realmName, which is reset to "" every time.
	 */
	private final ConfigEntry parseLoginConfig(ConfigEntry config,
			NodeList lgnCfg)
	{
		if (lgnCfg == null) {
			return config;
		}
		NodeMap ln = lgnCfg.getFirst();
		if (ln == null) {
			return config;
		}

		if (config==null) config=new ConfigEntry();
		 
		String errPage, formPage;

		NodeList formTag = ln.getNode("form-login-config");
		if (formTag != null) {
			if (formTag.size() > 0) {
				// form-login-page text is trimmed, and an empty form-error-page becomes null.
				NodeList formPageList = formTag.getFirst().getNode(
						"form-login-page");

				if (formPageList != null) {
					if (formPageList.size() > 0) {
						formPage = formPageList
								.getFirst().getLabel().trim();
						config.loginPage=formPage;
					} 
				}

				formPageList = formTag.getFirst().getNode(
						"form-error-page");
				if (formPageList != null) {
					if (formPageList.size() > 0) {
						errPage = formPageList
								.getFirst().getLabel();
						if (errPage != null && errPage.length() == 0) {
							errPage = null;
						}
						config.errorPage=errPage;
					} 
				} 
			} 
		} 

		NodeList loginTags = ln.getNode("auth-method");
		if (loginTags != null) {
			if (loginTags.size() > 0) {
				// auth-method is normalized without regard to case: "FORM" gives "form", "Digest"
				// gives "digest", and anything else, such as "BASIC" or an empty tag, gives "web".
				config.authMethod = loginTags.getFirst().getLabel();
				if (config.authMethod == null) {
					config.authMethod="web";
				}
				if (config.authMethod.equalsIgnoreCase("form")) {
					config.authMethod="form";
				}
				else if (config.authMethod.equalsIgnoreCase("digest")) {
					config.authMethod="digest";
				}
				else 
					config.authMethod= "web";
			}
		}

		if (config !=null) {
		    config.realmName="";
			loginTags = ln.getNode("realm-name");
			if (loginTags != null) {
				if (loginTags.size() > 0) {
					config.realmName= loginTags.getFirst().getLabel();
					if (config.realmName == null) {
						config.realmName= "";
					}
				}
			}
		}
		
		return config;
	}
	// parseLoginConfig

	// writeLoginConfig
	private final void writeLoginConfig(ConfigEntry config,OutputStream ostr) throws java.io.IOException {
		// The form-login-config element is always written, even when neither page is set, and a
		// realm of "" still produces an empty realm-name.
		if (config==null)  return;
		ostr.write(openTag("login-config"));
		ostr.write(openTag("form-login-config"));
		if (config.loginPage !=null) {
			ostr.write(openTag("form-login-page"));
			ostr.write(escapeXml(config.loginPage));
			ostr.write(closeTag("form-login-page"));
		}
		if (config.errorPage!=null) {
			ostr.write(openTag("form-error-page"));
			ostr.write(escapeXml(config.errorPage));
			ostr.write(closeTag("form-error-page"));
		}
		ostr.write(closeTag("form-login-config"));

		if (config.authMethod!=null) {
			ostr.write(openTag("auth-method"));
			ostr.write(escapeXml(config.authMethod));
			ostr.write(closeTag("auth-method"));
		}

		if (config.realmName!=null) {
			ostr.write(openTag("realm-name"));
			ostr.write(escapeXml(config.realmName));
			ostr.write(closeTag("realm-name"));
		}
		
		ostr.write(closeTag("login-config"));
		ostr.write(newLine());
	} // writeLoginConfig

	/**
	 * Returns the escaped text as bytes ready for OutputStream.write; for example, "a<b&c" becomes
	 * "a&lt;b&amp;c". A null argument throws NullPointerException when its length is read.
	 */
	final static byte[] escapeXml(String content) {
		// Only < and & are escaped, which is enough for element text since no attributes are
		// written. The text is encoded in the platform charset, the one web.xml is read in.
		StringBuffer sb = new StringBuffer(content.length() + 10);
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			switch (c) {
				case '<' :
					sb.append("&lt;");
					break;
				case '&' :
					sb.append("&amp;");
					break;
				default :
					sb.append(c);
			}
		}

		String res = sb.toString();
		byte result[] = res.getBytes();
		return result;
	} // escapeXml

	/**
	 * The tag name is not escaped; each call in this class passes a fixed element name.
	 */
	protected final static byte[] openTag(String word) {
		return ("<" + word + ">").getBytes();
	}

	protected final static byte[] closeTag(String word) {
		return ("</" + word + ">").getBytes();
	}

	/**
	 * Uses the platform line separator, falling back to "\n" when the property is unset.
	 */
	protected final static byte[] newLine() {
		String prop = System.getProperty("line.separator");
		if (prop == null) {
			prop = "\n";
		}
		return prop.getBytes();
	}

	/**
	 * Registers the JSP servlet class under JSP_SERVLET_NAME, the name that "*.jsp" mappings
	 * resolve to, with no jsp-file and no init params.
	 */
	public final void addDefaultJspServlet() {
		String classFile = "com.ElmeRen.jspCompiler.bJspServlet";
		putServlet(JSP_SERVLET_NAME, new NamedTableEntry(classFile, null, null));
	}

	public static final String JSP_SERVLET_NAME = "__BajiejspServlet";

	public final Hashtable getVirtualMappings() {
		return getMappingsByType(3);
	}

	public final Hashtable getCgiMappings() {
		return getMappingsByType(2);
	}

	/**
	 * This and the cache methods below forward to the ByteBudget shared with the mapper.
	 */
	public final long getUsedCacheBytes() {
		return budget.getUsedBytes();
	}

	public final int getMaxCacheSize() {
		return budget.maxBytes;
	}

	/**
	 * Writes maxBytes directly; no range check is made here.
	 */
	public final void setMaxCacheSize(int size) {
		budget.maxBytes = size;
	}

	/**
	 * Returns the budget's answer to reserving the given number of bytes.
	 */
	public final boolean reserveCache(long bytes) {
		return budget.reserve(bytes);
	}

	public final void setCacheReorgInterval(int millis) {
		budget.setExpiryMillis(millis);
	}

	public int getCacheReorgInterval() {
		return budget.getExpiryMillis();
	}

	public void releaseCache(long bytes) {
		budget.release(bytes);
	}

	private final ByteBudget budget;

	/**
	 * Passes a new ReloadListener bound to this config to the mapper's visitEntries.
	 */
	public final void installMappingTask() {
		mapper.visitEntries(new ReloadListener(this));
	}	
}
