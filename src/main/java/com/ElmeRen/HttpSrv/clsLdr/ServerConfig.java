/*
 * Reads and writes the server settings file, an XML-like tag file parsed by AttributeParser. load
 * parses it, and applyConfig sends each section to its loader: CGI mappings, virtual paths, the
 * BajieServerProps key/value block, and JSP exec mappings. Mappings go into the WebAppConfig
 * passed in, while the scalar values are kept in fields here. save rebuilds the properties table
 * from those fields and the WebAppConfig, then writes it followed by the three mapping sections.
 * Keys in the props block that this class does not know are kept in properties and written back
 * unchanged. The compile flag lives in static LoaderSettings, so it is shared by every instance.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.HttpSrv.ServerLogger;
import com.ElmeRen.HttpSrv.util.MapEntry;
import com.ElmeRen.util.AttributeParser;
import com.ElmeRen.util.NodeList;
import com.ElmeRen.util.NodeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads and writes the server's property file.
 */
public final class ServerConfig {

	/**
	 * Read by load and overwritten in full by save.
	 */
	private final File configFile;

	/** all other properties */
	private final Hashtable properties = new Hashtable();

	/** 
	 * Directory processing mode, 0 by default.
	 */
	private int dirProcessing = 0;

	/**
	 * Null means the DIRPRROCSERVLETNAME key is removed from the file on save.
	 */
	private String dirServletName ;

	private String warUserMapClassName;

	/**
	 * Kept in the platform's path-separator form once setClassPath has run.
	 */
	private String classPath = "";

	public final static String serverClassPathKey = "SERVERCLASSPATH";

	public ServerConfig(File configFile) {
		this.configFile = configFile;
	}

	public final Hashtable getProperties() {
		return properties;
	}

