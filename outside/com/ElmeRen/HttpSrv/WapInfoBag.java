/*
 * Serves one web application archive as its own context and dispatches its requests. The
 * constructor builds a wapClassLoader over the archive, a servlet context and JSP temp directories
 * taken from the root context. treateHttpRequest then picks a path by the type of the matched tag:
 * run a mapped servlet, optionally through the filter chain; run a stored JSP runner; replay a
 * cached byte buffer; or resolve extension mappings and finally stream the resource, caching it as
 * a type 6 tag when it fits. The static methods register archives listed in war.properties or
 * found under a directory, each under a normalised context path on the root configuration.
 */
package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.clsLdr.ClassLoaderSupporter;
import com.ElmeRen.HttpSrv.clsLdr.ISReader;
import com.ElmeRen.HttpSrv.clsLdr.ZipSourceKeeper;
import com.ElmeRen.HttpSrv.clsLdr.gzCache;
import com.ElmeRen.HttpSrv.clsLdr.gzGenClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.wapClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.xmlCfg;
import com.ElmeRen.HttpSrv.util.gTagContent;
import com.ElmeRen.jspCompiler.bJspServlet;
import com.ElmeRen.jspCompiler.gzJspComponent;
import com.ElmeRen.util.gzFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.Servlet;

public final class WapInfoBag implements ContextInfoInterface
{
  /**
   * Maps a request extension to an ExtMappingInfo whose runner was built from the root context's
   * extension mapping, so later requests with that extension skip alias lookup and class loading.
   */
  private final Hashtable extMappedRunners = new Hashtable();
  private final gzJspComponent jspCompiler;
  private final String jspTempDir;
  private final String jspTempTagCmpDir;

  /**
   * Always reports false: no servlet is unloaded by name in this context.
   */
  public final boolean unloadServletByName( String servletName )
  {
    return false;
  }
  /**
   * Always throws, so callers must not use a servlet holder for an archive context.
   */
  public final Hashtable getServletHolder()
  {
    throw new IllegalArgumentException( "war don't have servlet holder" );
  }

  public void setExtMappedRunner( String ext, ExtMappingInfo ssa )
  {
    extMappedRunners.put( ext, ssa );
  }
  public ExtMappingInfo getExtMappedRunner( String ext )
  {
    return( (ExtMappingInfo)extMappedRunners.get( ext ) );
  }
  /**
   * Asks the class loader about a newer archive only when autoReload is true; with false the
   * answer is false and the loader is not consulted.
   */
  public boolean newVersionAvailable( boolean autoReload )
  {
    if( !autoReload )
      return( false );
    return( classloaderWrapper.newVersionAvailable() );
  }

  /**
   * The one class loader over the archive; it also serves as the general and filter class loader,
   * the configuration source, the resource source and the holder of the context path.
   */
  private final wapClassLoader classloaderWrapper;

  /**
   * Steps run in a fixed order: fields the later calls use are set first. The rmWShdow call on the
   * root configuration may fail without stopping construction, since its Throwable is only
   * printed. A ParseException from the class loader is rethrown as ServletException. The JSP
   * compiler is built last, after every other final field is assigned.
   */
  public WapInfoBag( ZipSourceKeeper sourceNamedKeeper, String context, ContextInfoInterface rootContext,
    gzCache httpCache ) throws IOException, javax.servlet.ServletException
  {
    this.rootContext = rootContext;
    filterChain = new ftrChanImpl();
    try
    {
      rootContext.getWebAppConfig().rmWShdow( context );
    } catch( Throwable e )
    {
      e.printStackTrace();
    }
    try
    {
      classloaderWrapper = new wapClassLoader( sourceNamedKeeper, context, rootContext.getGenClassLoader(), httpCache );
    }
    catch( java.text.ParseException e )
    {
      throw new javax.servlet.ServletException( e );
    }
    // The context's file is "defaultWarTemp" + context + "/" + root doc root; for context "/shop"
    // and doc root "htdocs" that is "defaultWarTemp/shop/htdocs".
    webAppContext = new gzServletContext( context, this,
                                          gzFile.getFile( "defaultWarTemp" + context + "/" +
                                                     rootContext.getDocRoot() ) );
    // substring( 1 ) drops the context's first character, e.g. root dir "tmp/jsp/" and context
    // "/shop" give "tmp/jsp/shop/"; the same rule builds the tag compile dir.
    jspTempDir = rootContext.getJspTempDir() + context.substring( 1 ) + "/";
    jspTempTagCmpDir = rootContext.getJspTempTagCmpDir() + context.substring( 1 ) + "/";
    jspCompiler = new gzJspComponent( this );
  }

