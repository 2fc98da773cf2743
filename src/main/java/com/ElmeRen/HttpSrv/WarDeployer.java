package com.ElmeRen.HttpSrv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletResponse;

import com.ElmeRen.HttpSrv.clsLdr.ByteBudget;
import com.ElmeRen.HttpSrv.clsLdr.LoaderSettings;
import com.ElmeRen.HttpSrv.clsLdr.StreamUtil;
import com.ElmeRen.HttpSrv.util.MapEntry;
import com.ElmeRen.HttpSrv.util.ResourceEntry;
import com.ElmeRen.util.FileUtil;

/**
 * A web application deployed from a .war file or a directory.
 * Expands the war when needed, creates the WebApp
 * and registers context paths.
 */
public final class WarDeployer {
  // last modified time of the war when it was last expanded
  long warTimestamp = -1l;
  // the web application created for this war
  private ServerContext context = null;
  // The war file - null for directory deployments
  private final File warFile;

  public final File getWarFile() {
    return this.warFile;
  }
  // the directory where extracted
  private final String dirPath;
  // the map of context path to war path
  public final static Properties warMappings = new Properties();

  // maps context path to war dir objects
  public final static Hashtable warsByPath = new Hashtable();

  // sets force-reload on the class loaders of every deployed war
  public static final void flushAll(boolean e) {
    // Walks every registered context path. Entries without a deployer, or without a context yet,
    // are skipped.
    for (Enumeration en = WarDeployer.warsByPath.keys(); en
            .hasMoreElements();) {
      String k = (String) en.nextElement();
      WarDeployer w = (WarDeployer) WarDeployer.warsByPath.get(k);
      if (w == null) {
        continue;
      }
      ServerContext i = w.getContext();
      if (i == null) {
        continue;
      }
      i.setForceReload(e);
    }
  }

  /**
   * creates a war directory mapper connecting a directory path with
   * a war file, or with null if it's a plain folder.
   * 
   * @param dirPath the directory the war is expanded into
   * @param warFile file pointing to the war, or null
   */
  public WarDeployer(String dirPath, File warFile) {
    // Backslashes become slashes and one trailing slash is dropped, so "C:\apps\shop\" is stored
    // as "C:/apps/shop".
    String c1 = dirPath.replace('\\', '/');
    if (c1.endsWith("/")) {
      c1 = c1.substring(0, c1.length() - 1);
    }
    this.dirPath = c1;
    this.warFile = warFile;
  }

  /**
   * deletes a directory and everything below it. failures are ignored
   */
  private static final void deleteRecursive(File war_dir) {
    // list() returns null for a path that is not a readable directory; then only the final delete
    // is tried.
    String fil1[] = war_dir.list();
    if (fil1 != null) {
      for (int i = 0; i < fil1.length; i++) {
        File file = new File(war_dir, fil1[i]);
        // Children are deleted first because File.delete fails on a directory that is not empty.
        if (file.isDirectory()) {
          deleteRecursive(file);
        } else {
          file.delete();
        }
      }
    }
    war_dir.delete();
  }
  
  /**
   * removes the extracted directory if this was deployed from a war file
   */
  protected void removeExtractedDir() {
    // Only a war-file deployment whose file still exists is deleted. A plain folder is the
    // deployed content itself and is never removed.
    if ((this.warFile != null) && (this.warFile.isFile())) {
      deleteRecursive(new File(this.dirPath));
    }
  }
  