	/**
	 * Loads all values from the configuration file.
	 */
	public final void load(WebAppConfig m) throws IOException {
		// A missing file is not an error; all current values and mappings stay as they are.
		if (!configFile.exists())
			return;
		Reader reader = new FileReader(configFile);
		try {
			AttributeParser parser;
			parser = new AttributeParser(reader, configFile.getAbsolutePath(), true);
			NodeMap root = parser.parse();
			if (root == null)
				return;
			applyConfig(root, m);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	void applyConfig(NodeMap root, WebAppConfig m) throws IOException {
		if (root == null)
			return;

		NodeList elements;

		// getNode returns every element with that tag, one node per section, or null when the tag
		// is absent, in which case the section is skipped.
		elements = root.getNode("BajieSrvCGIBINMapping");
		//gets all the tag nodes under cgi-bin mapping
		if (elements != null) {
			loadCgiMappings(elements, m);
		}

		elements = root.getNode("VirtualPath");
		//gets all the tag nodes under virtual path
		if (elements != null) {
			loadVirtualPaths(elements, m);
		}

		/**
		  <BajieServerProps>
		    <DIRPROCESSING>...
		    <SERVERCLASSPATH>...
		 */
		elements = root.getNode("BajieServerProps");
		if (elements != null) {
			// Cleared only when a props block exists, so keys from an earlier load are dropped and
			// only this file's keys remain.
			properties.clear();
			elements.collectInto(properties);

			String tmp;
			tmp = (String) properties.get("DIRPROCESSING");
			try {
				if (tmp != null) {
					// A non-numeric value logs a warning and keeps the previous dirProcessing; a
					// missing key also keeps it.
					dirProcessing = Integer.parseInt(tmp);
				}
			} catch (Exception x) {
				ServerLogger.logServer("Warning: DIRPROCESSING " + " should be a number:" + tmp + " " + root.description);
			}

			tmp = (String) properties.get(serverClassPathKey);
			if (tmp != null) {
				setClassPath(tmp);
			}

			// Unlike DIRPROCESSING, a missing key sets the field to null rather than keeping its
			// old value.
			tmp = (String) properties.get("DIRPRROCSERVLETNAME");
			dirServletName = tmp;

			tmp = (String) properties.get("WarUserMapClsName");
			warUserMapClassName = tmp;

			tmp = (String) properties.get("HTTPMAXCACHESIZE");
			// HTTPMAXCACHESIZE pairs with setMaxCacheSize and is saved from getMaxCacheSize.
			// HTTPCACHEORGINTVAL pairs with setCacheReorgInterval and is saved from getCacheReorgInterval.
			if (tmp != null)
				try {
					// Cache settings are stored on the WebAppConfig, not here, and are read back
					// from it by writeProperties.
					m.setMaxCacheSize(Integer.parseInt(tmp));
				} catch (Exception x) {
					ServerLogger.logServer("Warning: HTTPMAXCACHESIZE " + " should be a number:" + tmp + " " + root.description);
				}

			tmp = (String) properties.get("HTTPCACHEORGINTVAL");
			if (tmp != null)
				try {
					m.setCacheReorgInterval(Integer.parseInt(tmp));
				} catch (Exception x) {
					ServerLogger.logServer("Warning: HTTPCACHEORGINTVAL " + " should be a number:" + tmp + " " + root.description);
				}

		}

		//gets all the tag nodes under "BajieSrvJspExecMap" mapping
		elements = root.getNode("BajieSrvJspExecMap");
		if (elements != null) {
			loadJspMappings(elements, m);
		}

	}

	public final String getClassPath() {
		return classPath;
	}

	public final void setClassPath(String value) {
		// On platforms whose separator is a colon, semicolons become colons, e.g. "a.jar;b.jar"
		// becomes "a.jar:b.jar"; elsewhere the value is stored as given.
		if (File.pathSeparator.equals(":")) {
			// use the Unix path separator
			value = value.replace(';', ':');
		}
		classPath = value;
	}

	public void setDirServletName(String value) {
		dirServletName = value;
	}

	public String getDirServletName() {
		return dirServletName;
	}

	public void setWarUserMapClassName(String value) {
		warUserMapClassName = value;
	}

	public String getWarUserMapClassName() {
		return warUserMapClassName;
	}

	public boolean isCompileEnabled() {
		return LoaderSettings.checkModified;
	}

	public void setCompileEnabled(boolean value) {
		// Sets a static flag, so the change applies to every instance and to anything else reading
		// LoaderSettings.checkModified.
		LoaderSettings.checkModified = value;
	}

	public int getDirProcessing() {
		return dirProcessing;
	}

	public void setDirProcessing(int value) {
		dirProcessing = value;
	}

	public void save(WebAppConfig m) throws IOException {
		FileOutputStream output = null;
		try {
			// FileOutputStream truncates the file at once, so if writing fails part-way the file
			// holds only what was written so far.
			output = new FileOutputStream(configFile);
			writeProperties(output, m);
		} finally {
			if (output != null) {
				output.close();
			}
		}
	}

	/**
	 * Saves all properties to configuration  
	 */
	private void writeProperties(OutputStream output, WebAppConfig m) throws IOException {
		String tag = "BajieServerProps";

		if (classPath != null) {
			// Field values replace whatever was loaded into properties, so changes made through
			// the setters win on save.
			properties.put(serverClassPathKey, classPath);
		}
		properties.put("DIRPROCESSING", new Integer(dirProcessing).toString());

		// save the max cache size and the reorg interval to properties.
		properties.put("HTTPMAXCACHESIZE", new Integer(m.getMaxCacheSize()).toString());
		properties.put("HTTPCACHEORGINTVAL", new Integer(m.getCacheReorgInterval()).toString());

		if (dirServletName != null)
			properties.put("DIRPRROCSERVLETNAME", dirServletName);
		else
			properties.remove("DIRPRROCSERVLETNAME");

		if (warUserMapClassName != null) {
			properties.put("WarUserMapClsName", warUserMapClassName);
		} else {
			properties.remove("WarUserMapClsName");
		}

		Enumeration keys = properties.keys();
		// DIRPROCESSING is put just above, so this holds on every save and the mapping sections
		// below are written every time.
		if (keys.hasMoreElements()) {
			output.write(WebAppConfig.newLine());
			output.write(WebAppConfig.openTag(tag));
			output.write(WebAppConfig.newLine());
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) properties.get(key);
				// Each property becomes one <KEY>value</KEY> line with only the value escaped; the
				// order follows Hashtable enumeration, not the order in the loaded file.
				output.write(WebAppConfig.openTag(key));
				output.write(WebAppConfig.escapeXml(value));
				output.write(WebAppConfig.closeTag(key));
				output.write(WebAppConfig.newLine());
			}
			output.write(WebAppConfig.closeTag(tag));
			output.write(WebAppConfig.newLine());

			writeVirtualPaths(output, m);

			writeCgiMappings(output, m);
			
			writeJspMappings(output, m);

		}

	}

