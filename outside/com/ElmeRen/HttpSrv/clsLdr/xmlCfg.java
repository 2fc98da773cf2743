/*
 * Reads a web.xml-style deployment descriptor from a stream into in-memory tables, lets callers
 * edit those tables, and writes them back out as XML. parse() walks the top-level elements of
 * <web-app> and hands each one to a private parser. All parsers read from the one shared input
 * stream, so each must consume its element through the matching close tag before control returns.
 * Servlets, filters, MIME types, error pages, taglibs, context params and welcome files go into
 * separate Hashtables or a Vector, while URL mappings go into a srvTag keyed by pattern with a
 * numeric type. saveConfig emits every table in a fixed order, and the last methods forward cache
 * sizing to the gzCache given to the constructor.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.HttpSrv.ExtMappingInfo;
import com.ElmeRen.HttpSrv.jzHttpSrv;
import com.ElmeRen.HttpSrv.util.gTagContent;
import com.ElmeRen.HttpSrv.util.srvTag;
import com.ElmeRen.util.tagReader;
import com.ElmeRen.util.tagReader$sourceInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The instance passes itself as the tagReader$sourceInfo argument to every tagReader call, so line
 * tracking and error locations for the parse flow through this object.
 */
public class xmlCfg implements tagReader$sourceInfo{
 /**
  * Line counter for messages; it starts at 0 and changes only through incLineNumber.
  */
 private int lineNumber=0;
	public final void incLineNumber()
	{ lineNumber++;
		}
	public final String debugGetCurLineInfoStr()
	{ return " "+sourceName+" line "+lineNumber;
		}
 private final String sourceName;
	private final InputStream input;
	/**
	 * Null until a display-name element is parsed or setDisplayName is called; while it stays
	 * null, saveDisplayName writes nothing.
	 */
	private String displayName=null;
	/**
	 * The default of 600 is kept when the descriptor has no session-config element, and
	 * saveSessionConfig always writes the current value.
	 */
	private int sessionTimeout=600;
	/**
	 * Keeps welcome files in the order they were added, which is the order getWelcomeFileList and
	 * saveWelcomeFiles yield.
	 */
	private final Vector welcomeFiles=new Vector(4);
	private final Properties contextParams=new Properties();
	/**
	 * Maps taglib-uri text to taglib-location text, both exactly as parsed.
	 */
	private final Hashtable tldMappings=new Hashtable();
	/**
	 * Maps error-code text, which parseErrorPage checked as an integer, to a location;
	 * exceptionPages below maps a loaded class name to a location.
	 */
	private final Hashtable errCodePages=new Hashtable();
	private final Hashtable exceptionPages=new Hashtable();
	/**
	 * Maps an extension, stored as written, to a MIME type; getMimeMapping strips one leading dot
	 * from the lookup key only.
	 */
	private final Hashtable mimeMappings=new Hashtable();
	/**
	 * Holds the URL-pattern mappings keyed by pattern with a type number (this class uses 1 for
	 * servlet, 2 for CGI and 3 for virtual path), plus the filter names bound to each pattern.
	 */
	private final srvTag srvTags;
	/**
	 * Maps the text after "*." in an extension servlet-mapping to the ExtMappingInfo that names
	 * the servlet.
	 */
	private final Hashtable extMappings=new Hashtable();
	private final Hashtable filterInfos=new Hashtable();
	/**
	 * Maps servlet name to its load info; jspToServlet is the reverse index from jsp-file to
	 * servlet name, and addConfigServletLoadInfo and removeConfigServletLoadInfo update both
	 * together.
	 */
	private final Hashtable servletAliases=new Hashtable();
	private final Hashtable jspToServlet=new Hashtable();
	/**
	 * Maps a servlet name to a Vector of filter names from filter-mapping elements seen before
	 * that servlet's own element; parseServlet copies them over and removes the entry.
	 */
	private final Hashtable pendingFilterNames=new Hashtable();
	private final gzCache cache;
	/**
	 * Only stores its arguments, and no input is read until parse is called. The same cache goes
	 * to the srvTag instance and to the cache methods at the end of the class.
	 */
	public xmlCfg(InputStream input,String sourceName,gzCache cache)
	{ srvTags=new srvTag(cache);
		this.input=input; this.sourceName=sourceName;
	 this.cache=cache;
		}
	/**
	 * Call once per instance, because it consumes the stream through </web-app>. Each pass reads
	 * one opening tag name into buf, together with the character that ended it. It then passes
	 * buf, still holding the name, to a sub-parser, which uses it to find the close tag that ends
	 * the element.
	 */
	public final void parse()throws IOException,ParseException
	{ StringBuffer buf=new StringBuffer(1024);
   // The text before <web-app> is read through getTagCnt and ignored, so anything in front of the
   // root element never reaches the element loop.
   tagReader.getTagCnt(input,"<web-app>",this);
			while(true)
		{	buf.setLength(0);
    // c is the character that ended the name: '>' for an opening tag, '/' for a closing tag, -1 at
    // end of stream.
    int c=tagReader.readNextTagLibQuote(input,buf,this);
    String tagName=buf.toString();
				// Reaching end of stream before </web-app> is always an error at this level, even
				// if elements were already read.
				if (c==-1) throw new IOException("file is empty"
																					+debugGetCurLineInfoStr());
    // A '/' at this level can only start </web-app>. Any other closing name, or a character other
    // than '>' after it, aborts the parse; for example "</web-ap>" reads the word "web-ap" and
    // throws.
    if (c=='/')
				{ buf.setLength(0);
     c=tagReader.readWord(input,buf,
                           this);
     String tn=buf.toString();
						if (
            (!tn.equals("web-app")) ||
            (c!='>')
								)
					 throw new IOException(
										 "expecting </web-app> but got <"+tn+
												(char)c+
                debugGetCurLineInfoStr());
						break;
						}
    // Any terminator other than '>' on an opening tag is rejected at this level.
    if (c!='>')
      throw new IOException( " expect '>' on tag "
             +tagName+" c="+((char)c)
                 +debugGetCurLineInfoStr());
				// Each branch receives buf still holding the element name, and every sub-parser
				// depends on that to know its closing tag.
				if (tagName.equals("servlet"))
				 parseServlet(buf);
    else
    if (tagName.equals("servlet-mapping"))
				 parseServletMapping(buf);
    else
    if (tagName.equals("filter"))
				 parseFilter(buf);
    else
    if (tagName.equals("filter-mapping"))
				 parseFilterMapping(buf);
    else
    if (tagName.equals("session-config"))
				 parseSessionConfig(buf);
    else
				if (tagName.equals("mime-mapping"))
				 parseMimeMapping(buf);
				else if (tagName.equals("welcome-file-list"))
       parseWelcomeFileList(buf);
				else if (tagName.equals("error-page"))
       parseErrorPage(buf);
				else if (tagName.equals("context-param"))
       parseContextParam(buf);
				else if (tagName.equals("display-name"))
				 {
       // The display name is trimmed but not unescaped, unlike values read through parseMulPaires.
       displayName=readTagContent(tagName);
       displayName=displayName.trim();
						}
      else if (tagName.equals("taglib"))
					  parseTaglib(buf);
     else	if (parseWebAppUnknownToken(tagName)!=null)
							 jzHttpSrv.errorLog(
                 "warning: tag "+tagName+" not supported "+
									debugGetCurLineInfoStr(),null);
				}
			}
 /**
  * Subclass hook for top-level elements this class does not model. It is entered just after the
  * opening tag and must consume input through the matching close tag, or the main loop misreads
  * the rest of the file; returning null suppresses the warning.
  */
 protected String parseWebAppUnknownToken(String tag)
		throws IOException,ParseException
	{ return readTagContent(tag);
		}
	public final String getDisplayName()
	{ return displayName;
		}
	public final void setDisplayName(String dispName)
	{ displayName=dispName;
		}
	public final int getSessionTimeout()
	{ return sessionTimeout;
		}
	public final void setSessionTimeout(int sessionTimeout)
	{ 
  this.sessionTimeout=sessionTimeout;
		}
	private final void parseSessionConfig(StringBuffer linebuf)
  throws IOException,ParseException
	{ Hashtable tmptbl=new Hashtable(2);
   // Collects each child of session-config by name until </session-config>, so children other than
   // session-timeout are read and ignored.
   parseMulPaires(linebuf,tmptbl);
		String sessionTime=
     (String)tmptbl.get("session-timeout");
			if (sessionTime==null) throw new IOException(
        "session-config missing session-timeout "+
        debugGetCurLineInfoStr());
		// Integer.valueOf throws NumberFormatException on text such as "30m", and that unchecked
		// exception leaves parse directly; "30" gives a timeout of 30 after auto-unboxing.
		sessionTimeout=Integer.valueOf(sessionTime);
		}
	public final Enumeration getWelcomeFileList()
	{ return welcomeFiles.elements();
		}
	private final void parseWelcomeFileList(StringBuffer linebuf)
  throws IOException,ParseException
	{ parseWelcomeFiles(linebuf,"welcome-file",welcomeFiles);
		}
	/**
	 * Returns the table itself rather than a copy, so a caller's changes alter what
	 * saveContextParams writes.
	 */
	public final Properties getContextParam()
	{ return contextParams;
		}
	/**
	 * Stores each context-param as param-name to param-value; a repeated name replaces the earlier
	 * value.
	 */
	private final void parseContextParam(StringBuffer linebuf)
  throws IOException,ParseException
	{ parseNameValue(linebuf,"param-name",
        "param-value",contextParams);
		}
	/**
	 * Reads one element whose children include nameTN and valueTN, requires both, and stores the
	 * value under the name in tbl. After parseMulPaires returns, linebuf holds the closing tag
	 * name, so the messages read like "context-param missing value".
	 */
	private final void parseNameValue(StringBuffer linebuf,
                                    String nameTN
            ,String valueTN,Hashtable tbl)
  throws IOException,ParseException
	{ Hashtable tmptbl=new Hashtable(2);
   parseMulPaires(linebuf,tmptbl);
   String Name=(String) tmptbl.get(nameTN), value=(String) tmptbl.get(valueTN);
  if (Name==null) throw new IOException(""+linebuf+" missing name"+debugGetCurLineInfoStr());
  if (value==null)
      throw new IOException(""+linebuf+" missing value"+debugGetCurLineInfoStr());
 
  tbl.put(Name,value);
  debugLog(""+linebuf+" "+Name+":"+value);
		}
	public final String getTLDMapping(String uri)
	{ return (String)tldMappings.get(uri);
		}
	/**
	 * A taglib needs both taglib-uri and taglib-location; a repeated uri replaces the earlier
	 * location, and getTLDMapping looks up by the exact uri text.
	 */
	private final void parseTaglib(StringBuffer linebuf)
  throws IOException,ParseException
	{ Hashtable tmptbl=new Hashtable(2);
   parseMulPaires(linebuf,tmptbl);
   String uri=(String)tmptbl.get("taglib-uri"), 
           tldloc=(String)tmptbl.get("taglib-location");
  if (uri==null) throw new IOException("taglib missing uri "+
                                          debugGetCurLineInfoStr());
  if (tldloc==null) throw new IOException("taglib missing location "+
                                          debugGetCurLineInfoStr()
             );
 
  tldMappings.put(uri,tldloc);
  debugLog("taglib "+uri+":"+tldloc);
		}
	/**
	 * Returns the live table, so edits by callers show up in saveErrorPages.
	 */
	public final Hashtable getErrCode2ErrPageTbl()
	{ return errCodePages;
		}
	public final String getErrorPageByCode(String errcode)
	{ return (String)errCodePages.get(errcode);
		}
	public final Hashtable getErrException2ErrPageTbl()
	{ return exceptionPages;
		}
	public final String getErrorPageByException(String className)
	{ return(String) exceptionPages.get(className);
		}
	/**
	 * An error-page needs a location and at least one of error-code or exception-type. When both
	 * are present, only the error-code branch below runs and the exception-type is not stored.
	 */
	private final void parseErrorPage(StringBuffer linebuf)
  throws IOException,ParseException
	{ Hashtable tmptbl=new Hashtable(2);
   parseMulPaires(linebuf,tmptbl);
   String errCode=
     (String)tmptbl.get("error-code")
   , exceptionType=(String)tmptbl.get("exception-type")
	 
        , location=(String)tmptbl.get("location");
		if (((errCode==null)&&(exceptionType==null)))
		 throw new IOException(
				 "error-page missing excpeiton-type and error-code "+
					debugGetCurLineInfoStr());
		if (((errCode!=null)&&(exceptionType!=null)))
		 ClassLoaderSupporter.errorLog(
			"error-page missing excpeiton-type and error-code exists"
			+debugGetCurLineInfoStr(),
  null);
			if (location==null)
    throw new IOException("error-page missing location "+
                           debugGetCurLineInfoStr());
  // The code is checked with parseInt but stored as its original string, so getErrorPageByCode
  // must be called with the same text, such as "404". A non-numeric code is logged and skipped
  // without failing the parse.
  if (errCode!=null)
				{ try
      { Integer.parseInt(errCode);
        errCodePages.put(errCode,location);
								}
        catch(Exception ex)
       {
        ClassLoaderSupporter.errorLog("error-page: bad error code "+errCode+" "+
                                 debugGetCurLineInfoStr(),
          ex);
								}
      debugLog("error-page "+errCode+":"+location);
					}
    else
				{ try
      { Class ec=Class.forName(exceptionType);
						exceptionPages.put(ec.getName(),
             location);
								}
      catch(Throwable ex)
				 { ClassLoaderSupporter.errorLog(
            "Warning: error-page for location "+location
                                 +" class "+exceptionType
                                 +" Can't be found", ex);
								}
      debugLog("error-page "+exceptionType+":"+location);
    }
			}
	/**
	 * Accepts the extension with or without one leading dot, so ".html" and "html" both look up
	 * "html"; null returns null instead of throwing.
	 */
	public final String getMimeMapping(String ext)
	{ if (ext==null) return null;
			if (ext.startsWith(".")) return (String)mimeMappings.get(
           ext.substring(1));
		 else return (String)mimeMappings.get(ext);
		}
	/**
	 * Both extension and mime-type are required; a repeated extension replaces the earlier MIME
	 * type.
	 */
	private final void parseMimeMapping(StringBuffer linebuf)
  throws IOException,ParseException
	{ Hashtable tmptbl=new Hashtable(2);
			parseMulPaires(linebuf,tmptbl);
   String extension=(String)tmptbl.get("extension"), 
           mimeType=
     (String)tmptbl.get("mime-type");
    if (extension==null)
					 throw new IOException("mime-mapping missing <extension> "+
												debugGetCurLineInfoStr());
    if (mimeType==null)
					 throw new IOException("mime-mapping missing <mime-type> "+
												debugGetCurLineInfoStr());
			mimeMappings.put(extension,mimeType);
			debugLog("mime-mapping "+extension+
            ":"+mimeType
             );
		}
	public final srvTag getTags()
	{ return srvTags;
		}
	/**
	 * getSrvUrlMapping and getMappedTag both pass the key unchanged to srvTags.getTag.
	 */
	public final gTagContent getSrvUrlMapping(String urlpatten)
	{ return srvTags.getTag(urlpatten);
		}
	public final gTagContent getMappedTag
                                   (String key)
	{ return srvTags.getTag(key);
		}
	public final void addTag(String tagname,
                           int tagType,
                           Object loadinfo
                          )
	{
		 srvTags.addTag(tagname,tagType,loadinfo);
		}
	public final void addVirtualPathTag(String urlPattern,
                  String physicalPath
               )throws FileNotFoundException
	{ srvTags.addVirtualPathTag(urlPattern,physicalPath);
		}
	public final void addWapTag(String tagName,ZipSourceKeeper
    zipsourceInfo
    )
	{

			srvTags.addWapTag(tagName,zipsourceInfo);
		}
	public final void removeAllTag(String tagname)
	{ srvTags.removeSrvTag(tagname);
		}
	public final ExtMappingInfo getExtensionMapping(String extension)
	{ return (ExtMappingInfo)extMappings.get(extension);
		}
	public final Enumeration getConfigExtensionMappingKeys()
	{ return extMappings.keys();
		}
	/**
	 * Both url-pattern and servlet-name are required. The pair then goes through
	 * addConfigServletMapping, which is also the public entry for runtime edits.
	 */
	private final void parseServletMapping(StringBuffer
             linebuf)throws IOException,ParseException
	{ Hashtable tmptbl=new Hashtable(2);
			parseMulPaires(linebuf,tmptbl);
   String urlPatten=(String)
     tmptbl.get("url-pattern"),
                           servletName=(String)
      tmptbl.get("servlet-name");
    if (urlPatten==null)
				 throw new IOException(
           "servlet-mapping missing url-pattern "+
						 debugGetCurLineInfoStr());
				if (servletName==null) throw new IOException(
             "servlet-mapping missing servlet-name "+
             debugGetCurLineInfoStr());
  addConfigServletMapping(urlPatten,servletName);
		}
	
