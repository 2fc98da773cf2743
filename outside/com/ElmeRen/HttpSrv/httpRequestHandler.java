/*
 * Handles one HTTP connection end to end and dispatches the request to a servlet, a CGI script, a
 * JSP, a cached buffer or a file. gzHttpWork starts the response on the socket and parses the
 * request. It then picks the root context, by Host header when more than one exists, and runs the
 * shared ftcImpl filter object, which is given this handler. treateHttpRequest switches on the
 * handler type of a gTagContent and calls serveFile, processExtMapping, processCGI or a
 * ServletRunner. contextInfo and webAppCfg are reset by every gzHttpWork call and read by all the
 * helpers. Failures end in genErrorReplyPage, which writes a configured error page or a built-in
 * HTML page.
 */
package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.clsLdr.ClassLoaderSupporter;
import com.ElmeRen.HttpSrv.clsLdr.gzCache;
import com.ElmeRen.HttpSrv.clsLdr.serverServletCfg;
import com.ElmeRen.HttpSrv.clsLdr.xmlCfg;
import com.ElmeRen.HttpSrv.clsLdr.xmlCfg$ServerServletAlias;
import com.ElmeRen.HttpSrv.util.gTagContent;
import com.ElmeRen.HttpSrv.util.gTagContent$fbg;
import com.ElmeRen.HttpSrv.util.srvTag$ftcImpl;
import com.ElmeRen.jspCompiler.bJspServlet;
import com.ElmeRen.util.gzFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;

/**
 * The request and response objects are created once in the constructor and reused by every
 * gzHttpWork call on this instance.
 */
final public class httpRequestHandler implements IhttpRequestHandler
{
  private final gzHttpServletResponse orgRsp;
  private final gzHttpServletRequest orgReq;
  private final httpRequestHandler$WapHndlWrapper wapHndlWrapper = new httpRequestHandler$WapHndlWrapper(this, null);
  /**
   * Top-level filter object for incoming requests, built from the request's own parser and the
   * shared cache. gzHttpWork re-initialises it with the chosen context before each doFilter.
   */
  private final srvTag$ftcImpl ftcImpl;
  /**
   * Shared by every handler. When null, processCGI runs the script path itself as the command;
   * otherwise this value and a space are put before it.
   */
  private static String perlExecLoc = null;

  /**
   * Set first to the default root context, before parsing, so genErrorReplyPage can still reach a
   * web-app context if parsing throws. It is then replaced by the host-selected context.
   */
  private ContextInfoInterface contextInfo;
  private xmlCfg webAppCfg;
  private final gzCache cache;
  /**
   * Reused for servlets that have filters; filterChain.init rebinds it to the current servlet and
   * filter list on each use.
   */
  private final ftrChanImpl filterChain;

  final public gzHttpServletRequest getOrgReq()
  {
    return orgReq;
  }
  
  final public gzHttpServletResponse getOrgRsp()
  {
    return orgRsp;
  }
  
  public final IhttpRequestHandler getWapHndlWpr(WapInfoBag wipg)
  {
    return wapHndlWrapper.getWapHndlWpr(wipg);
  }
  
  /**
   * Static, so a new location takes effect for all handlers at their next processCGI call.
   */
  final public static void setPerlExecLoc(String s)
  {
    perlExecLoc = s;
  }
  
  final public static String getPerlExecLoc()
  {
    return perlExecLoc;
  }
  
  /**
   * The request is built first because the response and ftcImpl are both built from it. ftcImpl
   * takes the request's parser.
   */
  public httpRequestHandler(jzHttpSrv$ServerInfo si)
  {
    orgReq = new gzHttpServletRequest(si);
    orgRsp = new gzHttpServletResponse(orgReq);
    cache = si.getCache();
    filterChain = new ftrChanImpl();
    ftcImpl = new srvTag$ftcImpl(orgReq, orgReq.getPsr(), cache);
  }

  /**
   * Builds a new filter object around the given parser rsr, so the instance's own ftcImpl keeps
   * its state. It is bound to the current contextInfo and this handler, then run on the supplied
   * request and response.
   */
  public final void ddp(htmlRequestParser rsr, ServletRequest axReq, ServletResponse axRsp) throws IOException, ServletException {
    srvTag$ftcImpl lvc = new srvTag$ftcImpl(orgReq, rsr, cache);
    lvc.init(contextInfo, this);
    
    lvc.doFilter(axReq, axRsp);
  }

  /**
   * Boxed once and set as the javax.servlet.error.status_code attribute for every dispatched error
   * page.
   */
  static private final Integer STATUS_501 = new Integer(501);
  