  /**
   * extracts all the files if needed for the war .  If a directory only war,
   * ignores.
   */
  public void extractIfStale() throws IOException {
    File warOutD = new File(this.dirPath);
    // Directory deployments have nothing to expand.
    if (this.warFile == null) {
      return;
    }
    boolean b1 = !warOutD.exists();
    long warTs = this.warFile.lastModified();
    // On the first call the current stamp becomes the baseline. Expansion then happens only if the
    // directory is missing or older than the war.
    if (warTimestamp == -1l) {
      warTimestamp = warTs;
    }
    b1 |= (warTs != warTimestamp);
    // even if the war hasn't changed, an older expanded directory is refreshed
    b1 |= (warTs > warOutD.lastModified());
    if (!b1) {
      return;
    }
    ServerLogger.logMessage("updating " + warOutD);
    try {
      // The old tree is removed first, so files dropped from the new war do not linger.
      deleteRecursive(warOutD);
    } catch (Exception ex) {
      ServerLogger.logMessage("error del dir " + warOutD + " " + ex);
    }
    warOutD.mkdirs();
    InputStream tempIs = null;
    //expand the zip
    warTimestamp = warTs;
    // The trailing separator keeps "/apps/shop2" from passing as inside "/apps/shop".
    String baseDir = warOutD.getCanonicalPath() + File.separator;
    try {
      tempIs = new FileInputStream(this.warFile);
      ZipInputStream zipIs1 = new ZipInputStream(tempIs);
      // One 512-byte buffer is reused for every entry.
      byte[] bt1 = new byte[512];
      while (true) {
        ZipEntry zte1 = zipIs1.getNextEntry();
        if (zte1 == null) {
          break;
        }
        File outFile = new File(this.dirPath, zte1.getName());
        // entries that would land outside the extraction directory are skipped
        if (!outFile.getCanonicalPath().startsWith(baseDir)) {
          // A skipped entry is still closed, so the stream moves on to the next entry.
          zipIs1.closeEntry();
          continue;
        }
        if (!zte1.isDirectory()) {
          // Parent directories are created here because a zip need not list directory entries
          // before the files in them.
          String s1 = outFile.getParent();
          if (s1 != null) {
            new File(s1).mkdirs();
          }
          OutputStream os1 = new FileOutputStream(outFile);
          try {
            StreamUtil.copyStream(zipIs1, bt1, os1);
          } finally {
            if (os1 != null) {
              os1.close();
            }
          }
        } else {
          outFile.mkdirs();
        }
        zipIs1.closeEntry();
      }
      // Closing the zip stream also closes the file stream. Nulling tempIs stops the finally block
      // from closing it a second time; that close only runs when extraction failed.
      zipIs1.close();
      tempIs = null;
    } finally {
      if (tempIs != null) {
        tempIs.close();
      }
    }
  }

  /**
   * check if this war is stale (different from what was loaded).
   * Only a .war file whose time stamp changed counts as stale; for a
   * directory the context collects its changes instead
   */
  public boolean isStale() {
    // A war file that no longer exists falls through to the directory branch.
    if ((this.warFile != null) && (this.warFile.exists())) {
      if (this.warFile.lastModified() != warTimestamp) {
        return true;
      }
    } else if ((this.context != null) && (this.context.getCompiledCache().checkModified())) {
      Vector currFs = new Vector();
      this.context.unloadComponents(true, currFs);
    }
    return false;
  }

  /**
   * stops the deployed web application
   */
  public final void stop() {
    if (this.context != null) {
      this.context.unload();
    }
  }

  /**
   * creates the web application context for this war
   * 
   * @param contextPath the context path (eg. /dashboard)
   * @param parent the server the context belongs to
   * @param loaderFactory the loader factory to use
   * @return the WebApp corresponding to this folder
   */
  public final ServerContext createContext(String contextPath, ServerContext parent,
          ByteBudget loaderFactory) throws IOException {
    try {
      // The loader's shadow for this path is removed first. A failure there is only logged, and
      // the context is still created.
      parent.getClassLoader().removeMappingsByPrefix(contextPath);
    } catch (Throwable th) {
      ServerLogger.logError(
              "Warning: unable to remove war shadow ", th);
    }
    // The new context replaces any earlier one held by this deployer.
    this.context = new WebApp(contextPath, parent, this.dirPath,
            loaderFactory);
    return this.context;
  }

  /**
   * hands the context to the callback and strips the context path
   * from the request path
   * 
   * @param contextPath the context path (eg. /dashboard)
   * @param callback receives the context
   * @param request the request to change
   */
  public final void stripContextPath(String contextPath, ResultCallback callback,
          HttpRequestImpl request) {
    // The callback receives the context before the request path is changed.
    callback.handle(this.context);
    RequestData requestData = request.getParsed();
    String path = requestData.getPathInContext();
    // The original path is preferred; the current path is used when no original is set.
    if (path == null) {
      path = requestData.getRequestUri();
    }
    // The path must start with the context path: "/dashboard/list" with "/dashboard" gives
    // "/list". A path shorter than the context path throws StringIndexOutOfBoundsException.
    String s1 = path.substring(contextPath.length());
    requestData.setPathInContext(s1);
    request.setServletPath(s1);
  }