 /**
  * A filter-mapping may name a url-pattern, a servlet-name or both, and each target that is given
  * receives the filter. Pattern targets go straight into srvTags. Servlet targets attach to the
  * servlet's alias, or wait in pendingFilterNames when the servlet element comes later in the
  * file.
  */
 private final void parseFilterMapping(StringBuffer
        linebuf
                                      )throws IOException,ParseException
	{
  Hashtable tmptbl=new Hashtable(2);
			parseMulPaires( linebuf, tmptbl);
   String urlPatten=(String)
      tmptbl.get("url-pattern"),
                           servletName=(String)
      tmptbl.get("servlet-name"),
                           			filterName=(String)
      tmptbl.get("filter-name");
			if (
     ((urlPatten==null)&&(servletName==null))
     )
    throw new IOException(
           "filter-mapping need to specify "+
           "url-pattern or servlet-name "+
						 debugGetCurLineInfoStr());
			if (filterName==null)
				throw new IOException(
           "filter-mapping missing filter-name "+
           debugGetCurLineInfoStr());
			if (urlPatten!=null)
       srvTags.addFilterTag(urlPatten,filterName);
			if (servletName!=null)
				{
     // Filters bound to a servlet live on its alias from here on, and saveFilterMappings reads
     // them back from there.
     xmlCfg$ServerServletAlias sai=
      getServletAliasLoadInfo(servletName);
						if (sai!=null)
   sai.addFilterName(filterName);
					else
					 {
      // servlet not declared yet: keep the filter names until it is parsed
      Vector filterNames=(Vector)
       pendingFilterNames.get(servletName);
							if (filterNames==null)
						{ filterNames=new Vector();
       pendingFilterNames.put(servletName,
           filterNames);
								}
							filterNames.addElement(filterName);
							}
				}
		}
	/**
	 * Writes filter mappings in two passes. First comes every pattern in srvTags that has filter
	 * names, with one url-pattern filter-mapping per filter, so pattern "/a" with filters X and Y
	 * gives two elements. Then comes every alias with filter names, as servlet-name mappings. A
	 * source mapping with both targets comes back as separate elements, and names still in
	 * pendingFilterNames are not written.
	 */
	private final void saveFilterMappings(OutputStream os)throws IOException
	{ Hashtable tbl= srvTags.getAllTags();
  for(Enumeration e=tbl.keys();e.hasMoreElements();)
  { String pattern=(String)e.nextElement();
			String[] filters=((gTagContent) tbl.get(pattern)).
       getFilterNames();
			if (filters!=null)
       for(int i=0;i<filters.length;i++)
			 { os.write(getSaveTagStart(
          "filter-mapping"));
        os.write(getSaveTagStart(
          "filter-name"));
        os.write(escape(filters[i]));
        os.write(getSaveTagEnd(
          "filter-name"));
        os.write(getSaveTagStart(
          "url-pattern"));
        os.write(escape(pattern));
        os.write(getSaveTagEnd(
            "url-pattern"));
       os.write(getSaveTagEnd(
          "filter-mapping"));
								os.write(getSaveCRLF());
							}
			}
  // In this pass the line separator is written only once, after the whole loop, so servlet-bound
  // mappings share a line.
  for(Enumeration e=servletAliases.
        keys();e.hasMoreElements();)
		{ String servletName=(String)e.nextElement();
   String[] filters=((xmlCfg$ServerServletAlias)
      servletAliases.get(servletName)).
       getFilterNames();
			if (filters!=null)
   for(int i=0;i<filters.length;i++)
				{

			 os.write(getSaveTagStart(
          "filter-mapping"));
        os.write(getSaveTagStart(
          "filter-name"));
        os.write(escape(filters[i]));
        os.write(getSaveTagEnd(
          "filter-name"));
        os.write(getSaveTagStart(
          "servlet-name"));
        os.write(escape(servletName));
        os.write(getSaveTagEnd(
          "servlet-name"));
       os.write(getSaveTagEnd(
          "filter-mapping"));
				}
			}
		 os.write(getSaveCRLF());
		}
	public final void addFilterMapping(String pattern,String filterName)
	{ srvTags.addFilterTag(pattern,filterName);
		}
	public final gTagContent removeFilterMapping(String pattern,String filterName)
	{ return srvTags.removeFilterTag(pattern,filterName);
		}
	/**
	 * linebuf arrives holding "filter", which parseServletBody uses to find </filter>. Empty
	 * filter-name or filter-class text counts as missing. A repeated filter-name replaces the
	 * earlier FilterLoadInfo, and the init-param table passed in is never null but may be empty.
	 */
	private final void parseFilter(StringBuffer linebuf)
  throws IOException,ParseException
	{ String tagName=linebuf.toString();
   Hashtable tmptbl=parseServletBody(linebuf),
     initParam=(Hashtable)tmptbl.get("init-param");
   String filterName=(String)tmptbl.get("filter-name");
   if ((filterName!=null)&&filterName.equals("")) filterName=null;
   String filterClassName=(String)tmptbl.get("filter-class");
   if ((filterClassName!=null)&&filterClassName.equals("")) filterClassName=null;
			if (filterName==null) throw new IOException(
        "filter Name not specified for class "+filterClassName);
			if (filterClassName==null)
    throw new IOException( "filter "+filterName+
             ": no filter-class specified");
			filterInfos.put(filterName,new xmlCfg$FilterLoadInfo(filterClassName,initParam));
		}
	/**
	 * Returns null for a name that has no entry in filterInfos.
	 */
	public final xmlCfg$FilterLoadInfo getFilterLoadInfo(String filterName)
	{ return (xmlCfg$FilterLoadInfo)filterInfos.get(filterName);
		}
	public final Enumeration getFilterNames()
	{ return filterInfos.keys();
		}
	public final void removeFilterInfoByName(String name)
	{ filterInfos.remove(name);
		}
	public final void addConfigFilterInfo(String filterName,xmlCfg$FilterLoadInfo finfo)
	{ filterInfos.put(filterName,finfo);
		}
	/**
	 * Writes one filter element per entry, in Hashtable enumeration order, so the saved order need
	 * not match the source. Each init-param is framed by line separators.
	 */
	private final void saveFilters(OutputStream os)throws IOException
	{ for(Enumeration e=filterInfos.keys();e.
            hasMoreElements();)
  { String filterName=(String)e.nextElement();
   xmlCfg$FilterLoadInfo ii=(xmlCfg$FilterLoadInfo)filterInfos.
      get(filterName);
			os.write(getSaveTagStart("filter"));
    os.write(getSaveTagStart("filter-name"));
    os.write(escape(filterName));
    os.write(getSaveTagEnd("filter-name"));
    os.write(getSaveTagStart("filter-class"));
    os.write(escape(ii.getClassName()));
    os.write(getSaveTagEnd("filter-class"));
    Hashtable tbl;
    if ((tbl=ii.getInitParam())!=null)
			 { Enumeration keys=tbl.keys();
      if (keys.hasMoreElements())
							{ while(keys.hasMoreElements())
							{ String key=(String)keys.nextElement(),
              value=(String)tbl.get(key);
									os.write(getSaveCRLF());
 os.write(getSaveTagStart("init-param"));
        os.write(getSaveTagStart("param-name"));
        os.write(escape(key));
        os.write(getSaveTagEnd("param-name"));
        os.write(getSaveTagStart("param-value"));
        os.write(escape(value));
        os.write(getSaveTagEnd("param-value"));
       os.write(getSaveTagEnd("init-param"));
								os.write(getSaveCRLF());
								}
						}
   }

			os.write(getSaveTagEnd("filter"));
			 os.write(getSaveCRLF());
				}
		}
	public final void addConfigServletMapping(String urlPatten,String servletName)
	{ if (urlPatten.startsWith("*."))
			 { String extension=urlPatten.substring(2);
   debugLog("extension mapping "+extension+":"+servletName);
   ExtMappingInfo ti=new ExtMappingInfo(servletName);
   extMappings.put(extension,ti);
				}
		 else
			{ if (urlPatten.endsWith("/*")) urlPatten=urlPatten.substring(0,urlPatten.length()-1);
				 // tag type 1: servlet mapping
				 srvTags.addTag(urlPatten,1,servletName);
   debugLog("url-mapping "+urlPatten+":"+servletName);
				}
		}
	/**
	 * Stored as type 2 with the pattern unchanged, unlike servlet mappings.
	 */
	public final void addConfigCGIMapping(String urlPatten,String cgiCmd)
	{ // tag type 2: CGI mapping
  srvTags.addTag(urlPatten,2,cgiCmd);
		}
	/**
	 * Removes the mapping only when the pattern maps to a type-2 tag. A missing pattern, or one of
	 * another type, throws IllegalArgumentException and leaves srvTags unchanged.
	 */
	public final void removeConfigCGIMapping(String urlPatten)
	{ gTagContent tagInfo;
    if ((tagInfo=getSrvUrlMapping(urlPatten))!=null)
    if (tagInfo.getType()==2) rmTag(tagInfo.getType(),urlPatten);
			else throw new IllegalArgumentException("remove CGI Mapping on "+urlPatten+" is not a servlet");
		else throw new IllegalArgumentException("remove CGI Mapping on "+urlPatten+" doesn't exist");
		}
	/**
	 * Extension patterns are removed without any check, even if absent. Other patterns are looked
	 * up as addConfigServletMapping stores them, with a trailing "/*" cut to "/", and must map to
	 * a type-1 tag, or IllegalArgumentException is thrown.
	 */
	public final void removeConfigServletMapping(String urlPatten)
	{ if (urlPatten.startsWith("*."))
			 { String extension=urlPatten.substring(2);
   debugLog("remove extension mapping "+extension);
   extMappings.
      remove(extension);
				}
		 else
			{ gTagContent tagInfo;
   if (urlPatten.endsWith("/*")) urlPatten=urlPatten.substring(0,urlPatten.length()-1);
   if ((tagInfo=getSrvUrlMapping(urlPatten))!=null)
						{ if (tagInfo.getType()==1) rmTag(tagInfo.getType(),urlPatten);
								else throw new IllegalArgumentException("remove Servlet Mapping on "+urlPatten+" is not a servlet");
						}
    else throw new IllegalArgumentException("remove Servlet Mapping on "+urlPatten+" doesn't exist");
				}
		}
	public final xmlCfg$ServerServletAlias getServletAliasLoadInfo(String servletName)
	{ return (xmlCfg$ServerServletAlias)servletAliases.get(servletName);
		}
	/**
	 * Does two lookups, jsp-file to servlet name through jspToServlet and then servlet name to
	 * alias, and returns null if either step misses.
	 */
	public final xmlCfg$ServerServletAlias getInfByJsp(String jspName)
	{ String servletName;
   if ((servletName=(String)jspToServlet.get(jspName))==null) return null;
  return getServletAliasLoadInfo(servletName);
		}
	/**
	 * A servlet needs a non-null servlet-name and exactly one of servlet-class or jsp-file; empty
	 * class or jsp text counts as absent. Filter names queued for this name by earlier
	 * filter-mapping elements are copied onto the new alias. The queue entry is then removed so
	 * they are not applied again.
	 */
	private void parseServlet(StringBuffer linebuf)
  throws IOException,ParseException
	{ String tagName=linebuf.toString();
   Hashtable tmptbl=parseServletBody(linebuf),
     initParam=(Hashtable)tmptbl.get("init-param");
   String servletName=(String)tmptbl.get("servlet-name"),
       servletClassName=(String)tmptbl.get("servlet-class");
			if ((servletClassName!=null)&&servletClassName.equals("")) servletClassName=null;
   String jspFileName=(String)tmptbl.
      get("jsp-file");
   if ((jspFileName!=null)&&jspFileName.equals("")) jspFileName=null;
			if (servletName==null) throw new IOException(
        "servlet Name not specified for class "+servletClassName);
			if ((servletClassName==null)&&(jspFileName==null))
    throw new IOException( "servlet "+servletName+": no servlet-class or jsp-file specified");
			if ((servletClassName!=null)&&(jspFileName!=null))
				throw new IOException( "servlet "+servletName+": both servlet-class and jsp-file specified");
   xmlCfg$ServerServletAlias ssai=new
      xmlCfg$ServerServletAlias(servletClassName,
          jspFileName,initParam);
			Vector filterNames=(Vector)
      pendingFilterNames.get(servletName);
   if (filterNames!=null)
			 { for(int i=0;i<filterNames.size();i++)
						{ ssai.addFilterName((String)
          filterNames.elementAt(i));
								}
				}
   pendingFilterNames.remove(servletName);
  addConfigServletLoadInfo(servletName,ssai);
  // With the static switch set, each servlet also gets the type-1 mapping "/servlet/<name>", so
  // servlet "hello" is reachable at "/servlet/hello"; saveServletMappings writes this mapping like
  // any other.
  if (ClassLoaderSupporter.autoAddServletMapping) addConfigServletMapping("/servlet/"+servletName,servletName);
		}
	/**
	 * Reads the children of a servlet or filter element until the close tag named in linebuf.
	 * Plain children are stored under their unescaped name with trimmed, unescaped content, and a
	 * repeated child replaces the earlier value. Every init-param child adds one pair to a single
	 * table stored under "init-param", so that key always holds the Hashtable.
	 */
	private final Hashtable parseServletBody(StringBuffer linebuf)
  throws IOException,ParseException
	{ String subtag;
   int c;
  String tagName=linebuf.
     toString();
   Hashtable initParam=new Hashtable();
   Hashtable tmptbl=new Hashtable();
			tmptbl.put("init-param",initParam);
			do
    { linebuf.setLength(0);
     c=tagReader.readNextTagLibQuote(input,linebuf
            ,this);
						// A '/' after a name means a self-closing child such as "<x/>": if '>'
						// follows, it is logged and skipped, otherwise ParseException. A '/' with
						// an empty name is a closing tag and must be the enclosing element's.
						if (c=='/')
     {
     if(linebuf.length()!=0)
									{ if (input.read()==
              '>')
										{ debugLog( "warning: "+
               "unsupported <"+linebuf+"/> "+
               debugGetCurLineInfoStr());						continue;
										}
              else throw new ParseException("unexpected /"+linebuf+" while parsing "+tagName+
          debugGetCurLineInfoStr()
                                                ,0);
									}
             else
											{ linebuf.setLength(0);
       c=tagReader.readWord(input,linebuf,
                                              this);
         String tagName2=
           linebuf.toString();
												if (tagName2.
                 equals(tagName)
                &&(c=='>')) break;
												throw new ParseException("unexpected </"+linebuf+
            (char)c+" while parsing ,"+
             " was expecting </"+tagName+">"+
             debugGetCurLineInfoStr(),0);
									}
							}
							// Only opening child tags get past this point, and end of stream
							// inside the element is a ParseException.
							if (c==-1) throw new ParseException("unexpected EOF on tag "+tagName+
             debugGetCurLineInfoStr(),0);
       subtag=unescape(linebuf.toString());	linebuf.setLength(0);
						if (!subtag.equals("init-param"))
       tmptbl.put(subtag,unescape(tagReader.getTagCnt(input,"</"+subtag+">",this)).trim());
					else if (subtag.equals("init-param"))
     {	linebuf.setLength(0);
      linebuf.append(subtag);
      Hashtable paramTbl=new Hashtable(2);
     parseMulPaires(linebuf,paramTbl);
						String
         paramName=(String)
          paramTbl.get("param-name"),
         paramValue=(String)
          paramTbl.get("param-value");
 if (paramName==null) throw new IOException(
        "init-param missing param-name"+
        debugGetCurLineInfoStr());
			if (paramValue==null) throw new IOException(
        "init-param missing param-value"+
        debugGetCurLineInfoStr());
 // A repeated param-name replaces the earlier value in the shared initParam table.
 initParam.put(paramName,paramValue);
						}
					else
					 jzHttpSrv.errorLog("Warning: "
             +(tagName)
                 +": subtag "
                 +subtag+" not implemented",null);
		 }while(true);
			return tmptbl;
		}
	/**
	 * Also records the reverse jsp-file entry so getInfByJsp can find the alias; a new alias under
	 * an existing name replaces the old one in servletAliases.
	 */
	public final void addConfigServletLoadInfo(String servletName,xmlCfg$ServerServletAlias
		ssai)
	{ servletAliases.put(servletName,ssai);
			if (ssai.getJspFileName()!=null) jspToServlet.put(ssai.getJspFileName(),servletName);
		}
	/**
	 * Removes the alias and, if it had a jsp-file, that file's reverse entry; an unknown name
	 * changes nothing.
	 */
	public final void removeConfigServletLoadInfo(String servletName)
	{ xmlCfg$ServerServletAlias ssa;
   if (((ssa=(xmlCfg$ServerServletAlias)servletAliases.remove(servletName))!=null)&&(ssa.getJspFileName()!=null))
				jspToServlet.remove(ssa.getJspFileName());
		}
	public final Enumeration getConfigServletAliasNames()
	{ return servletAliases.keys();
		}
	/**
	 * Every child must be named subtagname, and any other name throws. Each child's content is
	 * trimmed, not unescaped, and appended to tmpvec in document order. Duplicates are kept here,
	 * unlike in addConfigWelcomeFile. The loop ends at the close tag matching the name in linebuf.
	 */
	private final void parseWelcomeFiles(StringBuffer linebuf,
                                      String subtagname,
                                     Vector tmpvec
    )throws IOException,ParseException
	{ String tagName=linebuf.toString();
   StringBuffer tmpsb=new StringBuffer();
			do
			{ linebuf.setLength(0);
    int c;
    if ((c=tagReader.readNextTagLibQuote(input,
              linebuf,this))=='/')
				{ if (linebuf.length()==0)
					 { linebuf.setLength(0);
       c=tagReader.readWord(input,linebuf,
                                                this);
        String tagName2= linebuf.toString();
							if (tagName2.equals(tagName)&&(c=='>')) break;
							throw new IOException(
             "unexpected </"+tagName+(char)c);
						}
      else throw new ParseException(
           " unexpected /"+linebuf+" while parsing "+tagName+
           debugGetCurLineInfoStr(),0);
				}
    if (c==-1) throw new IOException("unexpected EOF on tag "+tagName);
    String tmpstr=null;
				{ if (!(tmpstr=linebuf.toString().trim()).
                   equals(subtagname))
					 throw new IOException(
            "got <"+tmpstr
               +"> while expecting <"+subtagname+">");
				linebuf.setLength(0);
      tmpsb.append(tagReader.getTagCnt(input,"</"+tmpstr+">",this));
					tmpvec.addElement(tmpsb.toString().trim());
				 tmpsb.setLength(0);
					}
			}while(true);
		}
	