  public void gzHttpWork(Socket socket)
    throws IOException
  {
    try
    {
      InputStream is = socket.getInputStream();
      OutputStream os = socket.getOutputStream();

      // The response is bound to the socket output before parsing, so the catch block below can
      // still write an error page when parsing fails.
      orgRsp.gzInit(os);
      contextInfo = jzHttpSrv.searchRootContext(null);
      webAppCfg = contextInfo.getWebAppConfig();
      orgReq.parseRequest(is);
      htmlRequestParser$parseResult httpParseResult = orgReq.getHttpParseResult();
      ContextInfoInterface cii; 
      // With a single root context the Host header is ignored; otherwise the header value picks
      // the context.
      if (jzHttpSrv.numRootCtx() == 1) {
        cii = jzHttpSrv.searchRootContext(null);
      } else {
        cii = jzHttpSrv.searchRootContext(httpParseResult.getHeader("host"));
      }
      // ftcImpl must be bound to the chosen context before doFilter runs. gzReqInit also needs
      // that context, so both follow the selection.
      ftcImpl.init(cii , this);
      contextInfo = cii;
      webAppCfg = contextInfo.getWebAppConfig();
      orgReq.gzReqInit(socket, cii);

      ftcImpl.doFilter(orgReq, orgRsp);
      
      // Logging happens only after the whole filter and dispatch run has returned. Debug mode adds
      // the HTTP method in front of the file.
      if (jzHttpSrv.getDebugMode()) {
        jzHttpSrv.httpMsgLog(orgReq.getServerPort(), socket.getInetAddress(), httpParseResult.getMethod() + " " + httpParseResult.getRequestedFile());
      } else {
        jzHttpSrv.httpMsgLog(orgReq.getServerPort(), socket.getInetAddress(), httpParseResult.getRequestedFile());
      }
      // Reached only on success; the response is closed before the request.
      orgRsp.close();
      orgReq.closeRequest();
    }
    catch (SocketException se) {
      if (jzHttpSrv.getDebugMode())
        jzHttpSrv.errorLog(se.getMessage() , se);
    }
    catch (Throwable ex) {
      // Any other failure, including ServletException and gzHttpException from the dispatch code,
      // is logged with the request URI. It is then answered through writeErrorPage.
      jzHttpSrv.errorLog("requestError on " + orgReq.getRequestURI(), ex);
      genErrorReplyPage(orgReq, orgRsp, ex);
    }
  }