  /**
   * gets the context of this deployed war
   */
  public final ServerContext getContext() {
    return this.context;
  }

  /**
   * loads the warmap.properties file, which maps context paths
   * to war paths. A missing file is ignored.
   * 
   * @return the number of entries found
   */
  public static int loadWarMap(WebApp webApp) {
    Properties props = new Properties();
    int count = 0;
    try {
      // A missing file ends up in the empty FileNotFoundException handler, so the method returns 0
      // silently.
      FileInputStream tis = new FileInputStream(
              FileUtil.getFile(ServerConfig.CONFIG_DIR + "warmap.properties"));
      try {
        props.load(tis);
      } finally {
        tis.close();
      }
      for (Enumeration en = props.propertyNames(); en.hasMoreElements();) {
        String key = (String) en.nextElement();
        // Keys and values are normalized, so "shop/" and "/shop" name the same path.
        String s1 = normalizePath(key);
        String wf = normalizePath(props.getProperty(key));
        // The deployer registered under the war path is registered again under the mapped context
        // path. With loaded set to false, nothing is extracted yet.
        WarDeployer ww = (WarDeployer) warsByPath.get(wf);
        warMappings.put(s1, wf);
        if (ww == null) {
          ServerLogger.logError("warmap: no war registered at " + wf, null);
          continue;
        }
        registerWar(webApp, s1, ww, false);
        count++;
      }
    } catch (FileNotFoundException ex) {
    } catch (Exception ex) {
      ServerLogger.logStackTrace(ex);
      ServerLogger.logError("error loading warmap.properties", ex);
    }
    return count;
  }

  /**
   * adds a context path file mapping at runtime
   */
  public static void addWarMapping(String map, String war_path, WebApp webApp)
          throws Exception {
    // Unlike loadWarMap, this registers with loaded set to true, so it may extract and create the
    // context at once.
    map = normalizePath(map);
    war_path = normalizePath(war_path);
    WarDeployer ww = (WarDeployer) warsByPath.get(war_path);
    if (ww == null) {
      throw new IllegalArgumentException("no war registered at " + war_path);
    }
    warMappings.put(map, war_path);
    registerWar(webApp, map, ww, true);
  }

  /**
   * For example, "apps\shop//" becomes "/apps/shop", and "/" becomes the empty string.
   */
  private static String normalizePath(String s1) {
    s1 = s1.replace('\\', '/');
    if (!s1.startsWith("/")) {
      s1 = "/" + s1;
    }
    if (s1.endsWith("/")) {
      while (s1.endsWith("/")) {
        s1 = s1.substring(0, s1.length() - 1);
      }
    }
    return s1;
  }

  /**
   * adds a war file or folder under the given context path
   * 
   * @param server the server to register with
   * @param contextPath the context path for this war
   * @param war_path the directory the war is expanded into
   * @param file the war file, or null for a folder
   * @return true if war added to this servers dispatch table
   */
  private static boolean addWar(WebApp server, String contextPath, String war_path, File file)
          throws Exception {
    contextPath = normalizePath(contextPath);
    // A war file never replaces a path that is already registered. A folder (file null) always
    // does.
    if ((file != null) && (warsByPath.get(contextPath) != null)) {
      return false;
    }
    if (ServerLogger.isDebugMode()) {
      ServerLogger
              .logMessage("warAddWapList: adding war tag " + contextPath
                      + " war file " + file);
    }
    registerWar(server, contextPath, new WarDeployer(war_path, file), true);
    return true;
  }

  /**
   * actually add it to the dispatch tables
   */
  private static final void registerWar(WebApp webApp, String contextPath,
          WarDeployer warDir, boolean loaded) throws Exception {
    contextPath = normalizePath(contextPath);
    // The deployer goes into both the static table and the owner's class loader, replacing any
    // earlier entry under that path.
    warsByPath.put(contextPath, warDir);
    webApp.getClassLoader().addWarMapping(contextPath, warDir);
    // Extraction and context creation happen here only when loaded is true and
    // LoaderSettings.preloadWars is set.
    if ((LoaderSettings.preloadWars) && loaded) {
      warDir.extractIfStale();
      warDir.createContext(contextPath, webApp, jzHttpSrv.getLoaderFactory());
    }
  }