 /**
  * Reads flat <name>value</name> children until the close tag whose name linebuf held on entry.
  * Each pair goes into mulHashTable as unescaped name to unescaped, trimmed value, and later
  * duplicates replace earlier ones. On return linebuf holds that close tag name, and end of stream
  * before it throws IOException.
  */
 protected final void parseMulPaires(StringBuffer linebuf
           ,Hashtable mulHashTable
                                   )throws IOException,ParseException
	{ String tagName=linebuf.toString();
   int c;
			String subtag;
			do{ linebuf.setLength(0);
     if ((c=tagReader.readNextTagLibQuote(
          input,linebuf,this))=='/'&&(linebuf.length()
                         ==0))
    {
 c=tagReader.readWord(input,linebuf,this);
      if
      (linebuf.toString().equals(tagName))
				{ if (c!='>') throw new IOException(" expecting > but found "+((char)c)+" reading "+linebuf);
						break;
				}

			}
     if (c==-1) throw new IOException(
      "unexpected EOF on tag "+tagName);
     // The terminator passed to getTagCnt uses the trimmed raw name, while the table key is the
     // unescaped name.
     subtag=linebuf.toString().trim();
     linebuf.setLength(0);
				{ String value=tagReader.
       getTagCnt(input,"</"+subtag+">",this).trim();
    mulHashTable.put(
        unescape(subtag),unescape(value
                                 ));
				}
			}while(true);
		}
	/**
	 * Reverses escape. "&lt;" is replaced before "&amp;", so "&amp;lt;" becomes the text "&lt;"
	 * rather than "<". Other entities are left as they are.
	 */
	private final String unescape(String input)
	{
  return replace(replace(input,
    "&lt;",'<'),"&amp;",'&');
		}
	/**
	 * Each match appends the text before it plus tc, then cuts input to the text after the match
	 * and searches again from 0. Trace for "a&lt;b" with tn "&lt;": the match at 1 appends "a<",
	 * input becomes "b", and with no further match the result is "a<b". A match at 0 appends only
	 * tc, so "&lt;x" becomes "<x".
	 */
	private final String replace(String input,String tn,char tc)
	{ int from=0;
   StringBuffer tmpsb=new StringBuffer(128);
			while((from=input.indexOf(tn,from))
               >=0)
			{ if (from==0)
				{ tmpsb.append(tc);
     int strl=tn.length();
						input=input.substring(strl);
				}
    else {
tmpsb.append(input.substring(0,from)).
         append(tc);
					input=input.substring(
        from+tn.length()
             ,input.length());
					// search the remaining text from its start
					from=0;
						}
			}
		tmpsb.append(input);
		return tmpsb.toString();
		}
	/**
	 * Returns whatever tagReader.getTagCnt yields when reading up to "</tagName>" on the shared
	 * stream.
	 */
	private final String readTagContent(String tagName)throws IOException
	{ return tagReader.getTagCnt(input,"</"+tagName+">",
                                this);
		}
	final void debugLog(String hPath)
	{ jzHttpSrv.debugLog(hPath);
		}
	/**
	 * Writes the whole configuration to file, replacing any existing contents. The order is fixed
	 * and differs from the source file, starting with servlets and ending with taglibs and the
	 * subclass hook. No XML declaration is written, and only bare tags without attributes are
	 * produced, which is what parse accepts. The stream is closed in finally, so an IOException
	 * leaves a partly written file.
	 */
	public final void saveConfig(File file
    )throws IOException
	{ OutputStream os=null;
		try{ os=new FileOutputStream(file
               );
 os.write(getSaveTagStart("web-app"));

      		os.write(getSaveCRLF());
      saveServlets(os);
      saveServletMappings(os);
      saveContextParams(os);
      saveDisplayName(os);
      saveMimeMappings(os);
      saveSessionConfig(os);
      saveWelcomeFiles(os);
      saveErrorPages(os);
      saveFilters(os);
      saveFilterMappings(os);
      saveTaglibs(os);
						saveConfigWebAppUnknownTokens(os);
      os.write(getSaveCRLF());
      os.write(getSaveTagEnd("web-app"));

       os.write(getSaveCRLF());
		 }
		finally{ if (os!=null) os.close();
				}
		}
	/**
	 * Subclass hook called inside each <servlet> element after servlet-class or jsp-file and
	 * before the init-params; the default writes nothing.
	 */
	protected void saveConfigServletExtra(OutputStream os,xmlCfg$ServerServletAlias ssa)throws IOException{ }
	/**
	 * Subclass hook called after all standard sections and before </web-app>, the save-side
	 * partner of parseWebAppUnknownToken; the default writes nothing.
	 */
	protected void saveConfigWebAppUnknownTokens(OutputStream os)throws IOException
	{ }
	/**
	 * Writes one servlet element per alias, in Hashtable order. When an alias has both a class
	 * name and a jsp file, only servlet-class is written; parseServlet never builds such an alias,
	 * but addConfigServletLoadInfo accepts whatever it is given.
	 */
	private final void saveServlets(OutputStream os)throws IOException
	{
  Enumeration servletNamesSrcEnum=servletAliases.keys();

 		while(servletNamesSrcEnum.hasMoreElements())
 {	String servletName=(String)
     servletNamesSrcEnum.nextElement();
  String servletId=servletName;
						xmlCfg$ServerServletAlias alias=(xmlCfg$ServerServletAlias)
      servletAliases.get(servletId);
 os.write(getSaveTagStart("servlet"));
 os.write(getSaveTagStart("servlet-name"));
									os.write(escape(servletName));
									os.write(getSaveTagEnd("servlet-name"));
									if (alias.getClassName()!=null)
										{
										os.write(getSaveTagStart("servlet-class"));
									os.write(escape(alias.getClassName()));
										os.write(getSaveTagEnd("servlet-class"));
										}
        else if (alias.getJspFileName()!=null)
										 { os.write(getSaveTagStart("jsp-file"));
									os.write(escape(alias.getJspFileName()));
										os.write(getSaveTagEnd("jsp-file"));
										}
       saveConfigServletExtra(os, alias);
       Hashtable tbl;
									if ((tbl=alias.getInitParam())!=null)
		 { Enumeration ks=tbl.keys();
									if (ks.hasMoreElements())
											{ while(ks.hasMoreElements())
											{ String key=(String)ks.nextElement(),
             value=(String)tbl.get(key);
								os.write(getSaveCRLF());os.write(getSaveTagStart("init-param"));
       os.write(getSaveTagStart(
          "param-name"));
       os.write(escape(key));
       os.write(getSaveTagEnd("param-name"));
       os.write(getSaveTagStart("param-value"));
       os.write(escape(value));
       os.write(getSaveTagEnd(
           "param-value"));
      os.write(getSaveTagEnd("init-param"));
								os.write(getSaveCRLF());
								}
						}
  }
        os.write(getSaveTagEnd("servlet"));
							os.write(getSaveCRLF());
}
		}
  /**
   * Skips the element entirely when no display name is set.
   */
  private final void saveDisplayName(OutputStream os)throws IOException
  {
    String DisplayName=getDisplayName();
    if (DisplayName==null) return;
				os.write(getSaveTagStart("display-name"));
    os.write(escape(DisplayName));
    os.write(getSaveTagEnd("display-name"));
		 os.write(getSaveCRLF());
			}
	/**
	 * Not final, unlike most mutators here, so a subclass may override context-param edits.
	 */
	public void addConfigContextParam(String name,String value)
	{ contextParams.put(name,value);
		}
	public void removeConfigContextParam(String name)
	{ contextParams.remove(name);
		}
	private void saveContextParams(OutputStream os)throws IOException
			{ Enumeration e=contextParams.keys();
			while(e.hasMoreElements())
		{
  String key=(String)e.nextElement();
  String value=(String)contextParams.get(key);
 	os.write(getSaveTagStart(
         "context-param"));
	os.write(getSaveTagStart("param-name"));
        os.write(escape(key));
        os.write(getSaveTagEnd("param-name"));
        os.write(getSaveTagStart("param-value"));
        os.write(escape(value));
        os.write(getSaveTagEnd("param-value"));
       os.write(getSaveTagEnd(
           "context-param"));
								os.write(getSaveCRLF());
				}
		}
	/**
	 * Ignores a file already present, compared with equals, so runtime additions never duplicate.
	 */
	public final void addConfigWelcomeFile(String file)
	{ if (!welcomeFiles.contains(file)) welcomeFiles.addElement(file);
		}
	public final void removeConfigWelcomeFile(String file)
	{ welcomeFiles.removeElement(file);
		}
	/**
	 * Always writes welcome-file-list, even when empty; parseWelcomeFiles reads such an empty
	 * element back as an empty list, because the first thing it sees is the closing tag.
	 */
	private final void saveWelcomeFiles(OutputStream os)throws IOException
	{ Enumeration e=welcomeFiles.elements();
		os.write(getSaveTagStart(
         "welcome-file-list"));
  while(e.hasMoreElements())
			{ String file=(String)
           e.nextElement();
   os.write(getSaveTagStart(
         "welcome-file"));
   os.write(escape(file));
   os.write(getSaveTagEnd(
           "welcome-file"));
			}
		os.write(getSaveTagEnd(
         "welcome-file-list"));
		 os.write(getSaveCRLF());
		}
	/**
	 * Writes error-code pages and then exception pages, one error-page each. A source entry that
	 * named both kinds was stored only under its code, so it comes back with just error-code.
	 */
	private final void saveErrorPages(OutputStream os)throws IOException
	{ 	String errorcodeTN="error-code",
   locationTN="location",
   exceptionTN="exception-type";
			for(Enumeration e=errCodePages.
            keys();e.hasMoreElements();)
		{ os.write(getSaveTagStart(
           "error-page"));
  String errCode=(String)e.nextElement(),
             location=(String)errCodePages.get(
           errCode);
		os.write(getSaveTagStart(errorcodeTN));
    os.write(escape(errCode));
    os.write(getSaveTagEnd(errorcodeTN));
os.write(getSaveTagStart(locationTN));
   os.write(escape(location));
   os.write(getSaveTagEnd(
           locationTN));
   os.write(getSaveTagEnd(
                 "error-page"));
			 os.write(getSaveCRLF());
			}
  for(Enumeration e=exceptionPages.
            keys();e.hasMoreElements();)
		{ os.write(getSaveTagStart(
           "error-page"));
			 String exception=(String)e.nextElement(),
             location=(String)exceptionPages.get(
           exception);
		os.write(getSaveTagStart(exceptionTN));
   os.write(escape(exception));
    os.write(getSaveTagEnd(exceptionTN));
   os.write(getSaveTagStart(locationTN));
    os.write(escape(location));
			 os.write(getSaveTagEnd(locationTN));
    os.write(getSaveTagEnd(
             "error-page"));
			 os.write(getSaveCRLF());
			}
		}
	/**
	 * Stores the extension exactly as given, with any leading dot kept; only getMimeMapping strips
	 * a dot, and only from the lookup key.
	 */
	public final void addConfigMimeMapping(String extension,String mimeType)
	{ mimeMappings.put(extension,mimeType);
		}
	public final Enumeration getConfigMimeNames()
	{ return mimeMappings.keys();
		}
	public final void removeConfigMimeMapping(String extension)
	{ mimeMappings.remove(extension);
		}
	private final void saveMimeMappings(OutputStream os)throws IOException
	{ for(Enumeration e=mimeMappings.keys();e.hasMoreElements();)
			{ String extension=(String)e.
           nextElement();
  String mimeType=(String)mimeMappings.
           get(extension);
		os.write(getSaveTagStart(
          "mime-mapping"));
 os.write(getSaveTagStart("extension"));
    os.write(escape(extension));
   os.write(getSaveTagEnd(
                  "extension"));
    os.write(getSaveTagStart("mime-type"));
    os.write(escape(mimeType));
   os.write(getSaveTagEnd("mime-type"));
    os.write(getSaveTagEnd(
              "mime-mapping"));
			 os.write(getSaveCRLF());
			}
		}
	private final void saveTaglibs(OutputStream os)throws IOException
	{ for(Enumeration e=tldMappings.keys();e.hasMoreElements();)
			{ String uri=(String)e.
           nextElement();
  String location=(String)tldMappings.
           get(uri);
		os.write(getSaveTagStart(
          "taglib"));
 os.write(getSaveTagStart("taglib-uri"));
    os.write(escape(uri));
   os.write(getSaveTagEnd(
                  "taglib-uri"));
    os.write(getSaveTagStart("taglib-location"));
    os.write(escape(location));
   os.write(getSaveTagEnd("taglib-location"));
    os.write(getSaveTagEnd(
              "taglib"));
			 os.write(getSaveCRLF());
			}
		}
	/**
	 * Always written, so a saved file has session-config even when the source had none, carrying
	 * the default 600.
	 */
	private final void saveSessionConfig(OutputStream os)throws IOException
	{ os.write(getSaveTagStart(
         "session-config"));
		os.write(getSaveTagStart("session-timeout"));
 os.write(escape(Integer.toString(sessionTimeout)));
 os.write(getSaveTagEnd("session-timeout"));
		os.write(getSaveTagEnd(
         "session-config"));
		 os.write(getSaveCRLF());
		}
	/** -1 returns all tags; type 5 also takes every tag that has filters */
	public final Hashtable getAllTagsOfType(int mappingType)
	{ Hashtable allTags=srvTags.getAllTags();
		// For -1 the table from srvTags.getAllTags is returned as received, without copying.
		if (mappingType==-1) return allTags;
		// Other types get a new table with tags of exactly that type. For type 5 it also takes any
		// tag that has filters, so a type-1 servlet mapping with a filter appears in the result
		// for 5.
		Hashtable tmptbl=new Hashtable();
			for(Enumeration e=allTags.keys();e.hasMoreElements();)
				{ String URLPatten=(String)
            e.nextElement();
   gTagContent tagInfo=(gTagContent)allTags.get(URLPatten);
   if (tagInfo.getType()==mappingType) tmptbl.put(URLPatten,tagInfo);
				else
					if ((mappingType==5)&&
							tagInfo.hasFilters()
      )
     tmptbl.put(URLPatten,tagInfo);
				}
		return tmptbl;
		}
	/** removes the tags of type 6 and 7 whose pattern starts with URLPatten */
	public final void rmWShdow(String URLPatten)
	{ Hashtable allTags=srvTags.getAllTags();
		// Both calls match by prefix, so "/vp" removes a type-6 tag "/vp/a" and a type-7 tag
		// "/vp", and leaves tags of other types alone.
		removeTagsByPrefix(allTags,6,URLPatten,false);
		removeTagsByPrefix(allTags,7,URLPatten,false);
		}
	/** @param exact true matches the pattern exactly, false matches it as a prefix */
	private final void removeTagsByPrefix(Hashtable allTags,int tagType,String URLPatten,boolean exact)throws IllegalArgumentException
	{
			// Walks the keys of allTags and removes each match through srvTags one at a time;
			// entries whose type differs from tagType are never touched.
			for(Enumeration e=allTags.keys();e.hasMoreElements();)
				{ String _URLPatten=(String)
            e.nextElement();
   gTagContent tagInfo=(gTagContent)allTags.get(_URLPatten);
					if (tagInfo.getType()==tagType)
						{ if (exact)
							{
								{ if (_URLPatten.equals(URLPatten))
									 srvTags.removeTag(_URLPatten,tagType);
								}
							}
							else if (_URLPatten.startsWith(URLPatten))
								{
									 srvTags.removeTag(_URLPatten,tagType);
								}
						}
			}
		}
	/**
	 * Swaps the argument order to match srvTags.removeTag(pattern, type).
	 */
	public final void rmTag(int tagType,String URLPatten)
	{ srvTags.removeTag(URLPatten,tagType);
		}
/** rmVpath. removes a virtual path (tag type 3) and the tags of type 6 and 7 under it
	*/
	public final void rmVpath(String URLPatten)
	{ gTagContent tagInfo;
   // The pattern must currently map to a type-3 tag, or IllegalArgumentException is thrown and
   // nothing is removed. For example, removing "/docs" also drops type-6 and type-7 tags keyed
   // "/docs/x".
   if (((tagInfo=getSrvUrlMapping(URLPatten))==null)
			||(tagInfo.getType()!=
               3)
      )
				 throw new IllegalArgumentException(
              "the input is not a virtual path:"+
          URLPatten);
			rmTag(tagInfo.getType(),URLPatten);
	 Hashtable allTags=srvTags.getAllTags();
  removeTagsByPrefix(allTags,
			 6,
     URLPatten,false);
		removeTagsByPrefix(allTags,
			 7,
     URLPatten,false);
		}
	/**
	 * Returns a new table holding only the type-1 entries.
	 */
	public final Hashtable getServletURLMappings()
	{ return getAllTagsOfType(1);
		}
	private final void saveServletMappings(OutputStream os)throws IOException
	{ Hashtable tmptbl=srvTags.getAllTags();
			for(Enumeration e=tmptbl.keys();e.
              hasMoreElements();)
  { String urlPattern=(String)e.nextElement();
			 gTagContent tagContent=(gTagContent)
          tmptbl.get(urlPattern);
			int tagType=tagContent.getType();
			if (tagType== 1)
				{ String servletName=tagContent.getPath();
    	os.write(getSaveTagStart(
        "servlet-mapping"));
        						os.write(getSaveTagStart("servlet-name"));
        os.write(escape(servletName));
        os.write(getSaveTagEnd("servlet-name"));
        os.write(getSaveTagStart(
          "url-pattern"));
        os.write(escape(urlPattern));
        os.write(getSaveTagEnd(
            "url-pattern"));
       os.write(getSaveTagEnd(
          "servlet-mapping"));
						os.write(getSaveCRLF());
				}
			}
	// The local variable has the same name as the field and refers to the same table.
	Hashtable extMappings=this.extMappings;
		for(Enumeration e=extMappings.keys();
           e.hasMoreElements();
    )
		{ String extension=(String)e.nextElement();
   ExtMappingInfo ei=(ExtMappingInfo)extMappings.get(extension);
       os.write(getSaveTagStart(
        "servlet-mapping"));
        						os.write(getSaveTagStart("servlet-name"));
        os.write(escape(ei.getServletName()));
        os.write(getSaveTagEnd("servlet-name"));
        os.write(getSaveTagStart(
          "url-pattern"));
        os.write(escape("*."+extension));
        os.write(getSaveTagEnd(
            "url-pattern"));
       os.write(getSaveTagEnd(
          "servlet-mapping"));
			}
		os.write(getSaveCRLF());
		}
	/**
	 * Encodes only '&' and '<', so "a<b&c" becomes "a&lt;b&amp;c" and every other character passes
	 * through. The bytes come from String.getBytes(), which uses the platform default charset;
	 * unescape is the inverse.
	 */
	private final byte[] escape(String str)
	{
			int strlen=str.length();
			final String amp="&amp;", lt="&lt;";
   StringBuffer buf=new StringBuffer(strlen+10);
    char c;
    for(int i=0;i<strlen;i++)
					switch(c=str.charAt(i))
							{ case '&':buf.append(
                     amp);
																					break;
       case '<':buf.append(
                     lt);
																					break;
       default:buf.append(c);
								}
			return buf.toString().getBytes();
		}
 /**
  * Tag names are written without escaping, so they must be plain element names.
  */
 protected final byte[] getSaveTagStart(
       String tagName)
	{ return("<"+tagName+">").getBytes();
		}
 protected final byte[] getSaveTagEnd(
       String tagName)
	{ return("</"+tagName+">").getBytes();
		}
	/**
	 * Uses the platform line separator and falls back to "\n" when the property is unset.
	 */
	protected final byte[] getSaveCRLF()
	{ String nls=System.getProperty("line.separator");
     if (
     nls==null) nls="\n";
			return nls.getBytes();
		}
	/**
	 * The remaining methods forward to the shared gzCache; getHttpMaxCacheSize and
	 * setHttpMaxCacheSize read and write its mMaxCacheSize field directly, with no range check.
	 */
	public final long getCurChSize()
	{ return cache.getCurSize();
		}
	public final int getHttpMaxCacheSize()
	{ return cache.mMaxCacheSize;
		}
	public final void setHttpMaxCacheSize(int size)
	{ cache.mMaxCacheSize=size;
		}
	public final boolean addCache(long fs)
	{ return cache.addCache(fs);
		}
	public final void setHttpCacheOrgInterval(int interval)
	{ cache.setCacheOrgInterval(interval);
		}
	public int getHttpCacheOrgInterval()
	{ return cache.getCacheOrgInterval();
		}
	public void rmCache(long fs)
	{ cache.rmCache(fs);
		}
}