  public void treateHttpRequest(gTagContent hdler, ServletRequest axReq, ServletResponse axRsp) throws IOException, ServletException
  {
    // Handler types as used below: 1 mapped servlet, 2 CGI script, 3 virtual path, 4 and 5 file
    // under the document root, 6 buffered file content, 7 compiled JSP.
    switch (hdler.getType())
    {
    case 1: 
    {
      ServletRunner sltr = hdler.getServletRunner();
      String servName = hdler.getPath();
      
      // The runner is looked up again when none is cached, when it was destroyed, or when
      // autoReload reports a newer class version. It is stored back in hdler so later requests
      // reuse it.
      if ((sltr == null) || (sltr.getDestroied()))
      {
        sltr = ServletInfoBag.findServletRunner(hdler, servName, contextInfo);
        hdler.setServletRunner(sltr);
      }
      else if ((ClassLoaderSupporter.autoReload) && (sltr.newVersionAvailable()))
      {
        sltr = ServletInfoBag.findServletRunner(hdler, servName, contextInfo);
        hdler.setServletRunner(sltr);
      }
      if (sltr != null)
      {
        String fileRef = orgReq.getHttpParseResult().getRequestedFile();
        // Path info is whatever follows the matched tag, e.g. tag "/app" and file "/app/x/y" give
        // "/x/y". An exact match leaves the path info as it was.
        if (fileRef.length() > hdler.getUsableTag().length())
          orgReq.setPathInfo(fileRef.substring(hdler.getUsableTag().length()));
        if (sltr.getFltrCnt() != null) {
          gTagContent cntFilters = sltr.getFltrCnt();
          try
          {
            // Filter bags are refreshed first under autoReload so newly added filters are flushed
            // in before the chain is built from getFilters.
            if (ClassLoaderSupporter.autoReload)
              cntFilters.refreshFilterBags(contextInfo);
            if (cntFilters.hasNewFilters())
              cntFilters.flushNewCntFilterBag(contextInfo);
            filterChain.init(contextInfo, sltr, cntFilters.getFilters(), orgReq);
          }
          catch (Exception e)
          {
            jzHttpSrv.errorLog(new StringBuffer().append("can't init filters for servlet ").append(fileRef).toString(), e);
            // run the servlet without its filters
            sltr.processServletService(axReq, axRsp, orgReq);
            // The break skips filterChain.doFilter, so a failed filter setup never runs a
            // half-built chain.
            break;
          }
          filterChain.doFilter(axReq, axRsp);
        } else {
          sltr.processServletService(axReq, axRsp, orgReq);
        }
      }
      else
      {
        // Propagates to gzHttpWork, which answers with the error page.
        throw new ServletException(new StringBuffer().append("Servlet ").append(servName).append(" not found").toString());
      }
      break;
    }
    case 2: 
      // Passes the part after the tag as script name plus path info, and hdler.getPath() as the
      // directory prefix. For example, tag "/cgi-bin/" and file "/cgi-bin/t.pl/a" give "t.pl/a".
      processCGI(orgReq.getHttpParseResult().getRequestedFile().substring(hdler.getTag().length()), hdler.getPath(), axReq, axRsp);
      break;
    case 3: 
    {
      String requestedFile = orgReq.getHttpParseResult().getRequestedFile();
      
      // Only the part after the tag is depth-checked, because that is the part appended to the
      // handler's directory below.
      checkPathDepth(requestedFile.substring(hdler.getTag().length()));
      String ext = orgReq.getHttpParseResult().getRequestExt();
      
      String path = requestedFile;
      if (jzHttpSrv.getBajieSrvDbgMode(2)) {
        jzHttpSrv.debugLog(new StringBuffer().append("vpath, get ifle is ").append(requestedFile).append(" vpath ").append(hdler.getPath()).toString());
      }
      ExtMappingInfo emi;
      if ((emi = webAppCfg.getExtensionMapping(ext)) != null)
      {
        orgReq.setPathInfo(path);
        processExtMapping(ext, emi, axReq, orgReq, axRsp);
      }
      else
      {
        // The file path is the handler's directory plus the remainder, e.g. path "/docs", tag
        // "/v", file "/v/a.html" give "/docs/a.html". The URL path is kept for messages.
        serveFile(path, new StringBuffer().append(hdler.getPath()).append(requestedFile.substring(hdler.getTag().length())).toString(), axReq, axRsp, orgReq, orgRsp); }
      break;
    }
    case 6: 
    {
      gTagContent$fbg fb = hdler.gCHFL();
      fb.inh();
      byte[] buf = fb.buf;
      String mtp = fb.getMtp();
      
      // Only content still current is served from memory. Otherwise control falls through into the
      // plain-file case below.
      if (fb.stillCurrent())
      {
        if (mtp != null) {
          orgRsp.setContentType(mtp);
        }
        // Headers are set for HEAD requests too; only the body write is skipped for HEAD.
        orgRsp.setFDHdr("Last-Modified", fb.getFlTm());
        orgRsp.setContentLength(buf.length);
        
        if (!orgReq.getHttpParseResult().methodIsHEAD()) {
          // When the filters passed the original response, the buffer is written to it directly;
          // any other response object is given to the variant that writes through it.
          if (orgRsp == axRsp) {
            orgRsp.inDirectOutputFromBuf(buf);
          }
          else {
            orgRsp.inDirectOutputFromBuffer(axRsp, buf);
          }
        }
        break;
      }
      // cached content is outdated: serve it like a plain file
    }
    case 4: 
    case 5: 
    {
      String requestedFile = orgReq.getHttpParseResult().getRequestedFile();
      String ext = orgReq.getHttpParseResult().getRequestExt();
      
      // Normalises the path, turns backslashes into slashes and adds a trailing slash so
      // "/WEB-INF" itself also matches. E.g. "/a/../WEB-INF/web.xml" becomes "/WEB-INF/web.xml/"
      // and is reported as not found.
      if ((java.nio.file.Paths.get(requestedFile).normalize().toString().replace('\\', '/') + "/").startsWith("/WEB-INF/")) {
        throw new FileNotFoundException(new StringBuffer().append("Can't find file ").append(requestedFile).toString());
      }
      
      if (requestedFile.startsWith("/servlet/")) {
        // Strips the 9-character "/servlet/" prefix. "/servlet/Foo/a/b" gives class "Foo" and path
        // info "/a/b"; with no further slash the whole rest is the class name.
        String testServlet = requestedFile.substring(9);
        int idx = testServlet.indexOf('/');
        String path = testServlet;
        String pathInfo = null;
        Class cls = null;
        
        if (idx > 0) {
          path = testServlet.substring(0, idx);
          pathInfo = testServlet.substring(idx, testServlet.length());
        }
        try {
          // A class that cannot be loaded is only logged, and the request then goes on as an
          // ordinary file request.
          cls = contextInfo.getGenClassLoader().loadClass(path);
        }
        catch (Exception e) {
          logDebug(new StringBuffer().append("Warning: error trying to find servlet class ").append(path).append(" ").append(e).toString());
        }
        if ((cls != null) && !Servlet.class.isAssignableFrom(cls)) {
          logDebug(new StringBuffer().append("Warning: class ").append(path).append(" is not a servlet").toString());
          cls = null;
        }

        if (cls != null)
        {
          // Optional init parameters come from a "<class>.params.properties" resource. Read errors
          // are ignored and leave the properties empty.
          Properties svctr = new Properties();
          try
          {
            InputStream is = null;
            if ((is = contextInfo.getGenClassLoader().getResourceAsStream(new StringBuffer().append(path).append(".params.properties").toString())) != null)
            {
              try
              {
                svctr.load(is);
              }
              finally
              {
                is.close();
              }
            }
          }
          catch (Exception e) {}
          
          // Load info is registered only for a class name not yet known. The "/servlet/<name>"
          // mapping is then added and looked up to get the gTagContent that caches the runner.
          if (contextInfo.getWebAppConfig().getServletAliasLoadInfo(path) == null)
          {
            xmlCfg$ServerServletAlias ssa = new xmlCfg$ServerServletAlias(path, null, svctr);
            
            contextInfo.getWebAppConfig().addConfigServletLoadInfo(path, ssa);
          }
          requestedFile = new StringBuffer().append("/servlet/").append(path).toString();
          contextInfo.getWebAppConfig().addConfigServletMapping(requestedFile, path);
          gTagContent hdlr = contextInfo.getWebAppConfig().getSrvUrlMapping(requestedFile);
          ServletRunner sltr;
          if ((sltr = hdlr.getServletRunner()) == null)
            sltr = ServletInfoBag.findServletRunner(hdlr, path, contextInfo);
          if (sltr != null) {
            hdlr.setServletRunner(sltr);
            orgReq.setPathInfo(pathInfo);
            sltr.processServletService(axReq, axRsp, orgReq);
            break;
          }
          throw new gzHttpException("500", new StringBuffer().append("servlet ").append(path).append(" not found").toString(), null);
        }
      }

      // Paths that pass the WEB-INF and servlet checks are depth-checked, then sent to an
      // extension mapping if one exists, else read from the document root.
      checkPathDepth(requestedFile);
      ExtMappingInfo emi;
      if ((emi = webAppCfg.getExtensionMapping(ext)) != null) {
        orgReq.setPathInfo(requestedFile);
        processExtMapping(ext, emi, axReq, orgReq, axRsp);
      }
      else {
        serveFile(requestedFile, new StringBuffer().append(contextInfo.getDocRoot()).append(requestedFile).toString(), axReq, axRsp, orgReq, orgRsp);
      }
      break;
    }
    case 7: 
    {
      ServletRunner sltr = hdler.getServletRunner();
      // The runner's stored path becomes the path info, so the JSP sees the same path it was
      // compiled from.
      orgReq.setPathInfo(sltr.getSTPTH());
      
      if (ClassLoaderSupporter.autoReload) {
        // Under autoReload a deleted JSP file removes the type 7 tag, but this request still runs
        // the current runner. When chkJsp returns false, a runner is fetched again through
        // getJspServlet.
        if (!sltr.getJF().exists()) {
          sltr.rmTg(7);
        }
        else if (!contextInfo.getJspCompiler().chkJsp(sltr))
        {
          sltr = bJspServlet.getJspServlet(sltr.getSTPTH(), contextInfo);
        }
      }
      sltr.processServletService(axReq, axRsp, orgReq);
      break;
    }
    }
  }

