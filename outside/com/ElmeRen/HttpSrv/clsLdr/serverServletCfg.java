/*
 * Extends the generic configuration parser with the server-wide sections: a property block,
 * virtual paths and CGI-bin mappings. Parsing dispatches those tokens to handlers that read
 * key/value pairs and copy selected properties into typed fields or base-class settings. Saving
 * runs the other way: current field values are first pushed back into the property table, then the
 * property block, virtual paths and CGI mappings are written in the same nested tag form the
 * parser reads. The servlet auto-reload flag is not per instance but the static switch in
 * ClassLoaderSupporter.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.HttpSrv.jzHttpSrv;
import com.ElmeRen.HttpSrv.util.gTagContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class serverServletCfg extends xmlCfg {


    /**
     * Raw key/value pairs from the BajieServerProps block; on save this table also carries keys
     * not mapped to any field, so unknown properties survive a load/save cycle.
     */
    private final Hashtable serverProps = new Hashtable();
    private int dirProcessingMode = 0;

    private String dirProcessServletName;

    private String mainClassPath = "";

    /**
     * Property key under which the main class path is both read and saved.
     */
    public static final String mPropMainClassPath = "SERVERCLASSPATH";

    public serverServletCfg(InputStream in, String cfgName, gzCache cache) {
        super(in, cfgName, cache);
    }

    public final Hashtable getServerProperties() {
        return serverProps;
    }

    /**
     * Returns null for the three tokens handled here and otherwise defers to the base class. A
     * non-numeric number property is logged with the current line and leaves the previous value in
     * place rather than failing the parse.
     */
    protected String parseWebAppUnknownToken(String tokenname) throws IOException, ParseException {
        if (tokenname.equals("BajieSrvCGIBINMapping")) {
            parseCgiMapping(new StringBuffer(tokenname));
        }
        else if (tokenname.equals("VirtualPath")) {
            parseVirtualPath(new StringBuffer(tokenname));
        }
        else if (tokenname.equals("BajieServerProps")) {
            parseMulPaires(new StringBuffer(tokenname), serverProps);
            String value = (String) serverProps.get("DIRPROCESSING");
            try {
                if (value != null) {
                    dirProcessingMode = Integer.parseInt(value);
                }
            } catch (Exception e) {
                jzHttpSrv.statusLog("Warning: DIRPROCESSING  should be a number:" +
                    value + debugGetCurLineInfoStr());
            }
            value = (String) serverProps.get(mPropMainClassPath);
            if (value != null) {
                setMainClassPath(value);
            }
            // Unlike the other keys, a missing entry here resets the name to null.
            dirProcessServletName = (String) serverProps.get("DIRPRROCSERVLETNAME");

            value = (String) serverProps.get("HTTPMAXCACHESIZE");
            if (value != null) {
                try {
                    setHttpMaxCacheSize(Integer.parseInt(value));
                } catch (Exception e) {
                    jzHttpSrv.statusLog("Warning: HTTPMAXCACHESIZE  should be a number:" +
                        value + debugGetCurLineInfoStr());
                }
            }
            value = (String) serverProps.get("HTTPCACHEORGINTVAL");
            if (value != null) {
                try {
                    setHttpCacheOrgInterval(Integer.parseInt(value));
                } catch (Exception e) {
                    jzHttpSrv.statusLog("Warning: HTTPCACHEORGINTVAL  should be a number:" +
                        value + debugGetCurLineInfoStr());
                }
            }
        }
        else {
          return super.parseWebAppUnknownToken(tokenname);
        }
        return null;
    }

    public final String getMainClassPath() {
        return mainClassPath;
    }

    /**
     * On systems whose path separator is ':', semicolons are rewritten, e.g. "a.jar;b.jar" becomes
     * "a.jar:b.jar"; elsewhere the string is kept unchanged.
     */
    public final void setMainClassPath(String classPath) {
      if (File.pathSeparator.equals(":"))
        mainClassPath = classPath.replace(';', ':');
      else
          mainClassPath = classPath;
    }

    public void setDirProcessServletName(String servletName) {
        dirProcessServletName = servletName;
    }

    public String getDirProcessServletName() {
        return dirProcessServletName;
    }

    /**
     * Reads and writes a static flag, so every configuration instance and every loader sees the
     * same value.
     */
    public boolean getServletAutoReload() {
        return ClassLoaderSupporter.autoReload;
    }

    public void setServletAutoReload(boolean autoReload) {
        ClassLoaderSupporter.autoReload = autoReload;
    }

    public int getDirProcessingMode() {
        return dirProcessingMode;
    }

    public void setDirProcessingMode(int mode) {
        dirProcessingMode = mode;
    }

    /**
     * Registers the JSP servlet class under a fixed internal name and maps every "*.jsp" request
     * to it.
     */
    public final void insertConfigJspServlet() {
        addConfigServletLoadInfo("__BajiejspServlet",
                                 new ServerServletAlias("com.ElmeRen.jspCompiler.bJspServlet",
                null, null));
        addConfigServletMapping("*.jsp",
                                "__BajiejspServlet");
    }

    /**
     * Field values are copied into serverProps first so that values changed through setters, not
     * just what was parsed, end up in the file.
     */
    protected void saveConfigWebAppUnknownTokens(OutputStream out) throws IOException {
        if (mainClassPath != null) {
            serverProps.put(mPropMainClassPath, mainClassPath);
        }
        String value = new Integer(dirProcessingMode).toString();
        serverProps.put("DIRPROCESSING", value);

        serverProps.put("HTTPMAXCACHESIZE", new Integer(getHttpMaxCacheSize()).toString());
        serverProps.put("HTTPCACHEORGINTVAL", new Integer(getHttpCacheOrgInterval()).toString());

        if (dirProcessServletName != null) {
            serverProps.put("DIRPRROCSERVLETNAME", dirProcessServletName);
        } else {
            // Removing the key keeps a stale name from a previous load from being written back
            // after it was cleared.
            serverProps.remove("DIRPRROCSERVLETNAME");
        }

        Enumeration enumeration = serverProps.keys();
        // DIRPROCESSING and the two cache keys are always put above, so this branch always runs
        // and virtual paths and CGI mappings are always saved.
        if (enumeration.hasMoreElements()) {
            out.write(getSaveCRLF());
            out.write(getSaveTagStart("BajieServerProps"));
            out.write(getSaveCRLF());
            // Hashtable key order is unspecified, so properties may be written in a different
            // order than they were read.
            while (enumeration.hasMoreElements()) {
                String curKey = (String) enumeration.nextElement();
                String curValue = (String) serverProps.get(curKey);
                out.write(getSaveTagStart(curKey));
                // Values are encoded with the platform default charset, as are the tags and paths
                // written below.
                out.write(curValue.getBytes());
                out.write(getSaveTagEnd(curKey));
                out.write(getSaveCRLF());
            }
            out.write(getSaveTagEnd("BajieServerProps"));
            out.write(getSaveCRLF());
            saveVirtualPaths(out);
            saveCgiMappings(out);
        }
    }

    /**
     * Type code 3 is the virtual-path category; saveVirtualPaths must use the same code for saved
     * and listed entries to match.
     */
    public final Hashtable getAllVirtualPath() {
        return getAllTagsOfType(3);
    }

    /**
     * Type code 2 is the CGI-mapping category, shared with saveCgiMappings.
     */
    public final Hashtable getAllCGIMappings() {
        return getAllTagsOfType(2);
    }

    /**
     * Writes each entry as a VirtualPath block with VPathTAG and VPathPth children, the exact
     * shape parseVirtualPath reads back.
     */
    private final void saveVirtualPaths(OutputStream out) throws IOException {
        Hashtable virtualPaths = getAllTagsOfType(3);
        Enumeration enumeration = virtualPaths.keys();
        while (enumeration.hasMoreElements()) {
            String vTag = (String) enumeration.nextElement();
            gTagContent vPath = (gTagContent) virtualPaths.get(vTag);
            if (vPath != null) {
                out.write(getSaveCRLF());
                out.write(getSaveTagStart("VirtualPath"));
                out.write(getSaveCRLF());
                out.write(getSaveTagStart("VPathTAG"));
                out.write(vTag.getBytes());
                out.write(getSaveTagEnd("VPathTAG"));
                out.write(getSaveCRLF());
                out.write(getSaveTagStart("VPathPth"));
                out.write(vPath.getPath().getBytes());
                out.write(getSaveTagEnd("VPathPth"));
                out.write(getSaveCRLF());
                out.write(getSaveTagEnd("VirtualPath"));
                out.write(getSaveCRLF());
            }
        }
    }

    /**
     * Both child tags are required; a missing one raises IOException with the current line info
     * instead of registering a partial entry.
     */
    private void parseVirtualPath(StringBuffer tag) throws IOException, ParseException {
        Hashtable vpathpairs = new Hashtable(2);
        parseMulPaires(tag, vpathpairs);
        String vpTag = (String) vpathpairs.get("VPathTAG");
        String vpPath = (String) vpathpairs.get("VPathPth");
        if (vpTag == null) {
            throw new IOException("virtual path missing <VPathTAG> " +
                                  debugGetCurLineInfoStr());
        }
        if (vpPath == null) {
            throw new IOException("virtual path missing <VPathPth> " +
                                  debugGetCurLineInfoStr());
        }
        addVirtualPathTag(vpTag, vpPath);
        debugLog("adding vpath " + vpTag + ":" + vpPath);
    }

    private final void saveCgiMappings(OutputStream out) throws IOException {
        Hashtable cgiMappings = getAllTagsOfType(2);
        Enumeration enumeration = cgiMappings.keys();
        while (enumeration.hasMoreElements()) {
            String vTag = (String) enumeration.nextElement();
            gTagContent vPath = (gTagContent) cgiMappings.get(vTag);
            if (vPath != null) {
                out.write(getSaveCRLF());
                out.write(getSaveTagStart("BajieSrvCGIBINMapping"));
                out.write(getSaveCRLF());
                out.write(getSaveTagStart("CGIMapTAG"));
                out.write(vTag.getBytes());
                out.write(getSaveTagEnd("CGIMapTAG"));
                out.write(getSaveCRLF());
                out.write(getSaveTagStart("CGIMapDIR"));
                out.write(vPath.getPath().getBytes());
                out.write(getSaveTagEnd("CGIMapDIR"));
                out.write(getSaveCRLF());
                out.write(getSaveTagEnd("BajieSrvCGIBINMapping"));
                out.write(getSaveCRLF());
            }
        }
    }

    /**
     * Normalizes before registering: backslashes in the tag become slashes and the tag is wrapped
     * in slashes, e.g. "cgi-bin" becomes "/cgi-bin/" and "a\b" becomes "/a/b/". The directory only
     * gains a trailing '/' when it ends in neither separator, e.g. "C:\cgi\" stays as is while
     * "cgi" becomes "cgi/". Only the normalized values are stored and later saved.
     */
    private void parseCgiMapping(StringBuffer tag) throws IOException, ParseException {
        Hashtable cgiMappingPairs = new Hashtable(2);
        parseMulPaires(tag, cgiMappingPairs);
        String cgiMapTag = (String) cgiMappingPairs.get("CGIMapTAG");
        String cgiMapDir = (String) cgiMappingPairs.get("CGIMapDIR");
        if (cgiMapTag == null) {
            throw new IOException("cgi mapping missing <CGIMapTAG> " +
                                  debugGetCurLineInfoStr());
        }
        if (cgiMapDir == null) {
            throw new IOException("cgi mapping missing <CGIMapDIR> " +
                                  debugGetCurLineInfoStr());
        }
        String cgiMapTag1 = cgiMapTag.replace('\\', '/');
        //check if cgiMapTag follows the template: start with '/' and end with '/'

        if (!cgiMapTag1.startsWith("/")) {
            cgiMapTag1 = "/" + cgiMapTag1;
        }
        if (!cgiMapTag1.endsWith("/")) {
            cgiMapTag1 += "/";
        }
        if (!cgiMapDir.endsWith("\\") && !cgiMapDir.endsWith("/")) {
            cgiMapDir += "/";
        }
        addConfigCGIMapping(cgiMapTag1, cgiMapDir);
        debugLog("adding cgi mapping " + cgiMapTag1 + ":" + cgiMapDir);
    }
}