  /**
   * loads multiple wars
   */
  static int loadWarDir(WebApp webApp, String dir, boolean clear_first)
          throws Exception {
    int c1 = 0;
    if (clear_first) {
      // Only warsByPath is cleared; warMappings keeps its entries.
      warsByPath.clear();
    }
    File fd1 = FileUtil.getFile(dir);
    try {
      if (!fd1.exists())
        throw new FileNotFoundException("dir " + dir + " doesn't exist");
      else if (!fd1.isDirectory())
        throw new FileNotFoundException("dir " + dir + " is not a directory");
      String warDir[] = fd1.list();
      if (warDir != null) {
        // Folders are loaded before files, so a folder "shop" claims "/shop" first and a
        // "shop.war" beside it is refused by addWar; a folder that a "shop.war" beside it was
        // expanded into is left to that war.
        for (int i = 0; i < warDir.length; i++) {
          String warName = warDir[i];
          if (new File(fd1, warName).isDirectory() && !new File(fd1, warName + ".war").isFile()) {
            boolean b1 = loadWarEntry(dir, warName, webApp);
            if (b1) {
              c1++;
            }
          }
        }
        for (int i = 0; i < warDir.length; i++) {
          String warName = warDir[i];
          File warF = new File(fd1, warName);
          if (warF.isFile()) {
            boolean b1 = loadWarEntry(dir, warName, webApp);
            if (b1) {
              c1++;
            }
          }
        }
      }
      return c1;
    } catch (Exception ex) {
      ServerLogger.logError("error load war files from dir " + dir, ex);
      return c1;
    }
  }

  /**
   * loads the named directory or .war file. Other files are ignored.
   */
  public static boolean loadWarEntry(String dir_to_load, String entry_name,
          WebApp webApp) throws Exception {
    File warF = FileUtil.getFile(dir_to_load, entry_name);
    if ((!warF.canRead()) || (!warF.exists())) {
      ServerLogger.logError(
              "List load war: can't read file " + warF, null);
      return false;
    }
    // we look for a .war dir
    if (warF.isDirectory()) {
      String warName = entry_name;
      String s1 = "/" + warName;
      // A folder whose path is already registered is not added again and returns false.
      if (warsByPath.get(s1) == null) {
        // The expansion path is the plain concatenation of dir_to_load and the name, so
        // dir_to_load must end with a separator.
        addWar(webApp, s1, dir_to_load + warName, null);
        return true;
      }
    } else {
      // we look for a .war file
      if (entry_name.toLowerCase().endsWith(".war")) {
        try {
          // The file is opened only to confirm that it is a zip, then closed right away.
          ZipFile zf = new ZipFile(warF);
          zf.close();
          // Strips ".war": "shop.war" maps to "/shop" and expands into dir_to_load + "shop".
          String warname = entry_name.substring(0, entry_name.length() - 4);
          String s1 = "/" + warname;
          boolean b1 = addWar(webApp, s1, dir_to_load + warname, warF);
          if (!b1) {
            return false;
          }
          return true;
        } catch (Exception exc) {
          ServerLogger.logError("file " + warF
                  + " is not a zip file or could not be deployed", exc);
          return false;
        }
      }
    }
    return false;
  }

  static final boolean serveCached(MapEntry entry, HttpRequestImpl req,
          ServletResponseImpl resp, ServletResponse baseResp) throws IOException {
    // Returns false when nothing is cached, or when the entry is invalid after refresh; the caller
    // then serves the request another way.
    ResourceEntry ce = entry.getResource();
    if (ce == null) {
      return false;
    }
    ce.retain();
    byte doc[] = ce.content;
    String ct = ce.getName();
    if (ce.isUpToDate()) {
      if (ct != null) {
        resp.setContentType(ct);
      }
      resp.putHeader("Last-Modified", ce.getPath());
      resp.setContentLength(doc.length);
      // A HEAD request gets the type, Last-Modified and length headers but no body.
      if (req.getParsed().isHead()) {
        return true;
      }
      // Writes directly when this is the base response. Otherwise the bytes are written through to
      // the base response.
      if (resp == baseResp) {
        resp.writeBytes(doc);
      } else {
        resp.writeBytesTo(baseResp, doc);
      }
      return true;
    }
    return false;
  }
}