  public final void genErrorReplyPage(ServletRequest vtx, ServletResponse vsb, Throwable ex) throws IOException
  {
    // Binds the request to the current web-app context first, because writeErrorPage reads its
    // error-page configuration from that context.
    orgReq.gzSetServletContext(contextInfo.getWebAppContext());
    writeErrorPage(orgReq.gzGetServletContext(), vtx, vsb, ex);
  }
  
  private final void writeErrorPage(gzServletContext sc, ServletRequest vtx, ServletResponse vsb, Throwable ex) throws IOException
  {
    xmlCfg acfg = sc.gzGetWapConfig();
    gzServletContext csc = sc;
    boolean bld = true;
    
    // The class name is taken from the outer exception before unwrapping. It drives the page
    // lookup and the exception_type attribute.
    String fn = ex.getClass().getName();
    
    String url = acfg.getErrorPageByException(fn);
    
    if (ex != null) {
      // Follows nested gzHttpException causes down to the innermost exception, whose text is then
      // used for the message.
      while ((ex instanceof gzHttpException)) {
        Throwable argEx = ((gzHttpException)ex).getException();
        if (argEx == null) {
          break;
        }
        ex = argEx;
      }
      
      if ((ex instanceof UnavailableException)) {
        orgRsp.setStatus(500);
      }
    }
    // Lookup order: a page for the exact exception class, then the java.lang.Exception page of the
    // same config, then that of webAppCfg if it is a different object. In the last case the
    // request, not the context, resolves the URL.
    if (url == null) {
      url = acfg.getErrorPageByException("java.lang.Exception");
    }
    
    if ((url == null) && (acfg != webAppCfg)) {
      url = webAppCfg.getErrorPageByException("java.lang.Exception");
      csc = null;
    }
    
    if (url != null) {
      bld = false;
      try {
        RequestDispatcher rd;
        if (csc != null) {
          rd = csc.getRequestDispatcher(url);
        } else {
          rd = vtx.getRequestDispatcher(url);
        }
        
        // A missing dispatcher or a failing include both fall back to the built-in page.
        if (rd != null) {
          vtx.setAttribute("javax.servlet.error.status_code", STATUS_501);
          vtx.setAttribute("javax.servlet.error.exception_type", fn);
          vtx.setAttribute("javax.servlet.error.message", ex.toString());

          rd.include(vtx, vsb);
        }
        else {
          bld = true;
        }
      }
      catch (Exception e) {
        jzHttpSrv.servletErrLog(vtx.getServerPort(), url, "servlet error", e);
        bld = true;
      }
    }
    if (bld) {
      StringBuffer sb = new StringBuffer(128);
      sb.append("<html><body><H1>Error Happened</H1><br><ul>");
      sb.append(escapeHtml(ex.getMessage())).append("<br>\n");
      sb.append("</ul></body></html>");
      
      // Content-Length can only be set while the response is uncommitted.
      if (!vsb.isCommitted()) {
        vsb.setContentLength(sb.toString().length());
      }
      // getWriter can fail when the output stream was already taken, so the bytes are then written
      // to the stream.
      try {
        vsb.getWriter().println(sb.toString());
      } catch (Exception e) {
        vsb.getOutputStream().write(sb.toString().getBytes());
      }
    }
  }

