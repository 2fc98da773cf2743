package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.ServletContextImpl;
import com.ElmeRen.util.FileUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Collects the Java source of the servlet that JspTranslator makes from a JSP page, and writes it
 * out with generate. Code, template text and expressions go into the body of _jspService;
 * declarations go into the class body. The page directive settings decide the class header and
 * the getPageContext call. Lines of the form "//__BajieSrvJspDbgLine location" are left in the
 * source, so gzJspComponent can map compiler and run time line numbers back to the page.
 */
final class ServletSourceBuilder {

  static final String lineSeparator = "\r\n";

  private static final String BASE_CLASS = "com.ElmeRen.jspCompiler._jsp_gzJspServlet";

  /** imports every generated page gets, also searched by resolveClassName */
  private static final String[] defaultImports = {
      "java.lang.*", "javax.servlet.*", "javax.servlet.http.*", "javax.servlet.jsp.*",
      "javax.servlet.jsp.tagext.*"};

  private final StringBuffer serviceCode = new StringBuffer(8192);
  private final StringBuffer declarations = new StringBuffer(1024);
  private final Vector imports = new Vector();
  /** statically included files: context-relative path -> "" */
  private final Hashtable includedFiles = new Hashtable();

  /** set by the translator once the page directive has given a session attribute */
  boolean sessionSet = false;

  private String language = null;
  private String extendsClass = null;
  private boolean needsSession = true;
  private boolean bufferSet = false;
  private int bufferSize = 8 * 1024;
  private boolean autoFlush = true;
  private boolean threadSafe = true;
  private String info = null;
  /** Java expression of the error page: a quoted literal, or "null" for none. */
  private String errorPage = "null";
  private boolean isErrorPage = false;
  private String pageEncoding = null;
  private String contentTypeCode = null;
  private String sourceName = null;

  ServletSourceBuilder() {
  }

  // ---------------------------------------------------------------- body of _jspService

  static void appendCode(ServletSourceBuilder out, String code) {
    out.serviceCode.append(code).append(lineSeparator);
  }

  /** template text, written out as it stands */
  static void appendText(ServletSourceBuilder out, String text) {
    if (text.length() == 0) {
      return;
    }
    StringBuffer sb = out.serviceCode;
    sb.append("out.write(\"");
    for (int i = 0; i < text.length(); i++) {
      JspTranslator.appendEscaped(sb, text.charAt(i));
    }
    sb.append("\");").append(lineSeparator);
  }

  /** the value of a JSP expression, printed to out */
  static void appendExpression(ServletSourceBuilder out, String expression) {
    out.serviceCode.append("out.print(").append(expression).append(");").append(lineSeparator);
  }

  /** a line marker that names the page position of the code that follows */
  static void appendLocation(ServletSourceBuilder out, String location) {
    out.serviceCode.append(gzJspComponent.debugLinePrefix).append(location).append(lineSeparator);
  }

  // ---------------------------------------------------------------- class body

  static void appendDeclaration(ServletSourceBuilder out, String declaration) {
    out.declarations.append(declaration).append(lineSeparator);
  }

  static void appendDeclarationLocation(ServletSourceBuilder out, String location) {
    out.declarations.append(gzJspComponent.debugLinePrefix).append(location).append(lineSeparator);
  }

  // ---------------------------------------------------------------- page directive

  static String getLanguage(ServletSourceBuilder out) {
    return out.language;
  }

  static void setLanguage(ServletSourceBuilder out, String language) {
    out.language = language;
  }

  static void setExtends(ServletSourceBuilder out, String className) {
    out.extendsClass = className;
  }

  static void setSession(ServletSourceBuilder out, boolean needsSession) {
    out.needsSession = needsSession;
  }

  /**
   * "none" gives no buffer, "8kb" gives 8192 chars, a plain number is taken as chars. Returns
   * false when the buffer size has already been set.
   */
  boolean setBufferSize(String value) {
    if (bufferSet) {
      return false;
    }
    bufferSet = true;
    value = value.trim();
    if (value.equals("none")) {
      bufferSize = 0;
    } else if (value.toLowerCase().endsWith("kb")) {
      bufferSize = Integer.parseInt(value.substring(0, value.length() - 2).trim()) << 10;
    } else {
      bufferSize = Integer.parseInt(value);
    }
    return true;
  }

