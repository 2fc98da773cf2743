package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.ServletContextImpl;
import com.ElmeRen.HttpSrv.WebApp;

import java.io.InputStream;

/**
 * Resolves resource names against the directory of a given file and opens them through the servlet
 * context.
 */
final class ResourceLocator {
  private final String baseDir;
  private final ServletContextImpl host;

  public ResourceLocator(String fileName, ServletContextImpl host) {
      // baseDir keeps the trailing slash: "/a/b.jsp" gives "/a/", and a name without a slash gives
      // "".
      int pos = fileName.lastIndexOf('/');
      if (pos >= 0) {
          this.baseDir = fileName.substring(0, pos + 1);
      }
      else {
          this.baseDir = "";
      }
      this.host = host;
  }

    public ResourceLocator resolve(String subFileName) {
        // The new base comes from subFileName alone; this locator's base is not applied.
        return new ResourceLocator(subFileName, host);
}

    /**
     * The class path of the web application, which its pages are compiled against.
     */
    String getRoot() {
      return ((WebApp) host.getWebAppConfig()).getClassPath();
    }

    public final InputStream readResource(String fileName) {
        return openResource(fileName);
    }

    /**
   * normalizePath
   * resolve the path against the base directory and normalize it
   * @param fileName String
   * @return String
   */
  final String normalizePath(String fileName) {
    // Absolute names skip baseDir. The result always starts with "/", even if normalizeUri drops
    // it.
    String path = fileName;
    if (!path.startsWith("/")) {
      path = baseDir + path;
    }
    path = JspServletLoader.normalizeUri(path);
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    return path;
  }

  public InputStream openResource(String fileName) {
      String path = normalizePath(fileName);
      // Returns whatever the context gives back, including null when nothing is found.
      return host.getResourceAsStream(path);
  }
}