  public final xmlCfg getWebAppConfig()
  {
    return( classloaderWrapper.getWapConfig() );
  }

  public final wapClassLoader getClassloaderWrapper()
  {
    return( classloaderWrapper );
  }
  public final gzGenClassLoader getGenClassLoader()
  {
    return( classloaderWrapper );
  }

  private final ContextInfoInterface rootContext;
  public final ContextInfoInterface getRootContext()
  {
    return( rootContext );
  }
  public gzServletContext getWebAppContext()
  {
    return( webAppContext );
  }
  private final gzServletContext webAppContext;
  public final gzJspComponent getJspCompiler()
  {
    return( jspCompiler );
  }
  public final String getJspTempDir()
  {
    return( jspTempDir );
  }
  public final String getJspTempTagCmpDir()
  {
    return( jspTempTagCmpDir );
  }

  public final String getTagLibClassPath()
  {
    return( "" );
  }

  public final String getDocRoot()
  {
    return( null );
  }

  /**
   * Reads the MIME mapping from the root context's configuration, not the archive's own.
   */
  final String getRootMimeTypeByExt( String ext ) {
    return( rootContext.getWebAppConfig().getMimeMapping( ext ) );
  }

  /**
   * Rewrites the request path relative to the archive. An already set war path is used, else the
   * full requested file; then as many leading characters as the context has are cut off. Context
   * "/shop" and path "/shop/index.html" give "/index.html". The prefix is not compared, only its
   * length removed, so the path must be at least that long.
   */
  public final void setRequestStp( gzHttpServletRequest httpRequest ) {
    htmlRequestParser.parseResult parseResult =  httpRequest.getHttpParseResult();
    String fname = parseResult.getWarReqF();
    if( fname == null )
{
      fname = parseResult.getRequestedFile();
}
    parseResult.setWarReqF( fname.substring( classloaderWrapper.getWapContext().length() ) );
  }