  static void setAutoFlush(ServletSourceBuilder out, boolean autoFlush) {
    out.autoFlush = autoFlush;
  }

  static void setThreadSafe(ServletSourceBuilder out, boolean threadSafe) {
    out.threadSafe = threadSafe;
  }

  static String getInfo(ServletSourceBuilder out) {
    return out.info;
  }

  static void setInfo(ServletSourceBuilder out, String info) {
    out.info = info;
  }

  static String getErrorPage(ServletSourceBuilder out) {
    return out.errorPage;
  }

  /** errorPage is the Java expression of the page, a quoted string literal */
  static void setErrorPage(ServletSourceBuilder out, String errorPage) {
    out.errorPage = errorPage;
  }

  static void setIsErrorPage(ServletSourceBuilder out, boolean isErrorPage) {
    out.isErrorPage = isErrorPage;
  }

  static void setPageEncoding(ServletSourceBuilder out, String encoding) {
    out.pageEncoding = encoding;
  }

  /** the page encoding the page declares, or null */
  String getEncoding() {
    return pageEncoding;
  }

  /** code that sets the content type of the response, run before the page gets its writer */
  static void setContentTypeCode(ServletSourceBuilder out, String code) {
    out.contentTypeCode = code;
  }

  /**
   * An import attribute may name several classes or packages, separated by commas.
   */
  void addImport(String importValue) {
    StringTokenizer st = new StringTokenizer(importValue, ",");
    while (st.hasMoreTokens()) {
      String name = st.nextToken().trim();
      if (name.length() > 0 && !imports.contains(name)) {
        imports.addElement(name);
      }
    }
  }

  Hashtable getIncludedFiles() {
    return includedFiles;
  }