  // Replaces the characters that have a meaning in HTML by their entities.
  private static String escapeHtml(String s) {
    // A null message gives null; StringBuffer.append then writes it as the text "null".
    if (s == null) {
      return null;
    }
    // Capacity is the input length and grows as entities are added, e.g. "a<b" gives "a&lt;b".
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char chr = s.charAt(i);
      switch (chr) {
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '&': sb.append("&amp;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(chr);
      }
    }
    return sb.toString();
  }
  
  /**
   * Returns false only when a configured directory servlet was found and ran without throwing.
   * Returns true when the caller must build the listing itself: no servlet name, a config that is
   * not a serverServletCfg, no runner, or a servlet error.
   */
  private boolean processDirServlet(ServletRequest vtx, gzHttpServletRequest vrx, ServletResponse vsb, String dirName)
    throws IOException
  {
    boolean result = true;
    String sltrName = null;
    try
    {
      sltrName = ((serverServletCfg)webAppCfg).getDirProcessServletName();
    } catch (Exception e) {
      sltrName = null;
    }
    if (sltrName != null) {
      result = false;
      try {
        ServletRunner sltr;
        if ((sltr = ServletInfoBag.findServletRunner(null, sltrName, contextInfo)) != null) {
          vrx.setPathInfo(dirName);
          sltr.processServletService(vtx, vsb, vrx);
        }
        else {
          result = true;
        }
      } catch (Exception e) {
        jzHttpSrv.servletErrLog(vtx.getServerPort(), sltrName, "servlet error", e);
        result = true;
      }
    }
    return result;
  }
  