  /**
   * obj holds the archive-relative path set by setRequestStp. The archive's session timeout
   * overrides the request's unless it is -1.
   */
  public void treateHttpRequest( ContextInfoInterface contextInterface,
    gTagContent tagFileContent, javax.servlet.ServletRequest httpRequest,
    javax.servlet.ServletResponse httpResponse,
    gzHttpServletRequest httpServletRequest, gzHttpServletResponse httpServletResponse )
    throws Exception
  {
    String obj;
    String requestFile = (obj = httpServletRequest.getHttpParseResult().getWarReqF()),
      reqExt = httpServletRequest.getHttpParseResult().getRequestExt(),
      wapContext = classloaderWrapper.getWapContext();
    xmlCfg wapConfig = classloaderWrapper.getWapConfig(),
      contextConfig = contextInterface.getWebAppConfig();

    int timeOut;
    if( ( timeOut = wapConfig.getSessionTimeout() ) != -1 )
{
      httpServletRequest.setSessionTimeout( timeOut );
}

    // The tag type chooses the branch; types 6 and 7 are the ones this method stores itself
    // through addTag further down.
    switch( tagFileContent.getType() )
    {
      case 1:
      {
        // The runner comes back from the tag unless autoReload is on. Path info is the rest after
        // the usable tag: tag "/servlet" with path "/servlet/a/b" gives "/a/b"; if the path is not
        // longer than the tag, path info stays null.
        ServletRunner servletRunner = initServletClass( tagFileContent, rootContext );
        String pathInfo = null;

        int usableTagStartIndex = tagFileContent.getUsableTag().length();
        if( usableTagStartIndex < obj.length() )
{
          pathInfo = obj.substring( usableTagStartIndex );
}
        httpServletRequest.setPathInfo( pathInfo );

        // When autoReload is on, filter bags are refreshed first, then new ones flushed, before
        // a filterChain of this request's own is set up and run. An exception from setup is
        // logged and the servlet is then run directly without filters.
        if( servletRunner.getFltrCnt() != null )
        {
          gTagContent tagFilterContent = servletRunner.getFltrCnt();
          ftrChanImpl filterChain = new ftrChanImpl();
          try {
            if( ClassLoaderSupporter.autoReload )
{
              tagFilterContent.refreshFilterBags( rootContext );
}
            if( tagFilterContent.hasNewFilters() )
{
              tagFilterContent.flushNewCntFilterBag( rootContext );
}
            filterChain.init( this, servletRunner, tagFilterContent.getFilters(), 
              httpServletRequest );
          } catch( Exception e ) {
            jzHttpSrv.errorLog( "can't init filters for servlet " + obj, e );
            servletRunner.processServletService( httpRequest, httpResponse,
              httpServletRequest );
            return;
          }
          filterChain.doFilter( httpRequest, httpResponse );
        } else {
          servletRunner.processServletService( httpRequest, httpResponse,
            httpServletRequest );
        }
        return;
      }

      case 7:
      {
        // The runner stored with the tag is used as is; the whole archive path becomes path info.
        ServletRunner jspServletRunner = tagFileContent.getServletRunner();
        httpServletRequest.setPathInfo( obj );
        if( jzHttpSrv.getDebugMode() )
{
          jzHttpSrv.debugLog( "WAP servlet service" );
}
        jspServletRunner.processServletService( httpRequest, httpResponse, httpServletRequest );
        if( jzHttpSrv.getDebugMode() )
{
          jzHttpSrv.debugLog( "WAP servlet service done" );
}
        return;
      }

      case 6:
      {
        // Replays a buffer stored by the caching step below. Content type is set only when one was
        // recorded; Last-Modified and length always are, and the body is skipped for HEAD. When
        // the response passed in is the server's own object it is written directly, otherwise
        // through the wrapper.
        gTagContent.fbg fileBuffer = tagFileContent.gCHFL();
        fileBuffer.inh();
        byte[] buf = fileBuffer.buf;
        String lMime;
        if( ( lMime = fileBuffer.getMtp() ) != null ) {
          httpServletResponse.setContentType( lMime );
        }
        httpServletResponse.setFDHdr( "Last-Modified", fileBuffer.getFlTm() );
        httpServletResponse.setContentLength( buf.length );
        if( !httpServletRequest.getHttpParseResult().methodIsHEAD() ) {
          if( httpServletResponse == httpResponse ) {
            httpServletResponse.inDirectOutputFromBuf( buf );
          } else {
            httpServletResponse.inDirectOutputFromBuffer( httpResponse, buf );
          }
        }
        return;
      }

      default:
      {
        if( jzHttpSrv.getDebugMode() )
{
          jzHttpSrv.debugLog( "wap file service, " + obj + " ext=" + reqExt );
}

// disallow direct access to WEB-INF directory
        if( obj.startsWith( "/WEB-INF/" ) )
        {
          // Thrown before any extension mapping or resource lookup, so paths under /WEB-INF/ reach
          // none of them.
          throw new java.io.FileNotFoundException( "Can't access file " + obj );
        }
        String mimeType = null;

        // Extension lookup order: the archive's own mapping, then a runner cached in
        // extMappedRunners, then the root context's mapping; with no match, or no extension, the
        // path is served as a file. Path info drops the leading '/' only when the path is longer
        // than one character.
        if( reqExt != null )
        {
          if( ( mimeType = wapConfig.getMimeMapping( reqExt ) ) != null )
{
            httpResponse.setContentType( mimeType );
}

          ExtMappingInfo ssa = wapConfig.getExtensionMapping( reqExt );
// treat pathinfo for extension match as getFile( 1 ) ( to skip leading '/' )
          if( obj.length() > 1 ) {
            httpServletRequest.setPathInfo( obj.substring( 1 ) );
          }
          if( ssa != null )
          {
            if( jzHttpSrv.getDebugMode() )
{
              jzHttpSrv.debugLog( "WAP: treat ext " + reqExt + " with " + ssa.getServletName()
                + ", getfile=" + obj.substring( 1 ) );
}
            // The runner is looked up by alias in the archive with an empty usable tag; an alias
            // the archive does not define gives null and the exception below.
            ServletRunner sltr = initServletClassWithAlias( ssa.getServletName(), rootContext, "" );
            if( sltr != null )
            {
              if( jzHttpSrv.getDebugMode() )
{
                jzHttpSrv.debugLog( "WAP servlet service on ext" );
}
              sltr.processServletService( httpRequest, httpResponse, httpServletRequest );
              if( jzHttpSrv.getDebugMode() )
{
                jzHttpSrv.debugLog( "WAP servlet service done (ext)" );
}
              return;
            }
            throw new gzHttpException( "203 Internal Server Error",
              "WAP " + wapContext + " file " + obj + " extension match not found", null );
          }
          // Set on an earlier request through the root-mapping branch below for non-jsp
          // extensions.
          ssa = getExtMappedRunner( reqExt );
          if( ssa != null )
          {
            ssa.sltr.processServletService( httpRequest, httpResponse, httpServletRequest );
            return;
          }
          ssa = contextConfig.getExtensionMapping( reqExt );
          if( ssa != null )
          {
            ServletRunner sltr;
            if( reqExt.equals( "jsp" ) )
            {
              // The compiled JSP runner is registered under the path as a type 7 tag, the form the
              // type 7 branch above runs.
              if( ( sltr = bJspServlet.getJspServlet( obj, this ) ) == null )
              {
                throw new gzHttpException( "203 Internal Server Error",
                  "WAP " + wapContext + " file " + obj + " failed to compile jsp", null );
              }
              getWebAppConfig().addTag( obj, 7, sltr );
            } else {
              // Other extensions need an alias in the root configuration; the class is loaded
              // through contextInterface's class loader, and the runner is cached per extension
              // for the branch above.
              xmlCfg.ServerServletAlias alias = contextConfig.getServletAliasLoadInfo( ssa.getServletName() );
              if( alias == null )
{
                throw new gzHttpException( "203 Internal Server error",
                  " mapping for extension " + reqExt + " found" +
                  " but servlet alias for " + ssa.getServletName() + " not defined", null );
}
              sltr = initServletClassWithAliasAndClass( contextInterface, ssa.getServletName(), alias.getClassName(), alias, wapContext, "" );
              ExtMappingInfo extMapping;
              (extMapping = new ExtMappingInfo( ssa.getServletName() )).sltr = sltr;
              if( extMapping.sltr == null )
{
                throw new gzHttpException( "203 Internal Server Error", "WAP " + wapContext
                  + " file " + obj + " extension match not found", null );
}
              setExtMappedRunner( reqExt, extMapping );
            }
            if( jzHttpSrv.getDebugMode() )
{
              jzHttpSrv.debugLog( "WAP servlet service on ext" );
}
            sltr.processServletService( httpRequest, httpResponse, httpServletRequest );
            if( jzHttpSrv.getDebugMode() )
{
              jzHttpSrv.debugLog( "WAP servlet service done (ext)" );
}
            return;
          }
        }
        // The leading '/' is removed because getResourceAsStream is given names relative to the
        // archive.
        String fileToGet = obj;
        if( fileToGet.startsWith( "/" ) )
{
          fileToGet = fileToGet.substring( 1 );
}
        InputStream iStream;
        if( ( iStream = getResourceAsStream( fileToGet ) ) == null )
        {
          // Welcome files are tried only for an empty path or one ending in '/': "/docs/" becomes
          // "docs/" and, with "index.html" listed, "docs/index.html". The first one found wins and
          // replaces fileToGet.
          if( obj.length() == 0 || obj.charAt( obj.length() - 1 ) == '/' )
          {
            java.util.Enumeration enumerator = wapConfig.getWelcomeFileList();
            while( enumerator.hasMoreElements() )
            {
              String welcomeFile = fileToGet + (String)enumerator.nextElement();
              if( ( iStream = getResourceAsStream( welcomeFile ) ) != null )
{
                fileToGet = welcomeFile;
                break;
}
            }
          }
        }
        if( iStream == null )
{
          throw new java.io.FileNotFoundException( "WAP " + wapContext + " file " + obj + " not found" );
}
        byte[] buff = null;
        // Remaining cache budget: with a maximum of 1000000 and 999000 in use, at most 1000 bytes
        // may be buffered.
        int maxChSize = (int)( wapConfig.getHttpMaxCacheSize() - wapConfig.getCurChSize() ); 
        try
        {
          // A null buffer, or an exception while reading, leaves buff null and the file is
          // streamed instead of cached.
          if( ( buff = ISReader.isToByteBuffer( iStream, maxChSize ) ) != null )
          {
            // addCache reserves the buffer's size before the tag is stored; if addTag throws,
            // rmCache returns the reservation. The tag is keyed by the request path obj, not by
            // fileToGet, and takes its time from the class loader's timestamp.
            if( wapConfig.addCache( buff.length ) )
            {
              gTagContent.fbg fileBuffer = new gTagContent.fbg( classloaderWrapper.getTimeStampObj(),
                 buff, mimeType, 
                 httpServletResponse.gzGetDTStr( classloaderWrapper.getTimeStampObj().getLastModifiedTime() ) );
              try {
                wapConfig.addTag( obj, 6, fileBuffer );
              } catch( Throwable e ) {
                // addTag failed, remove from cache
                wapConfig.rmCache( buff.length );
            }
            }
          }
        }
        catch( Exception e ) {}
        // The first stream is closed and a fresh one opened, since the read attempt may already
        // have consumed part of it.
        if( buff == null )
        {
          try {
            iStream.close();
          } catch( Exception e ) {}
          iStream = getResourceAsStream( fileToGet );
          if( httpResponse == httpServletResponse )
          {
            httpServletResponse.inDirectOutputFromStream( iStream );
          } else {
            httpServletResponse.inDirectOutputFromStream( httpResponse, iStream );
          }
        } else if( httpResponse == httpServletResponse ) {
          httpServletResponse.inDirectOutputFromBuf( buff );
        } else {
          httpServletResponse.inDirectOutputFromBuffer( httpResponse, buff );
        }
        iStream.close();
        return;
      }
    }
  }