	private final void writeVirtualPaths(OutputStream output, WebAppConfig m) throws IOException {
		String tag;
		// Mappings of type 3 are written as VirtualPath sections, the form loadVirtualPaths reads
		// back.
		Hashtable mappings = m.getMappingsByType(3);

		Enumeration mappingEnumer = mappings.keys();
		while (mappingEnumer.hasMoreElements()) {
			String key = (String) mappingEnumer.nextElement();
			MapEntry entry = (MapEntry) mappings.get(key);
			if (entry == null)
				;
			else {
				// Each mapping gets its own VirtualPath element, so a later load sees one node per
				// mapping.
				tag = "VirtualPath";
				output.write(WebAppConfig.newLine());
				output.write(WebAppConfig.openTag(tag));
				output.write(WebAppConfig.newLine());

				tag = "VPathTAG";
				output.write(WebAppConfig.openTag(tag));
				output.write(WebAppConfig.escapeXml(key));
				output.write(WebAppConfig.closeTag(tag));
				output.write(WebAppConfig.newLine());

				tag = "VPathPth";
				output.write(WebAppConfig.openTag(tag));
				output.write(WebAppConfig.escapeXml(entry.getPath()));
				output.write(WebAppConfig.closeTag(tag));
				output.write(WebAppConfig.newLine());

				tag = "VirtualPath";
				output.write(WebAppConfig.closeTag(tag));
				output.write(WebAppConfig.newLine());
			}
		}
	}

	/**
	 * Loads all the nodes with tag "VirtualPath" from properties file
	 */
	private void loadVirtualPaths(NodeList mappings, WebAppConfig m) throws IOException {
		// The first node lacking either tag throws IOException; nodes before it have already been
		// added to m.
		for (int i = 0; i < mappings.size(); i++) {
			NodeMap e = mappings.getNode(i);
			String mapping = readTag(e, "VPathTAG");
			String dir = readTag(e, "VPathPth");
			if (mapping == null) {
				throw new IOException("virtual path missing <VPathTAG>  " + e.description);
			}
			if (dir == null) {
				throw new IOException("virtual path missing <VPathPth>  " + e.description);
			}
			m.addVirtualPath(mapping, dir);
		}
	}

	private final void writeCgiMappings(OutputStream output, WebAppConfig m) throws IOException {
		String tag;
		// Mappings of type 2 are written as BajieSrvCGIBINMapping sections, the form
		// loadCgiMappings reads back.
		Hashtable mappings = m.getMappingsByType(2);

		Enumeration mappingEnumer = mappings.keys();
		while (mappingEnumer.hasMoreElements()) {
			String key = (String) mappingEnumer.nextElement();
			MapEntry entry = (MapEntry) mappings.get(key);
			if (entry == null)
				;
			else {
				tag = "BajieSrvCGIBINMapping";
				output.write(WebAppConfig.newLine());
				output.write(WebAppConfig.openTag(tag));
				output.write(WebAppConfig.newLine());

				tag = "CGIMapTAG";
				output.write(WebAppConfig.openTag(tag));
				output.write(WebAppConfig.escapeXml(key));
				output.write(WebAppConfig.closeTag(tag));
				output.write(WebAppConfig.newLine());

				tag = "CGIMapDIR";
				output.write(WebAppConfig.openTag(tag));
				output.write(WebAppConfig.escapeXml(entry.getPath()));
				output.write(WebAppConfig.closeTag(tag));
				output.write(WebAppConfig.newLine());

				tag = "BajieSrvCGIBINMapping";
				output.write(WebAppConfig.closeTag(tag));
				output.write(WebAppConfig.newLine());
			}
		}
	}

	/**
	 * Read the text between <tag> and </tag>.
	 */
	private final String readTag(NodeMap m, String name) {
		NodeList node = m.getNode(name);
		// A null result is treated by the loaders as a missing tag.
		return WebAppConfig.textOf(node);
	}