  /**
   * path is the URL path used in messages, listings and welcome-file paths; rpath is the
   * file-system path that is opened.
   */
  private void serveFile(String path, String rpath, ServletRequest axReq, ServletResponse axRsp, gzHttpServletRequest vrx, gzHttpServletResponse vsb)
    throws FileNotFoundException, IOException, ServletException
  {
    File fil;
    if (!(fil = gzFile.getFile(rpath)).exists()) {
      throw new FileNotFoundException(new StringBuffer().append("Requested file ").append(path).append(" not found").toString());
    }
    String ext = null;
    
    if (fil.isDirectory()) {
      axRsp.setContentType("text/html");
      serverServletCfg sscfg = null;
      try {
        sscfg = (serverServletCfg)webAppCfg;
      }
      catch (Exception e) {}
      // Needed later to join a welcome-file name with or without an extra slash.
      boolean endsWithSlash = rpath.charAt(rpath.length() - 1) == '/';
      int dProc = 0;
      if (sscfg != null) {
        dProc = sscfg.getDirProcessingMode();
      }
      // Modes above 1 list the directory at once, before any welcome file is tried.
      if (((sscfg == null) && (dProc == 1)) || (dProc > 1))
      {
        listDirectory(fil, path, axReq, vrx, axRsp);
        return;
      }
      if (sscfg == null) {
        throw new FileNotFoundException(new StringBuffer().append("Directory processing not alowed (no default config) ").append(path).toString());
      }
      
      // Welcome files are tried in list order and the first existing one wins. E.g. path "/docs"
      // and rpath ending in "/docs" give "/docs/index.html"; its extension then selects the MIME
      // type or mapping.
      boolean gotFileNeme = false;
      Enumeration files = sscfg.getWelcomeFileList();
      while (files.hasMoreElements())
      {
        String fName = (String)files.nextElement();
        File afile; if ((afile = gzFile.getFile(fil, fName)).exists())
        {
          gotFileNeme = true;
          if (!endsWithSlash) {
            rpath = new StringBuffer().append(path).append("/").append(fName).toString();
          } else
            rpath = new StringBuffer().append(path).append(fName).toString();
          fil = afile;
          ext = htmlRequestParser.getExtFromStr(rpath);
          
          break;
        } }
      if (!gotFileNeme)
      {
        // With no welcome file, mode 0 refuses the directory and mode 1 lists it.
        if (dProc == 0) {
          throw new FileNotFoundException(new StringBuffer().append("Directory processing not alowed ").append(path).toString());
        }
        
        listDirectory(fil, path, axReq, vrx, axRsp);
        return;
      }
      
      ExtMappingInfo emi;
      // A welcome file with an extension mapping goes to the mapped servlet, with the directory
      // URL path as target.
      if ((ext != null) && ((emi = webAppCfg.getExtensionMapping(ext)) != null)) {
        orgReq.setPathInfo(rpath);
        
        processExtMappingTarget(path, ext, emi, axReq, vrx, axRsp);
        return;
      }
    }
    
    long fileLen = fil.length();
    String contentType = null;
    // The welcome file's extension takes priority; otherwise the request's own extension picks the
    // MIME type.
    if (ext != null)
    {
      contentType = webAppCfg.getMimeMapping(ext);
    } else if (vrx.getHttpParseResult().getRequestExt() != null) {
      contentType = webAppCfg.getMimeMapping(vrx.getHttpParseResult().getRequestExt());
    }
    if (contentType != null)
      vsb.setContentType(contentType);
    String fileDT = vsb.gzGetDTStr(fil.lastModified());
    vsb.setFDHdr("Last-Modified", fileDT);
    
    vsb.setContentLength((int)fileLen);
    
    if (!vrx.getHttpParseResult().methodIsHEAD())
    {
      byte[] buf = null;
      
      // addCache decides whether this file fits the cache budget. The bytes are then registered as
      // a type 6 tag under the request URI, so later requests are served by case 6.
      if (contextInfo.getWebAppConfig().addCache(fileLen)) {
        gTagContent$fbg fb = new gTagContent$fbg(fil, contentType, fileDT);
        buf = fb.buf;
        String uri = vrx.getRequestURI();
        
        try {
          contextInfo.getWebAppConfig().addTag(uri, 6, fb);
        }
        catch (Throwable th)
        {
          // If registration throws, the reserved size is released, but the bytes already read are
          // still served below.
          contextInfo.getWebAppConfig().rmCache(fileLen);
        }
      } else {
        cache.miss();
      }
      if (buf != null)
      {
        if (vsb == axRsp) {
          vsb.inDirectOutputFromBuf(buf);
        }
        else {
          vsb.inDirectOutputFromBuffer(axRsp, buf);
        }
        return;
      }
      // Files not buffered in memory are streamed and the stream is closed in finally, even when
      // the write fails.
      FileInputStream fin = new FileInputStream(fil);
      try {
        if (vsb == axRsp) {
          vsb.inDirectOutputFromStream(fin);
        }
        else {
          vsb.inDirectOutputFromStream(axRsp, fin);
        }
      } finally {
        if (fin != null) {
          fin.close();
        }
      }
    }
  }
  