  /**
   * Paths are resolved by the archive's class loader, relative and without a leading '/', as built
   * above.
   */
  public InputStream getResourceAsStream( String path ) {
    return( classloaderWrapper.getResourceAsStream( path ) );
  }

  /**
   * Looks up the alias in the archive's own configuration and returns null for an unknown name.
   * With a class name, the class is loaded from the archive and the runner fetched or created by
   * servlet name; without one, the alias is handed to ServletInfoBag as a JSP mapped servlet.
   */
  public ServletRunner initServletClassWithAlias( String servletName, 
    ContextInfoInterface contextInterface, String usableTag )
    throws ClassNotFoundException, InstantiationException,
     javax.servlet.ServletException, IllegalAccessException, IOException
  {
    xmlCfg.ServerServletAlias servletAlias;
    if( ( servletAlias = classloaderWrapper.getServletAliasLoadInfo( servletName ) ) == null )
{
      return( null );
}
    String className = servletAlias.getClassName();
    Hashtable initParams = servletAlias.getInitParam();
    if( className != null )
    {
      Class servletClass;
      if( ( servletClass = classloaderWrapper.loadClass( className ) ) == null )
{
        throw new ClassNotFoundException( "can't find class for " + servletName + " class name " + className );
}
      return( createServletRunner( (Servlet)servletClass.newInstance(), servletName, servletAlias, 
              classloaderWrapper.getWapContext(), usableTag ) );
    } else {
      return( ServletInfoBag.getJspMappedServlet( servletName, servletAlias, contextInterface, this,
              classloaderWrapper.getWapContext() ) );
    }
  }
// called by extension mapping
  public ServletRunner initServletClassWithAliasAndClass( ContextInfoInterface contextInterface,
    String servletName, String className, xmlCfg.ServerServletAlias servletAlias,
    String wapContext, String usableTag )
    throws ClassNotFoundException, InstantiationException,
     javax.servlet.ServletException, IllegalAccessException
  {
    Class servletClass;
    if( className == null )
{
      throw new ClassNotFoundException( "WAP: " + classloaderWrapper.getWapContext()
        + " alias " + servletName + " not found" );
}
    if( ( servletClass = contextInterface.getGenClassLoader().loadClass( className ) ) == null )
{
      throw new ClassNotFoundException( "can't find class for " + servletName + " class name " + className );
}
    return( createServletRunner( (Servlet)servletClass.newInstance(), servletName, servletAlias, 
            wapContext, usableTag ) );
  }
  /**
   * Returns null when the archive's class loader has no tag mapped for the requested file.
   */
  public final ServletRunner initSlt( String requestedFile, ContextInfoInterface contextInterface )
    throws ClassNotFoundException, InstantiationException,
     javax.servlet.ServletException, IllegalAccessException, IOException
  {
    StringBuffer usableTag = new StringBuffer( requestedFile.length() );
    gTagContent tagFileContent;
    if( ( tagFileContent = classloaderWrapper.getMappedTag( requestedFile ) ) == null )
      return( null );
    return( initServletClass( tagFileContent, contextInterface ) );
  }
  /**
   * A runner held by the tag is reused unless autoReload is on; then resolution runs again, though
   * createServletRunner still returns any runner already held under that servlet name. A tag
   * without a path gives null and is left unchanged.
   */
  public ServletRunner initServletClass( gTagContent tagFileContent, ContextInfoInterface contextInterface )
    throws ClassNotFoundException, InstantiationException,
     javax.servlet.ServletException, IllegalAccessException, IOException
  {
    ServletRunner sltr;
    if( ( sltr = tagFileContent.getServletRunner() ) != null && !ClassLoaderSupporter.autoReload )
      return( sltr );
    String servletAlias;
    if( ( servletAlias = tagFileContent.getPath() ) != null )
    {
      String usableTag = tagFileContent.getUsableTag();
      if( jzHttpSrv.getBajieSrvDbgMode( 2 ) )
        jzHttpSrv.debugLog( "wapServlet map tag=" + usableTag + " alias=" + servletAlias );
      sltr = initServletClassWithAlias( servletAlias, contextInterface, usableTag );
      tagFileContent.setServletRunner( sltr );
      return( sltr );
    }
    return( null );
  }