  void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }

  /**
   * Returns the full name of the class that name means in the generated source, given its
   * imports, or null when no such class can be loaded. A null loader loads with Class.forName.
   */
  String resolveClassName(String name, ClassLoader loader) {
    if (name == null) {
      return null;
    }
    name = name.trim();
    if (loadable(name, loader)) {
      return name;
    }
    Vector all = new Vector();
    for (int i = 0; i < imports.size(); i++) {
      all.addElement(imports.elementAt(i));
    }
    for (int i = 0; i < defaultImports.length; i++) {
      all.addElement(defaultImports[i]);
    }
    for (int i = 0; i < all.size(); i++) {
      String imp = (String) all.elementAt(i);
      String candidate = null;
      if (imp.endsWith(".*")) {
        candidate = imp.substring(0, imp.length() - 1) + name;
      } else if (imp.endsWith("." + name)) {
        candidate = imp;
      }
      if (candidate != null && loadable(candidate, loader)) {
        return candidate;
      }
    }
    return null;
  }

  private static boolean loadable(String className, ClassLoader loader) {
    try {
      if (loader == null) {
        Class.forName(className);
      } else {
        loader.loadClass(className);
      }
      return true;
    } catch (Throwable ex) {
      return false;
    }
  }

  // ---------------------------------------------------------------- output

  private static String quote(String s) {
    StringBuffer sb = new StringBuffer(s.length() + 2);
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      JspTranslator.appendEscaped(sb, s.charAt(i));
    }
    sb.append('"');
    return sb.toString();
  }

  /**
   * Writes the servlet source as class className. The times of the statically included files are
   * taken now, from their real paths in webAppContext, so the servlet can tell when one of them
   * changes.
   */
  void generate(String className, Writer w, ServletContextImpl webAppContext) throws IOException {
    String nl = lineSeparator;
    StringBuffer sb = new StringBuffer(serviceCode.length() + declarations.length() + 4096);

    sb.append("// Generated from the JSP page");
    if (sourceName != null) {
      sb.append(" into ").append(sourceName);
    }
    sb.append(", do not edit.").append(nl);
    for (int i = 0; i < defaultImports.length; i++) {
      if (!defaultImports[i].equals("java.lang.*")) {
        sb.append("import ").append(defaultImports[i]).append(";").append(nl);
      }
    }
    for (int i = 0; i < imports.size(); i++) {
      sb.append("import ").append(imports.elementAt(i)).append(";").append(nl);
    }
    sb.append(nl);

    sb.append("public final class ").append(className).append(" extends ")
      .append(extendsClass != null ? extendsClass : BASE_CLASS)
      .append(" implements com.ElmeRen.jspCompiler.JspDependencies");
    if (!threadSafe) {
      sb.append(", javax.servlet.SingleThreadModel");
    }
    sb.append(nl).append("{").append(nl);

    // declarations of the page
    sb.append(declarations).append(nl);

    // dependencies: the statically included files and their times
    Vector names = new Vector();
    for (Enumeration e = includedFiles.keys(); e.hasMoreElements(); ) {
      names.addElement(e.nextElement());
    }
    sb.append("  private static final String[] _bjSrvJspDepNames = {");
    for (int i = 0; i < names.size(); i++) {
      if (i > 0) sb.append(", ");
      sb.append(quote((String) names.elementAt(i)));
    }
    sb.append("};").append(nl);
    sb.append("  private static final long[] _bjSrvJspTimes = {");
    for (int i = 0; i < names.size(); i++) {
      if (i > 0) sb.append(", ");
      long time = 0;
      String realPath = webAppContext.getRealPath((String) names.elementAt(i));
      if (realPath != null) {
        time = FileUtil.getFile(realPath).lastModified();
      }
      sb.append(time).append("L");
    }
    sb.append("};").append(nl);
    sb.append("  public String[] _bjSrvGetJspDepNames() { return _bjSrvJspDepNames; }").append(nl);
    sb.append("  public long[] _bjSrvGetJspTimes() { return _bjSrvJspTimes; }").append(nl);

    if (info != null) {
      sb.append("  public String getServletInfo() { return ").append(quote(info)).append("; }")
        .append(nl);
    }
    sb.append(nl);

    sb.append("  public void _jspService(HttpServletRequest request, HttpServletResponse response)")
      .append(nl);
    sb.append("    throws ServletException, java.io.IOException").append(nl);
    sb.append("  {").append(nl);
    sb.append("    JspFactory _jspxFactory = JspFactory.getDefaultFactory();").append(nl);
    sb.append("    PageContext pageContext = null;").append(nl);
    if (needsSession) {
      sb.append("    HttpSession session = null;").append(nl);
    }
    sb.append("    ServletContext application = null;").append(nl);
    sb.append("    ServletConfig config = null;").append(nl);
    sb.append("    JspWriter out = null;").append(nl);
    sb.append("    Object page = this;").append(nl);
    sb.append("    try {").append(nl);
    // the content type goes first, the writer the page context takes depends on it
    if (contentTypeCode != null) {
      sb.append("    ").append(contentTypeCode);
    } else {
      sb.append("    response.setContentType(")
        .append(quote(pageEncoding != null ? "text/html;charset=" + pageEncoding : "text/html"))
        .append(");").append(nl);
    }
    sb.append("    pageContext = _jspxFactory.getPageContext(this, request, response, ")
      .append(errorPage).append(", ").append(needsSession).append(", ")
      .append(bufferSize).append(", ").append(autoFlush).append(");").append(nl);
    sb.append("    application = pageContext.getServletContext();").append(nl);
    sb.append("    config = pageContext.getServletConfig();").append(nl);
    if (needsSession) {
      sb.append("    session = pageContext.getSession();").append(nl);
    }
    sb.append("    out = pageContext.getOut();").append(nl);
    if (isErrorPage) {
      sb.append("    Throwable exception = (Throwable) request.getAttribute(PageContext.EXCEPTION);")
        .append(nl);
    }
    sb.append(nl);

    sb.append(serviceCode);

    sb.append(nl);
    sb.append("    } catch (Throwable _jspxThrowable) {").append(nl);
    // what the page wrote so far is dropped, an error page starts on a clean buffer
    sb.append("      if (out != null && out.getBufferSize() != 0) out.clearBuffer();").append(nl);
    // with "Show Jsp line # in Jsp Exception" on, the trace names the page lines (gzJspComponent.mapJspLN)
    sb.append("      if (pageContext != null) pageContext.handlePageException(")
      .append("com.ElmeRen.jspCompiler.gzJspComponent.mapJspLN(").append(quote(sourceName))
      .append(", _jspxThrowable));").append(nl);
    sb.append("      else throw new ServletException(_jspxThrowable);").append(nl);
    sb.append("    } finally {").append(nl);
    sb.append("      if (pageContext != null) _jspxFactory.releasePageContext(pageContext);")
      .append(nl);
    sb.append("    }").append(nl);
    sb.append("  }").append(nl);
    sb.append("}").append(nl);

    w.write(sb.toString());
  }
}