  /**
   * SimpleDateFormat is not thread-safe, so the shared instance is only used inside a synchronized
   * block.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss zzz");
  
  private void listDirectory(File directory, String uri, ServletRequest vtx, gzHttpServletRequest vrx, ServletResponse vsb)
    throws IOException
  {
    // A configured directory servlet takes precedence; the built-in listing is written only when
    // processDirServlet returns true.
    if (processDirServlet(vtx, vrx, vsb, directory.getAbsolutePath()))
    {
      OutputStream os = null;
      PrintWriter pw = null;
      // The output stream is preferred. If the writer is already in use, getOutputStream throws
      // IllegalStateException and the writer is used instead.
      try {
        os = vsb.getOutputStream();
      } catch (IllegalStateException e) {
        pw = vsb.getWriter();
      }
      String[] names = directory.list();
      StringBuffer sb = new StringBuffer(128);
      sb.append("directory list for ").append(escapeHtml(uri)).append("<br>\r\n<ul>\r\n<table>\r\n");
      
      if (os != null) {
        os.write(sb.toString().getBytes());
      }
      else {
        pw.print(sb.toString());
      }
      // Links are relative. For "/docs/pics" (no trailing slash) vpath is "pics/", so "pics/a.jpg"
      // resolves to "/docs/pics/a.jpg". A URI ending in "/" needs no prefix.
      String vpath = "";
      if (!uri.endsWith("/")) {
        int idx = uri.lastIndexOf("/");
        if (idx >= 0) {
          vpath = new StringBuffer().append(uri.substring(idx + 1)).append("/").toString();
        }
        else
          vpath = "/";
      }
      for (int i = 0; i < names.length; i++) {
        sb.setLength(0);
        sb.append("<tr><td>");
        
        File file = new File(directory, names[i]);
        String fileMode = "-";
        
        if (file.isDirectory()) {
          fileMode = "d";
          sb.append("<a href=\"").append(escapeHtml(vpath)).append(escapeHtml(names[i])).append("/\">").append(escapeHtml(names[i])).append("/</a>");
        }
        else
        {
          sb.append("<a href=\"").append(escapeHtml(vpath)).append(escapeHtml(names[i])).append("\">").append(escapeHtml(names[i])).append("</a>");
        }
        
        // The mode column is the type letter followed by "r" or "-" three times, e.g. "dr--r--r--"
        // for a readable directory.
        String fileListPermMode = "r";
        if (file.canRead() == false) {
          fileListPermMode = "-";
        }
        sb.append("</td><td>").append(fileMode).append(fileListPermMode).append("--").append(fileListPermMode)
          .append("--").append(fileListPermMode).append("--</td>");
        String fileModiTime;
        synchronized (DATE_FORMAT) {
          fileModiTime = DATE_FORMAT.format(new Date(file.lastModified()));
        }
        
        sb.append("<td>").append(file.length()).append("</td><td>").append(fileModiTime).append("</td></tr>");
        if (os != null) {
          os.write(sb.toString().getBytes());
        }
        else {
          pw.print(sb.toString());
        }
      }
      if (os != null) {
        os.write("</table></ul>\r\n".getBytes());
      }
      else {
        pw.print("</table></ul>\r\n");
      }
    }
  }
  
  private final void processExtMapping(String ext, ExtMappingInfo argEmi, ServletRequest vtx, gzHttpServletRequest vrx, ServletResponse vsb)
    throws IOException, ServletException
  {
    // With a null target, a JSP is registered under the current path info.
    processExtMappingTarget(null, ext, argEmi, vtx, vrx, vsb);
  }

  private final void processExtMappingTarget(String target, String ext, ExtMappingInfo argEmi, ServletRequest vtx, gzHttpServletRequest vrx, ServletResponse vsb)
    throws IOException, ServletException
  {
    // JSPs are compiled from the path info and registered as a type 7 tag, so later requests go
    // straight to case 7.
    if (ext.equalsIgnoreCase("jsp")) {
      String cpi = orgReq.getPathInfo();
      String jaddr = target;
      
      if (jaddr == null)
        jaddr = cpi;
      gzServletContext sc = contextInfo.getWebAppContext();
      ServletRunner fsrv;
      if ((fsrv = bJspServlet.getJspServlet(cpi, contextInfo)) != null) {
        webAppCfg.addTag(jaddr, 7, fsrv);
        fsrv.processServletService(vtx, vsb, orgReq);
      }
      else
      {
        throw new ServletException(new StringBuffer().append("Can't compile jsp servlet ").append(cpi).toString());
      }
    } else {
      // For other extensions the runner is found once and cached in the shared ExtMappingInfo.
      if (argEmi.sltr == null)
      {
        argEmi.sltr = ServletInfoBag.findServletRunner(null, argEmi.getServletName(), contextInfo);
      }
      if (argEmi.sltr != null) {
        argEmi.sltr.processServletService(vtx, vsb, orgReq);
      }
      else
      {
        throw new gzHttpException("203 Bad Request", 
          new StringBuffer().append("Servlet ").append(argEmi.getServletName()).append(" not found").toString(), null);
      }
    }
  }

  protected void processCGI(String path, String roviReqfile, ServletRequest axReq, ServletResponse axRsp)
    throws IOException, ServletException
  {
    StringBuffer commandBuf = new StringBuffer(128);
    if (perlExecLoc != null)
      commandBuf.append(perlExecLoc).append(" ");
    htmlRequestParser$parseResult pr = null;
    if (orgReq != null) {
      pr = orgReq.getHttpParseResult();
    }

    // Splits at the first slash after the script name: "t.pl/a/b" gives script "t.pl" and
    // PATH_INFO "/a/b". Only the script name is depth-checked.
    int idx = path.indexOf("/");
    String pathInfo = "";
    if (idx > 0) {
      pathInfo = path.substring(idx);
      path = path.substring(0, idx);
    }
    checkPathDepth(path);
    String script = new StringBuffer().append(roviReqfile).append(path).toString();
    File aFile = gzFile.getFile(script);
    if (!aFile.exists()) {
      throw new ServletException(new StringBuffer().append("Perl script ").append(path).append(" does not exist").toString());
    }
    commandBuf.append(script);
    String[] envTbl = new String[4];
    envTbl[0] = new String(new StringBuffer().append("PATH_INFO=").append(pathInfo).toString());
    // The CGI variables come from the parsed request when axReq is the original request, and from
    // the servlet API when it is another HttpServletRequest. Otherwise the three slots are empty
    // strings; PATH_INFO is always set.
    if (axReq == orgReq) {
      envTbl[1] = new StringBuffer().append("REQUEST_METHOD=").append(pr.getMethod()).toString();
      envTbl[2] = new StringBuffer().append("QUERY_STRING=").append(pr.getQueryString()).toString();
      envTbl[3] = new StringBuffer().append("CONTENT_LENGTH=").append(pr.getContentLength()).toString();
    }
    else if ((axReq instanceof HttpServletRequest)) {
      HttpServletRequest hsr = (HttpServletRequest)axReq;
      envTbl[1] = new StringBuffer().append("REQUEST_METHOD=").append(hsr.getMethod()).toString();
      envTbl[2] = new StringBuffer().append("QUERY_STRING=").append(hsr.getQueryString()).toString();
      envTbl[3] = new StringBuffer().append("CONTENT_LENGTH=").append(hsr.getContentLength()).toString();
    } else {
      envTbl[3] = (envTbl[2] = envTbl[1] = "");
    }
    String command = commandBuf.toString();
    
    if (jzHttpSrv.getDebugMode()) {
      logDebug(new StringBuffer().append("executing ").append(command).toString());
    }
    try {
      // The CGI response mode is set only while headers can still change.
      if (orgRsp.isCommitted() == false) {
        orgRsp.setCGIResponse();
      }
      OutputStream os = null;
      ServletOutputStream sos = null;
      // When axRsp gives no output stream, output goes to orgRsp.getCOS(), which is flushed here.
      // Any failure while starting or running the process is wrapped in a gzHttpException that
      // keeps the cause.
      try {
        sos = axRsp.getOutputStream();
      } catch (IllegalStateException ie) {
        sos = null;
      }
      if (sos != null)
      {
        new httpRequestHandler$CGIProcess(command, envTbl, sos, axReq.getInputStream());
      }
      else {
        os = orgRsp.getCOS();
        new httpRequestHandler$CGIProcess(command, envTbl, os, axReq.getInputStream());
        os.flush();
      }
    }
    catch (Exception exce) {
      throw new gzHttpException("203 Perl error", new StringBuffer().append("Perl error ").append(exce).toString(), exce);
    }
    
    if (jzHttpSrv.getDebugMode()) {
      logDebug(new StringBuffer().append("exceutinv ").append(commandBuf).append(" done").toString());
    }
  }

  // Rejects paths whose ".." segments would climb above the root.
  private static void checkPathDepth(String fn)
    throws gzHttpException
  {
    // backStep counts dots in a segment without other characters, starting at -1, so ".." removes
    // one level and "." none. A normal segment adds one level at its separator. E.g. "/a/../../x"
    // reaches level 1, then 0, then -1 and throws. Spaces and tabs are ignored.
    int level = 0;
    boolean iPath = false;
    int backStep = -1;
    
    for (int i = 0; i < fn.length(); i++) {
      char chr = fn.charAt(i);
      switch (chr) {
      case '.': 
        if (iPath == false)
          backStep++;
        break;
      case '/': 
      case '\\': 
        if (backStep > 0) {
          level -= backStep;
        }
        if (iPath)
          level++;
        backStep = -1;
        iPath = false;
        if (level < 0) {
          throw new gzHttpException("203 Bad Request", "Error: request line went bwlow root", null);
        }
        break;
      
      case ' ': 
      case '\t': 
        break;
      default: 
        iPath = true;
      }
    }
    // Handles a trailing ".." with no closing separator, e.g. "a/../.." ends at level -1.
    if (backStep > 0)
      level -= backStep;
    if (level < 0)
    {
      throw new gzHttpException("203 Bad Request", new StringBuffer().append("error in path, below root ").append(-level).append(" levels").toString(), null);
    }
  }
  
  private static void logDebug(String s) {
    jzHttpSrv.debugLog(s);
  }

  /**
   * Package-level static accessors that expose this handler's request, cache, context and response
   * to other code in the package.
   */
  static gzHttpServletRequest getRequest(httpRequestHandler handler) {
    return handler.orgReq;
  }

  static gzCache getCache(httpRequestHandler handler) {
    return handler.cache;
  }

  static ContextInfoInterface getContextInfo(httpRequestHandler handler) {
    return handler.contextInfo;
  }

  static gzHttpServletResponse getResponse(httpRequestHandler handler) {
    return handler.orgRsp;
  }
}