  /**
   * Runners keyed by servlet name; the first one created for a name is kept for all later calls.
   */
  private final Hashtable servletRunners = new Hashtable();

  /**
   * Synchronized so concurrent first requests for one name build and store a single runner; the
   * wapContext and usableTag of that first call stay with it.
   */
  private synchronized ServletRunner createServletRunner( Servlet servlet, String servletName, 
    xmlCfg.ServerServletAlias servletAlias, String wapContext, String usableTag ) 
    throws ClassNotFoundException, InstantiationException,
     javax.servlet.ServletException, IllegalAccessException
  {
    Hashtable initParams = servletAlias.getInitParam();
    ServletRunner alsccSrv = ( ServletRunner )servletRunners.get( servletName );
    if( alsccSrv != null )
{
      return( alsccSrv );
}
    gzServletConfig servletConfig = new gzServletConfig( servletName, initParams,
                                                             (ContextInfoInterface)this );
    alsccSrv = new ServletRunner( servlet, servletConfig, wapContext,
                                      usableTag, servletAlias );
    servletRunners.put( servletName, alsccSrv );
    return( alsccSrv );
  }

  /**
   * A chain object made with the bag; the type 1 branch sets up one of its own for each request,
   * as one chain can't serve two requests at once.
   */
  private final ftrChanImpl filterChain;