	/**
	 * Loads all the nodes with tag <tag> under "BajieSrvCGIBINMapping" from properties file
	 */
	private void loadCgiMappings(NodeList mappings, WebAppConfig m) throws IOException {
		for (int i = 0; i < mappings.size(); i++) {
			NodeMap e = mappings.getNode(i);
			if (e == null)
				continue;
			String mapping = readTag(e, "CGIMapTAG");
			String dir = readTag(e, "CGIMapDIR");

			if (mapping == null) {
				throw new IOException("cgi mapping missing <CGIMapTAG>  " + e.description);
			}
			if (dir == null) {
				throw new IOException("cgi mapping missing <CGIMapDIR>  " + e.description);
			}

			// The URL side is normalised to slashes with a leading and trailing "/", e.g.
			// "cgi\bin" becomes "/cgi/bin/".
			mapping = mapping.replace('\\', '/');
			if (!mapping.startsWith("/"))
				mapping = "/" + mapping;
			if (!mapping.endsWith("/"))
				mapping += "/";

			// The directory only gets a trailing "/" when it ends in neither slash; inner
			// backslashes are kept, e.g. "C:\cgi" becomes "C:\cgi/".
			if (!(dir.endsWith("\\") || dir.endsWith("/")))
				dir += "/";

			m.addCgiMapping(mapping, dir);
		}
	}

	/**
	 * Loads all the nodes with tag <tag> under "BajieSrvJspExecMap" from properties file
	 */
	private void loadJspMappings(NodeList mappings, WebAppConfig m) throws IOException {
		for (int i = 0; i < mappings.size(); i++) {
			NodeMap e = mappings.getNode(i);
			if (e == null)
				continue;
			String mapping = readTag(e, "JspMapTag");
			// Unlike the CGI and virtual-path loaders, a JSP mapping missing either tag is skipped
			// without an error.
			if (mapping == null)
				continue;

			String jspType = readTag(e, "JspMapType");
			if (jspType == null)
				continue;

			mapping = mapping.replace('\\', '/');
			if (!mapping.startsWith("/"))
				mapping = "/" + mapping;
			if (!mapping.endsWith("/"))
				mapping += "/";

			if (mapping == null) {
				throw new IOException("jsp mapping missing <JspMapTag>  " + e.description);
			}
			if (jspType == null) {
				throw new IOException("jsp mapping missing <JspMapType>  " + e.description);
			}
			// Byte.parseByte throws an unchecked NumberFormatException for text that is not a
			// number in -128..127, e.g. "300", which stops the load and leaves later mappings
			// unread.
			m.setJspExecMapping( mapping,Byte.parseByte(jspType));
		}
	}

	/**
	 * Saves jsp mapping into properties file
	 */
	private final void writeJspMappings(OutputStream output, WebAppConfig m) throws IOException {
		String tag;
		// All mappings are fetched, and only those with a nonzero JSP exec value are written, so a
		// mapping set to 0 is not saved and does not return on the next load.
		Hashtable jspMappings = m.getMappingsByType(-1);

		Enumeration mappingEnumer = jspMappings.keys();
		while (mappingEnumer.hasMoreElements()) {
			String key = (String) mappingEnumer.nextElement();
			MapEntry entry = (MapEntry) jspMappings.get(key);
			if (entry == null || entry.getJspExec() == 0)
				;
			else {
				tag = "BajieSrvJspExecMap";
				output.write(WebAppConfig.newLine());
				output.write(WebAppConfig.openTag(tag));
				output.write(WebAppConfig.newLine());

				tag = "JspMapTag";
				output.write(WebAppConfig.openTag(tag));
				output.write(WebAppConfig.escapeXml(key));
				output.write(WebAppConfig.closeTag(tag));
				output.write(WebAppConfig.newLine());

				tag = "JspMapType";
				output.write(WebAppConfig.openTag(tag));
				// Written in decimal, the form loadJspMappings parses back with Byte.parseByte.
				output.write(WebAppConfig.escapeXml(Byte.toString(entry.getJspExec())));
				output.write(WebAppConfig.closeTag(tag));
				output.write(WebAppConfig.newLine());

				tag = "BajieSrvJspExecMap";
				output.write(WebAppConfig.closeTag(tag));
				output.write(WebAppConfig.newLine());
			}
		}
	}

	

}