  private final static Object lock = new Object();
  /**
   * Filter bags keyed by alias, filled through putLoadedFilterBag.
   */
  private final Hashtable loadedFilterBags = new Hashtable();
  public final FilterInfoBag getLoadedFilterBag( String filterBagAlias )
  {
    return( (FilterInfoBag)loadedFilterBags.get( filterBagAlias ) );
  }
  public final void putLoadedFilterBag( String filterBagAlias, FilterInfoBag filterBag )
  {
    loadedFilterBags.put( filterBagAlias, filterBag );
  }
  public final xmlCfg.FilterLoadInfo getFilterLoadInfo( String filterAlias )
  {
    return( getWebAppConfig().getFilterLoadInfo( filterAlias ) );
  }
  public final gzGenClassLoader getGenClassLoaderForFilter()
  {
    return( classloaderWrapper );
  }
  public final boolean isWAR()
  {
    return( true );
  }
  public long getWapCreationTimeStamp() {
    return( getClassloaderWrapper().getCreationTime() );
  }
  /**
   * Does nothing in this context.
   */
  public final void reloadClassLoader() {
  }
  /**
   * Takes the keys of getAllTagsOfType( -1 ) and removes every tag under each key from the
   * archive's configuration; runners and the class loader stay as they are.
   */
  public final void unloadWar() {
    Enumeration e;
    for( e = getWebAppConfig().getAllTagsOfType( -1 ).keys(); e.hasMoreElements(); ) {
      String tag = (String)e.nextElement();
      getWebAppConfig().removeAllTag( tag );
    }
  }

  /**
   * Each property name in config/war.properties is a context and its value an archive file. A
   * missing file loads nothing without a message. Any other error is printed and logged, and
   * entries after the failing one are not added.
   */
  public static void loadWapFileTag( xmlCfg rootContext ) {
    Properties props = new Properties();
    try {
      FileInputStream fis = new FileInputStream( gzFile.getFile( "config/war.properties" ) );
      props.load( fis );
      fis.close();
      Enumeration e;
      for( e = props.propertyNames(); e.hasMoreElements(); ) {
        String context;
        addWapFileTag( rootContext, (String)( context = (String)e.nextElement() ),
          props.getProperty( context ) );
      }
      return;
    } catch( java.io.FileNotFoundException e ) {
      return;
    } catch( Exception e ) {
      System.out.println( e );
      jzHttpSrv.errorLog( "error loading war.properties", e );
    }
  }

  /**
   * Normalises the context: backslashes become '/', a leading '/' is added and all trailing '/'
   * removed. "apps\shop\" becomes "apps/shop/", then "/apps/shop/", then "/apps/shop"; a context
   * of "/" ends up empty.
   */
  private static void addWapFileTag( xmlCfg rootContext, String context, String file )
    throws Exception {
    String treatedWapContext;
// means: no leading '/' in path
    if( !( treatedWapContext = context.replace( '\\', '/' ) ).startsWith( "/" ) ) {
      treatedWapContext = "/" + treatedWapContext;
}
// means: we have one or more trailing '/', remove them
    for( ; treatedWapContext.endsWith( "/" );
      treatedWapContext = treatedWapContext.substring( 0, 
          treatedWapContext.length() - 1 ) )
{
}
    if( jzHttpSrv.getDebugMode() ) {
      jzHttpSrv.debugLog( "warAddWapList: adding war tag " + treatedWapContext + " war file " + file );
}
    // The archive file is wrapped in a ZipSourceKeeper and registered on the root configuration
    // under the normalised context.
    rootContext.addWapTag( treatedWapContext, 
      new ZipSourceKeeper( new File( file ) ) );
  }

  /**
   * The scan starts with the root context "/".
   */
  public static void listLoadWapFileFromDir( xmlCfg rootContext, String relDirToLoadWarFrom ) throws Exception {
    loadWapFilesFromDir( rootContext, null, relDirToLoadWarFrom );
  }

  /**
   * Subdirectories extend the context: under "webapps", file "a/shop.war" gives "/a/" then
   * "/a/shop/", normalised to "/a/shop". The suffix test ignores case and removes the last four
   * characters. Unreadable entries are only logged. A missing path or a non-directory is caught
   * here and logged, never passed to the caller; a failure in a subdirectory ends only that
   * subdirectory's scan.
   */
  private static void loadWapFilesFromDir( xmlCfg rootContext, String warContext,
      String relDirToLoadWarFrom ) throws Exception {
    String asDir = relDirToLoadWarFrom,
      tab = ( ( warContext == null )?"/":warContext );
    File lDir = gzFile.getFile( asDir );
    try {
      if( !lDir.exists() )
{
        throw new java.io.FileNotFoundException( "dir " + asDir + " doesn't exist" );
}
      if( !lDir.isDirectory() )
{
        throw new java.io.FileNotFoundException( "dir " + asDir + " is not a directory" );
}
      String[] dir;
      if( ( dir = lDir.list() ) != null )
      {
        for( int fndx = 0; fndx < dir.length; fndx++ )
        {
          File file;
          if( !( file = gzFile.getFile( lDir, dir[ fndx ] ) ).canRead() )
{
            jzHttpSrv.statusLog( "List load war: can't read file " + file );
          } else if( file.isDirectory() ) {
            loadWapFilesFromDir( rootContext, tab + dir[ fndx ] + "/", file.getAbsolutePath() );
          } else {
            String lowerCaseFileName;
            if( 
                ( lowerCaseFileName = dir[ fndx ].toLowerCase() ).endsWith( ".war" ) ||
                lowerCaseFileName.endsWith( ".ear" ) )
            {
              String noSuffFileName = dir[ fndx ].substring( 0, 
                dir[ fndx ].length() - 4 );
              addWapFileTag( rootContext, tab + noSuffFileName + "/", 
                file.getAbsolutePath() );
}
          }
        }
      }
    } catch( Exception e ) {
      jzHttpSrv.errorLog( "error load war files from dir " + asDir, e );
    }
  }

}
