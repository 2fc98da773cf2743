/*
 * Translates one JSP page, read from a Reader, into servlet source collected in a
 * ServletSourceBuilder. parse first replays code chunks and imports carried by the IncludeTracker,
 * then hands the scanner to translateBody. translateBody is a character-level state machine that
 * copies template text and hands each scriptlet, expression, declaration, directive, jsp: action
 * and custom tag to a translate method. Those methods recurse back into translateBody for element
 * bodies, jsp:root and static includes. Per-page state is shared across these calls: the current
 * SourcePosition used in every error message, the taglib prefix table, bean classes found by
 * useBean, declared tag scripting variables and the delimiter flag switched inside jsp:root. The
 * conversion table supplies the code fragments that turn string attribute values into typed setter
 * arguments.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.ServerContext;
import com.ElmeRen.HttpSrv.ServerLogger;
import com.ElmeRen.HttpSrv.clsLdr.DelegatingClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.JarLocator;
import com.ElmeRen.HttpSrv.clsLdr.WebAppConfig;
import com.ElmeRen.util.AttributeParser;
import com.ElmeRen.util.MarkupScanner;
import com.ElmeRen.util.SourceLocation;
import com.ElmeRen.util.ValueStore;

import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * One instance translates one page. Its counters and tables only grow during that run, so
 * generated variable names stay unique within the page.
 */
final class JspTranslator
{
	/**
	 * When true, attribute expressions are recognised in the %=...% form instead of <%=...%>, both
	 * here and in AttributeParser. It is set for the body of jsp:root and restored afterwards.
	 */
	private boolean useOldDelimiters = false;
	/**
	 * Holds the previous delimiter flag of each enclosing jsp:root, so that leaving a nested root
	 * restores the flag that was in force before it.
	 */
	private final Vector xmlFlagStack = new Vector();
	/**
	 * Copies of this position are taken before script text is read, so that line markers count
	 * from the script's first line rather than from where reading stopped.
	 */
	SourcePosition locator;	// line number-in-file-being-compiled
  /**
   * Appended after the attribute name in the errors raised for a repeated buffer, info or
   * errorPage page attribute.
   */
  private static String alreadySetMessage = " attribute already set";

  /**
   * Directory of the page with its trailing slash, or an empty string. It is prefixed to relative
   * page paths of jsp:include and jsp:forward, both at translation time and in generated code.
   */
  private String pageDir = "";
  /**
   * Taken from the server context's compiled cache. It loads tag handler classes, bean classes,
   * serialized beans and TLD resources at translation time.
   */
  private DelegatingClassLoader classLoader;
  /**
   * Swapped for a locator resolved against an included file while that file is translated, and put
   * back in a finally block afterwards.
   */
  private ResourceLocator pageResources;
  /**
   * Consulted first by loadTaglib to map a taglib uri to a resource location.
   */
  private final WebAppConfig taglibUriMapper;
  /**
   * Supplies the class loader and serves as the last source of tag libraries when no TLD stream
   * can be opened.
   */
  private final ServerContext engineContext;

	// map: varname -> VariableInfo
  private final Hashtable variableInfos = new Hashtable();

  /**
   * Appended to generated tag handler variable names, so that repeated or nested uses of the same
   * tag get distinct Java names.
   */
  private int tagObjCounter = 0;
  /**
   * Appended to the names of the generated doStartTag result variables, for the same reason as
   * tagObjCounter.
   */
  private int evalCounter = 0;

  // type, conversion prefix, conversion suffix, cast prefix
  private static final ClassInfo[] conversionRules =
     {
       new ClassInfo(JspTranslator.stringClass ==null?(JspTranslator.stringClass=loadClassNamed("java.lang.String")):JspTranslator.stringClass, "", "",""),
       new ClassInfo(boolean.class, "Boolean.valueOf(", ").booleanValue()",""),
       new ClassInfo(JspTranslator.booleanClass == null?(JspTranslator.booleanClass=loadClassNamed("java.lang.Boolean")):JspTranslator.booleanClass, "Boolean.valueOf(", ")",""),
       new ClassInfo(char.class, "", ".charAt(0)","(char)"),
       new ClassInfo(JspTranslator.characterClass == null?(JspTranslator.characterClass=loadClassNamed("java.lang.Character")):JspTranslator.characterClass, "new Character(", ".charAt(0))",""),
       new ClassInfo(byte.class, "Byte.parseByte(", ")","(byte)"),
       new ClassInfo(JspTranslator.byteClass ==null? (JspTranslator.byteClass=loadClassNamed("java.lang.Byte")):JspTranslator.byteClass, "Byte.valueOf(", ")",""),
       new ClassInfo(short.class, "Short.parseShort(", ")","(short)"),
       new ClassInfo(JspTranslator.shortClass ==null?(JspTranslator.shortClass=loadClassNamed("java.lang.Short")):JspTranslator.shortClass, "Short.valueOf(", ")",""),
       new ClassInfo(int.class, "Integer.parseInt(", ")","(int)"),
       new ClassInfo(JspTranslator.integerClass ==null?(JspTranslator.integerClass=loadClassNamed("java.lang.Integer")):JspTranslator.integerClass, "Integer.valueOf(", ")",""),
       new ClassInfo(long.class, "Long.parseLong(", ")","(long)"),
       new ClassInfo(JspTranslator.longClass ==null?(JspTranslator.longClass=loadClassNamed("java.lang.Long")):JspTranslator.longClass, "Long.valueOf(", ")",""),
       new ClassInfo(float.class, "Float.parseFloat(", ")","(float)"),
       new ClassInfo(JspTranslator.floatClass ==null? (JspTranslator.floatClass=loadClassNamed("java.lang.Float")):JspTranslator.floatClass, "Float.valueOf(", ")",""),
       new ClassInfo(double.class, "Double.parseDouble(", ")","(double)"),
       new ClassInfo(JspTranslator.doubleClass ==null?(JspTranslator.doubleClass=loadClassNamed("java.lang.Double")): JspTranslator.doubleClass, "Double.valueOf(", ")",""),
       new ClassInfo(JspTranslator.stringArrayClass ==null?(JspTranslator.stringArrayClass=loadClassNamed("[Ljava.lang.String;")): JspTranslator.stringArrayClass, null, null,""),
       new ClassInfo(JspTranslator.booleanArrayClass == null?(JspTranslator.booleanArrayClass=loadClassNamed("[Z")): JspTranslator.booleanArrayClass, null, null,""),
       new ClassInfo(JspTranslator.booleanObjectArrayClass == null?(JspTranslator.booleanObjectArrayClass=loadClassNamed("[Ljava.lang.Boolean;")): JspTranslator.booleanObjectArrayClass, null, null,""),
       new ClassInfo(JspTranslator.charArrayClass == null?(JspTranslator.charArrayClass=loadClassNamed("[C")): JspTranslator.charArrayClass, null, null,""),
       new ClassInfo(JspTranslator.characterObjectArrayClass == null?(JspTranslator.characterObjectArrayClass=loadClassNamed("[Ljava.lang.Character;")): JspTranslator.characterObjectArrayClass, null, null,""),
       new ClassInfo(JspTranslator.byteArrayClass == null?(JspTranslator.byteArrayClass=loadClassNamed("[B")): JspTranslator.byteArrayClass, null, null,""),
       new ClassInfo(JspTranslator.byteObjectArrayClass == null?(JspTranslator.byteObjectArrayClass=loadClassNamed("[Ljava.lang.Byte;")): JspTranslator.byteObjectArrayClass, null, null,""),
       new ClassInfo(JspTranslator.shortArrayClass == null?(JspTranslator.shortArrayClass=loadClassNamed("[S")): JspTranslator.shortArrayClass, null, null,""),
       new ClassInfo(JspTranslator.shortObjectArrayClass == null?(JspTranslator.shortObjectArrayClass=loadClassNamed("[Ljava.lang.Short;")): JspTranslator.shortObjectArrayClass, null, null,""),
       new ClassInfo(JspTranslator.intArrayClass == null?(JspTranslator.intArrayClass=loadClassNamed("[I")): JspTranslator.intArrayClass, null, null,""),
       new ClassInfo(JspTranslator.integerArrayClass == null?(JspTranslator.integerArrayClass=loadClassNamed("[Ljava.lang.Integer;")): JspTranslator.integerArrayClass, null, null,""),
       new ClassInfo(JspTranslator.longArrayClass == null?(JspTranslator.longArrayClass=loadClassNamed("[J")): JspTranslator.longArrayClass, null, null,""),
       new ClassInfo(JspTranslator.longObjectArrayClass == null?(JspTranslator.longObjectArrayClass=loadClassNamed("[Ljava.lang.Long;")): JspTranslator.longObjectArrayClass, null, null,""),
       new ClassInfo(JspTranslator.floatArrayClass == null?(JspTranslator.floatArrayClass=loadClassNamed("[F")): JspTranslator.floatArrayClass, null, null,""),
       new ClassInfo(JspTranslator.floatObjectArrayClass == null?(JspTranslator.floatObjectArrayClass=loadClassNamed("[Ljava.lang.Float;")): JspTranslator.floatObjectArrayClass, null, null,""),
       new ClassInfo(JspTranslator.doubleArrayClass == null?(JspTranslator.doubleArrayClass=loadClassNamed("[D")): JspTranslator.doubleArrayClass, null, null,""),
       new ClassInfo(JspTranslator.doubleObjectArrayClass == null?(JspTranslator.doubleObjectArrayClass=loadClassNamed("[Ljava.lang.Double;")): JspTranslator.doubleObjectArrayClass, null, null,"")
    };

  /**
   * Maps the four scope words accepted by useBean to Java source text; scopeConstant rejects any
   * other word.
   */
  private static final Hashtable scopeNames=new Hashtable(4);
  static {
  		// The values are source text naming the PageContext constants, not the constant values,
  		// because they are pasted into the generated getAttribute and setAttribute calls.
  		scopeNames.put("request","javax.servlet.jsp.PageContext.REQUEST_SCOPE");
		scopeNames.put("page","javax.servlet.jsp.PageContext.PAGE_SCOPE");
		scopeNames.put("session","javax.servlet.jsp.PageContext.SESSION_SCOPE");
		scopeNames.put("application","javax.servlet.jsp.PageContext.APPLICATION_SCOPE");
  }

  /**
   * Maps a useBean id to the Class resolved at translation time. setProperty and getProperty
   * introspect beans through it when no tag scripting variable of that name exists.
   */
  private final Hashtable beanTypes=new Hashtable(16);

	/**
	 * Built from the include compiler and include stack. It carries child chunks (code lines
	 * replayed at the start of parse), parent chunks (imports), the include stack and the
	 * recursion check for static includes.
	 */
	private final  IncludeTracker compileState;


  /**
   * Makes a second contentType page attribute in the same translation an error.
   */
  private boolean contentTypeSet = false;
  /**
   * Makes a second extends page attribute in the same translation an error.
   */
  private boolean extendsSet = false;

  // map: prefix -> TagLibraryInfo
  private final Hashtable taglibs = new Hashtable();

  /**
   * These class caches have no initializers, so values stored into them while conversionRules is
   * built earlier in static initialization are kept. The remaining caches are filled on first use
   * by the pattern "x == null ? (x = loadClassNamed(...)) : x".
   */
  static Class stringClass;
  /**
   * Used as the stop class for bean introspection and as the Object setter probe in
   * emitTagAttributes.
   */
  static Class objectClass;
  /**
   * Tested with isAssignableFrom to choose the buffered-body code shape in translateTag.
   */
  static Class bodyTagClass;
  /**
   * Tested after BodyTag, so a BodyTag handler, which is also an IterationTag, never takes the
   * iteration-only branch.
   */
  static Class iterationTagClass;
  static Class booleanClass;
  static Class characterClass;
  static Class byteClass;
  static Class shortClass;
  static Class integerClass;
  static Class longClass;
  static Class floatClass;
  static Class doubleClass;
  /**
   * The array class entries in conversionRules have null conversion prefix and suffix.
   * castPrefixFor passes over them, so a setter taking one of these array types gets no cast.
   */
  static Class stringArrayClass;
  static Class booleanArrayClass;
  static Class booleanObjectArrayClass;
  static Class charArrayClass;
  static Class characterObjectArrayClass;
  static Class byteArrayClass;
  static Class byteObjectArrayClass;
  static Class shortArrayClass;
  static Class shortObjectArrayClass;
  static Class intArrayClass;
  static Class integerArrayClass;
  static Class longArrayClass;
  static Class longObjectArrayClass;
  static Class floatArrayClass;
  static Class floatObjectArrayClass;
  static Class doubleArrayClass;
  static Class doubleObjectArrayClass;

  
  /**
    * unescape CDATA section to normal string
    * @param text escaped text
    * @return unescaped string buffer.
    */  
  private final StringBuffer unwrapCdata(String text) throws ParseException
  {
  	// Text outside CDATA sections is copied unchanged; each section contributes only its content.
  	// For example, "a<![CDATA[<b>]]>c" gives "a<b>c".
  	String CDATA_START = "<![CDATA[";
  	String CDATA_END = "]]>";
  	StringBuffer rtn = new StringBuffer(text.length());
  	int start =0;
  	while(true)
  	{
 		// Each search starts after the previous section, so sections are handled left to right. A
 		// start marker inside a section is kept as content.
 		int cs = text.indexOf(CDATA_START, start);
 		if(cs < 0) // end.
  		{
  			rtn.append(text.substring(start));
			return rtn;
		}
	    // Text before the section is copied first, so the output order follows the input.
	    rtn.append(text.substring(start, cs));
	    // The end search starts past the start marker, so the marker's own characters are never
	    // taken as its end. A section with no end raises ParseException naming the current
	    // position.
	    int cend = text.indexOf(CDATA_END, cs + CDATA_START.length());
		if( cend <0)
		{
			throw new ParseException("<![CDATA[ without ]]> "+describeLocation(),0);
		}
		
		rtn.append(text.substring(cs+CDATA_START.length(),cend));
		// Resumes after "]]>". A "]]>" that is outside any section is copied as plain text.
		start = cend + CDATA_END.length();
	}
  }
  
  /**
   * Returns the directory part of a path including the trailing slash, so that directory plus
   * relative name forms a path beside the page. For example, "a/b/page.jsp" gives "a/b/", and
   * "page.jsp" gives "".
   */
  private static final String directoryOf(String filePath)
  {
    int end=filePath.lastIndexOf("/");
    if(end==-1){
      return "";
    }
    return filePath.substring(0,end+1);
  }
  
  /**
    * construct 
    * @param pageFile page filename
    * @param resources locator of the page resources
    * @param engineContext server context
    * @param taglibMapper taglib uri mapper
    */
  public JspTranslator(
  	String pageFile,
  	ResourceLocator resources,
  	ServerContext engineContext,
 	WebAppConfig taglibMapper,  	
  	Vector childChunks,
  	Vector parentChunks,
  	Vector includeStack,
 	IncludeCompiler jspc	
 	)
  {
    // Only references are stored here; no page text is read until parse is called.
    pageResources=resources;
	this.engineContext=engineContext;
    // Every class and resource lookup during this translation goes through this loader.
    classLoader=engineContext.getCompiledCache();
	this.taglibUriMapper   = taglibMapper;
	this.pageDir = directoryOf(pageFile);
	
    // The position is tied to this translator and the page path, and is the one that
    // describeLocation reports.
    locator=new SourcePosition(this , pageFile );    
    
    // The tracker must exist before the chunk vectors are attached to it. A null vector is simply
    // not attached.
    compileState=new IncludeTracker(jspc,includeStack);

    if( childChunks != null )
    {
     	IncludeTracker.setChildChunksOf( compileState,childChunks);
    }
	
	if( parentChunks != null )
	{
		IncludeTracker.setParentChunksOf( compileState, parentChunks);
	}
  }
  
  /**
    * parse input reader. 
    * @param pageReader input resource reader
    * @return source builder.
    */
  public ServletSourceBuilder parse(Reader pageReader) throws IOException,ParseException
  {
  	ServletSourceBuilder source= new ServletSourceBuilder();

    // Code lines recorded by useBean in translations sharing this tracker are emitted ahead of
    // this page's code, so the bean locals they declare exist here too.
    for( int i = 0 ; i < compileState.getChildChunks().size(); i ++ )
    {
      ServletSourceBuilder.appendCode(source, (String)compileState.getChildChunks().elementAt(i));
    }
	
	// Imports recorded by page directives in translations sharing this tracker are added as
	// imports of this page.
	for(int i = 0;i < compileState.getParentChunks().size() ; i++ )
	{
      source.addImport( (String)compileState.getParentChunks().elementAt(i) );	
	}
  
    // The capacity matches the flush threshold in copyTextUntilTag, so the buffer reaches its
    // limit without growing.
    StringBuffer text = new StringBuffer(32784);
    // The parent name is the text "null", so top-level tags emit setParent(null). A null end tag
    // and nesting level 0 make end of input the normal end, and every "</" at this level is copied
    // as text.
    translateBody("null",new MarkupScanner(pageReader,locator),source, text , null , 0 );
    
  	return source;
  }
  
  /**
   * Package-level entry point to the single-character escaping used for Java string literals.
   */
  static void appendEscaped(StringBuffer sb, char chr) {
    appendEscapedChar(sb, chr);
  }

  /**
   * Only the double quote, backslash, CR and LF are escaped. Every other character, including tab,
   * is copied as is.
   */
  private static final void appendEscapedChar(StringBuffer sb, char chr){
    switch(chr){
      case '\"' : sb.append("\\\"");break;
      case '\\' : sb.append("\\\\");break;
      case '\r' : sb.append("\\r");break;
      case '\n' : sb.append("\\n");break;
      default : sb.append(chr);break;
    }
  }

  // copies template text until '<', returns '<' or -1 at end of input
  private int copyTextUntilTag(MarkupScanner scanner, StringBuffer bufferArray,
	ServletSourceBuilder out,int nextCh) throws IOException
  { 
  	// The first character was already read by the caller and is treated as template text unless it
  	// is '<'.
  	int ch=nextCh;
    // The '<' that stops the loop is not appended; the caller decides which construct it starts.
    while(ch != '<' )
    {
      bufferArray.append((char)ch);
      
      // flush the text when the buffer is full or at a line end
      if( bufferArray.length()>= 32784 || ch =='\n') 
      {
       // Flushing at each newline gives one appendText call per template line. Text after the last
       // newline stays in the buffer for the caller to flush.
       ServletSourceBuilder.appendText(out, bufferArray.toString() );
       bufferArray.setLength(0);
      }
      
      ch=scanner.nextChar();
      // End of input is returned as -1 so that the caller's loop stops.
      if(ch==-1)
      {
		 break;
      }
    }// end of while
    return ch;
  }

  /** emits the attribute setters of a custom tag and returns its scripting variables.
   * request time attribute values are written as <%= %> expressions.
   */
  private VariableInfo[] emitTagAttributes(Class tagHandlerClass,
                                            String varName, TagInfo tagInfo,ServletSourceBuilder out,
                                            Hashtable elementAttributes) throws ParseException
  {
    // Setter code is emitted for element attributes in the order this enumeration yields them.
    Enumeration elementNames=elementAttributes.keys();
    // get tag attribute info from TLD file
    TagAttributeInfo [] tagAttributeInfos=tagInfo.getAttributes();
    
    // When the TLD declares no attributes, no setters are emitted, whatever attributes the element
    // carries.
    if(tagAttributeInfos==null || tagAttributeInfos.length==0)
    {
      // An empty array lets both loops below run without null checks.
      tagAttributeInfos = new TagAttributeInfo[0];
    }
    
    // Keeps the real text of request-time-capable attributes while the TagData given to
    // TagExtraInfo holds the REQUEST_TIME_VALUE marker for them.
    Hashtable requestTimeAttributes = new Hashtable();
	// set data in used elements
    OrderedTable nameValuePairs=new OrderedTable();
	// for all element attribute info in TLD file
	
    for(int i = 0; i <tagAttributeInfos.length; i++)
    {
	    TagAttributeInfo tagAttrInfo=tagAttributeInfos[i];
		// An absent required attribute is an error. An absent optional attribute adds nothing to
		// the TagData.
		if(elementAttributes.get(tagAttrInfo.getName())==null)
		{
		  if( tagAttrInfo.isRequired())
		  {
			throw new ParseException("Attribute "+tagAttributeInfos[i].getName()+" is required but not found"+
			  describeLocation(),0);
		  }else
		  {// not required attribute
		  	continue;
		  }
		} else
	    {
			// put constant attribute to name-value pairs
			String attrName = tagAttrInfo.getName();
			nameValuePairs.put(attrName, elementAttributes.get(attrName) );
			
			// prepare for request-time attributes.
			if( tagAttrInfo.canBeRequestTime() )
			{
				requestTimeAttributes.put(attrName,elementAttributes.get(attrName));
				// Replaces the value just stored with the request-time marker, whether or not the
				// text actually contains an expression.
				nameValuePairs.put(attrName,TagData.REQUEST_TIME_VALUE); // request time value
			}
		}
	}// end of for
  	// Only attributes both declared in the TLD and present on the element are included; undeclared
  	// element attributes stay out of the TagData.
  	TagData tagData=new TagData(nameValuePairs);
   	TagExtraInfo tei=tagInfo.getTagExtraInfo();
    if(tei!=null){
      // Validation runs before any setter is emitted, so a rejected tag produces no setter code.
      if(!tei.isValid(tagData)){
        throw new ParseException("Attribute validation failed for tag "+varName+
          " class "+tagInfo.getTagClassName()+describeLocation(),0 );
      }
    }
    
    while(elementNames.hasMoreElements())
    {
       // generate <attr>=<whatever>
       String name = (String)elementNames.nextElement();

       // find attribute in TagAttributeInfo 
       TagAttributeInfo tagAttrInfo=null;
       for(int i = 0; i < tagAttributeInfos.length; i++)
       {
         // Exact, case-sensitive match against the TLD attribute names.
         if(tagAttributeInfos[i].getName().equals(name)){
           tagAttrInfo=tagAttributeInfos[i];
           break;
         }
       }
       
       String val =(String) elementAttributes.get(name);
       // The setter name upper-cases the first letter. For example, "maxRows" gives "setMaxRows".
       String attrNameCapped = ""+Character.toUpperCase(name.charAt(0));
       if(name.length()>1){
         attrNameCapped += name.substring(1);
       }
       String setterMethodName = "set" + attrNameCapped;
	   
	   // Outside jsp:root an expression looks like <%=x%>; inside it, %=x%.
	   String attrExprStart="<%=";
	   String attrExprEnd="%>";
	   if(useOldDelimiters){
		 attrExprStart="%=";
		 attrExprEnd="%";
	   }
	   // The expression spans from the first start marker to the last end marker. For "a<%=x%>b",
	   // expressionStart is 1 and expressionEnd is 5.
	   int expressionStart=val.indexOf(attrExprStart);
	   int expressionEnd=-1;
	   if(expressionStart>=0){
     	 expressionEnd=val.lastIndexOf(attrExprEnd);
	   }
       
	   // An attribute missing from the TLD is logged and skipped, so no setter is emitted for it
	   // and translation continues.
	   if(tagAttrInfo==null)
       {
	       // don't throw exception when the attribute can't be found, just log a warning
	       ServerLogger.logError("Warning: "
    	   		+varName+
       	   		" class "+tagInfo.getTagClassName()+
       	   		" attribute "+name+
       	   		" is not in attribute list "+
         		describeLocation(),null);	
       	   	continue;
       }else if(tagAttrInfo.canBeRequestTime() && expressionStart>=0 && expressionEnd >expressionStart)
       { // request time value
      	 
	     // Whole-value case: the value starts with the marker and ends exactly with it. For
	     // "<%=x%>" (length 6), start is 0 and end is 4, which equals 6 minus 2.
	     if(expressionStart==0 && expressionEnd==val.length()-attrExprEnd.length())
	     {
	       // the whole value is one expression
           String jspExpression=unescapeQuotes(val.substring(expressionStart+attrExprStart.length(),expressionEnd));
           // With a setSize(int) setter only, the value "<%=n%>" gives "obj.setSize((int)(n));".
           // When a String setter exists, no cast is added.
           String castPrefix=castPrefixFor(tagHandlerClass, setterMethodName);
           if(castPrefix==""){
             ServletSourceBuilder.appendCode(out, "  " + varName + "." +setterMethodName + "(" 
               + jspExpression + ");");
           }else{
             ServletSourceBuilder.appendCode(out, "  " + varName + "." +setterMethodName + "(" 
               +castPrefix+"(" + jspExpression + "));");
           }
	     }else
	     {
	       // text<%=expression%>text
	       String v0=val.substring(0,expressionStart);
	       String v2=val.substring(expressionEnd+attrExprEnd.length());
	       String v1=val.substring(expressionStart+attrExprStart.length(),expressionEnd);
  	       ServletSourceBuilder.appendCode(out, "  " + varName + "." +setterMethodName + "(\"" +
	              v0+ "\"+" + v1 + "+\"" + v2+"\");");
         }         
       }else{
       		//not request time value, string constant.
      		String escapedVal =escapeString(val);
			
			// check for a setter taking a String or an Object
			boolean isstring=false;
			// Probes for a setter taking String. getMethod throws when none exists, and the catch
			// simply leaves isstring false.
			try
			{
				Class isStringMethodArg[] = new Class[1];
				isStringMethodArg[0] = stringClass==null?(stringClass=loadClassNamed("java.lang.String")):stringClass;
				Method setMt=tagHandlerClass.getMethod(setterMethodName,isStringMethodArg);
				if(setMt!=null)
				{
					isstring = true;
				}
			}catch(Exception ex)
			{
			}

			// Probes for a setter taking Object. A match here also makes the constant be passed as
			// a quoted string.
			try
			{
				Class isObject[]=new Class[1];
				isObject[0] = objectClass==null?(objectClass=loadClassNamed("java.lang.Object")):objectClass;
				Method setMt=tagHandlerClass.getMethod(setterMethodName,isObject);
				if(setMt!=null)
				{
					isstring = true;
				}
			}catch(Exception ex)
			{
			}

			// With a String or Object setter the value is quoted. Otherwise the text is pasted
			// bare, so "3" for setCount(int) gives setCount(3).
			if(isstring)
				ServletSourceBuilder.appendCode(out, "  " + varName + "." +setterMethodName + "(\"" +
					escapedVal + "\");"); // quoted escapedVal because it is string property.
			else
	        ServletSourceBuilder.appendCode(out, "  " + varName + "." +setterMethodName + "(" +
	          escapedVal + ");");
	    }// end of if
    }// end of while

	// Without TagExtraInfo, the tag defines no scripting variables and null is returned.
	TagExtraInfo tagExtraInfo = tagInfo.getTagExtraInfo();

	if(tagExtraInfo==null){
    	return null;
    }
    
    VariableInfo[] info=null;
    // getVariableInfo first sees request-time markers. If it throws ClassCastException, the
    // original attribute texts are put back into nameValuePairs and it is asked again; a second
    // failure propagates.
    try{
      info =tagExtraInfo.getVariableInfo(tagData);
    }catch(ClassCastException cce){
      // move request time attributes back.
      Enumeration e2 = requestTimeAttributes.keys();
      while(e2.hasMoreElements()){
        String key=(String)e2.nextElement();
        nameValuePairs.put(key,requestTimeAttributes.get(key));
      }
      info=tagExtraInfo.getVariableInfo(tagData);	
    }
    return info;
  }

  /**
   * Scans conversionRules in table order for a one-argument method named methodName and returns
   * the cast prefix of the first matching entry whose conversion prefix is not null, or "". The
   * String entry is first, so a String setter always wins with "". For example, only setSize(long)
   * gives "(long)", and setSize(Integer) gives "".
   */
  private final String castPrefixFor(Class clazz, String methodName){
    // find cast prefix which match the tag attribute class type
        Class[] parameterTypes=new Class[1];
        for(int k = 0; k < conversionRules.length; k++)
        {
          try
          {
        	    parameterTypes[0]=conversionRules[k].type;
                Method mt = clazz.getMethod(methodName,parameterTypes);
                  
                if( mt != null )
                {
				     if( conversionRules[k].conversionPrefix != null )
				     {
                        return conversionRules[k].castPrefix;
              	   }
                }
           }catch(Exception nsmEx){ }
        }
        return "";
  }
  
  /**
   * For each variable marked to be declared whose scope equals scope, emits a local initialised
   * from pageContext.findAttribute and records it in variableInfos. For example, row of class Row
   * gives: Row row=(Row)pageContext.findAttribute("row"); A null array emits nothing.
   */
  private void declareVariables(int scope,VariableInfo[] variables, ServletSourceBuilder out)
  {
    if(variables==null)
    {
      return;
    }
    for(int i = 0; i < variables.length; i++)
    {
      VariableInfo variableInfo=variables[i];
      if(variableInfo.getDeclare() && variableInfo.getScope()==scope){
        variableInfos.put(variableInfo.getVarName(),variableInfo);
        
        String line=variableInfo.getClassName()+" "+variableInfo.getVarName()+"=("+variableInfo.getClassName()+
          ")pageContext.findAttribute(\""+
          variableInfo.getVarName()+"\");";
        ServletSourceBuilder.appendCode(out, "    "+line);
      }
    }
  }

  /**
   * Finds a scripting variable recorded by declareVariables. A null name or an unknown name gives
   * null.
   */
  private final VariableInfo findVariable(String name)
  {
  	if(name == null )
	  return null;
    return (VariableInfo)variableInfos.get(name);
  }

    /**
     * Forgets declared variables with scope 0, VariableInfo.NESTED, once the tag body is done.
     * AT_BEGIN and AT_END entries stay visible to later setProperty and getProperty calls.
     */
    private void removeVariables(VariableInfo[] variables)
    {
        if(variables==null) return;
        for(int i = 0; i < variables.length; i++)
        {
            VariableInfo variableInfo=variables[i];
            if(variableInfo.getDeclare() && variableInfo.getScope()==0)
            {
                variableInfos.remove(variableInfo.getVarName());
            }
        }
    }

    /**
     * Assigns each declared variable of the given scope from pageContext again, without
     * redeclaring it. The locals then follow values the handler stores during doStartTag, the body
     * loop and doEndTag.
     */
    private void restoreVariables(int scope,VariableInfo[] variables, ServletSourceBuilder out){
    if(variables==null){
      return;
    }
    for(int i = 0; i < variables.length; i++){
      VariableInfo variableInfo=variables[i];
      if(variableInfo.getDeclare() && variableInfo.getScope()==scope){
        String line=variableInfo.getVarName()+"=("+variableInfo.getClassName()+
          ")pageContext.findAttribute(\""+
          variableInfo.getVarName()+"\");";
        ServletSourceBuilder.appendCode(out, "    "+line);
      }
    }
  }

    /**
     * Emits the code for one custom tag and returns '/' for an empty element or '>' after the body
     * and its end tag have been consumed. peekNext is the character after the tag name. The
     * generated shape is: create handler, setPageContext, setParent, setters, then try {
     * doStartTag; a body form chosen by BodyTag, IterationTag or plain Tag; doEndTag } finally {
     * release }. AT_END variables are declared after the finally.
     */
    int translateTag(String tagPrefix,String tagName,TagInfo tagInfo ,String parentObjName,MarkupScanner scanner, ServletSourceBuilder out, int peekNext,int nestingLevel) throws IOException,ParseException
  {
    // For prefix c and tag out as the first tag of the page, the handler variable is named
    // _jsp_Bajie_coutObj0.
    String objName="_jsp_Bajie_"+tagPrefix+tagName+"Obj"+(tagObjCounter++);
    ServletSourceBuilder.appendCode(out, "  " + tagInfo.getTagClassName()+
    			" "+objName+
				"=new "+ tagInfo.getTagClassName()+"();");
    ServletSourceBuilder.appendCode(out, "  "+
        objName+".setPageContext(pageContext);");
	
    // parentObjName is the Java name of the enclosing tag's handler, or the text "null" at top
    // level.
    ServletSourceBuilder.appendCode(out, "  "+objName+".setParent("+parentObjName+");");

	OrderedTable attrList=new OrderedTable();
    // End of input directly after the tag name.
    if(peekNext==-1)
    {
       throw new ParseException("unexpected end of file while parsing tag prefix "+
         tagPrefix+" tag name "+tagName+describeLocation(),0);
    } else  if(peekNext=='/' || peekNext=='>'){ // no element attributes
    	
       // "/" must be followed by '>'. peekNext is then kept as '/' to mark an empty element.
       if(peekNext=='/'){ // end of element
     	   int ht = scanner.nextChar();
     	   if(ht!='>'){
	          throw new ParseException( "expecting '>' but found "+(char)ht + " while parsing tag prefix "+ 
	             tagPrefix+" tag name "+tagName+describeLocation(),0);
     	   }
    	   peekNext='/';
       }
    } else{
    	// readTagAttributes returns the character that ended the attribute list.
    	peekNext=readTagAttributes(scanner,attrList);
    }
    // Only '/' (empty element) or '>' (a body follows) may end the start tag.
    if(peekNext!='/' && peekNext!='>'){
		throw new ParseException( "expecting '/>' after parsing tag prefix "+ 
         tagPrefix+" name "+tagName+describeLocation(),0);      
    }
    
	Class tagHandlerClass;
    try
    {
 	  String classname=tagInfo.getTagClassName();
      // The handler class is loaded at translation time so its setters can be inspected by
      // reflection.
      tagHandlerClass = classLoader.loadClass(classname);
    }catch(Exception ex) {
    	throw new ParseException("Can't load class "+tagInfo.getTagClassName()+ex+describeLocation(),0);
    }	
    
    if(tagHandlerClass==null){
    	throw new ParseException("Can't load class "+tagInfo.getTagClassName()+" from "+classLoader+" "+describeLocation(),0);
    }

    // Setters are emitted before doStartTag, and the scripting variables come back from
    // TagExtraInfo.
    VariableInfo[] variables=emitTagAttributes(tagHandlerClass,objName,tagInfo,out,attrList);

	String doStartTagResult = "_jsp_Bajie_"+tagPrefix+tagName+"Eval"+evalCounter++;
	
	// AT_BEGIN variables are declared before the try, so they remain in scope for code after the
	// tag.
	declareVariables(VariableInfo.AT_BEGIN,variables,out);
	ServletSourceBuilder.appendCode(out, "  try{");
	// The result is final so the body and finally code can read it.
	ServletSourceBuilder.appendCode(out, "    final int "+doStartTagResult+"="+objName+".doStartTag();");
	ServletSourceBuilder.appendCode(out, "    {");

	// NESTED variables are declared inside the block opened just above, so they go out of scope
	// when that block closes after doEndTag.
	declareVariables(VariableInfo.NESTED,variables,out);

    // AT_BEGIN locals were initialised before doStartTag ran, so they are read again now.
    restoreVariables(VariableInfo.AT_BEGIN,variables,out);

	String tagKey =tagPrefix+":"+tagName;

	// BodyTag handlers get the buffered form, with doInitBody and a doAfterBody loop.
	if ((bodyTagClass==null?(bodyTagClass=loadClassNamed("javax.servlet.jsp.tagext.BodyTag")):bodyTagClass).isAssignableFrom(tagHandlerClass))
    {
	    // For EVAL_BODY_BUFFERED the page writer out is replaced by pushBody and handed to the
	    // handler as BodyContent. popBody in the finally restores it even when the body throws.
	    ServletSourceBuilder.appendCode(out, "    if ("+doStartTagResult+
			" != Tag.SKIP_BODY) {");
	    ServletSourceBuilder.appendCode(out, "      try{");
	      ServletSourceBuilder.appendCode(out, "        if ("+doStartTagResult+" == BodyTag.EVAL_BODY_BUFFERED) {");
	      ServletSourceBuilder.appendCode(out, "          out = pageContext.pushBody();");
	      ServletSourceBuilder.appendCode(out, "          "+objName+".setBodyContent((BodyContent) out);"); 
		  ServletSourceBuilder.appendCode(out, "          "+objName+".doInitBody();");
	    ServletSourceBuilder.appendCode(out, "        }");
	    // The do/while runs the body once, then again for as long as doAfterBody returns
	    // EVAL_BODY_TAG.
	    ServletSourceBuilder.appendCode(out, "        do {");
	    			// Variables are read again at the top of each pass, because doInitBody and
	    			// doAfterBody can change them.
	    			restoreVariables(VariableInfo.AT_BEGIN,variables,out);
	    			restoreVariables(VariableInfo.NESTED,variables,out);

	    	// Body code is translated only for a non-empty element. An empty BodyTag still gets
	    	// the loop, so doAfterBody is still called.
	    	if (peekNext=='>') {
	      	  translateBody(objName,scanner,out,new StringBuffer( 2048 ),
	                               tagKey,nestingLevel+1);
			}
	    ServletSourceBuilder.appendCode(out, "        }while("+objName+".doAfterBody() == BodyTag.EVAL_BODY_TAG);");
	
	    // Variables are read again after the loop, so code after the body sees the last values.
	    restoreVariables(VariableInfo.AT_BEGIN,variables,out);
	    restoreVariables(VariableInfo.NESTED,variables,out);

	    ServletSourceBuilder.appendCode(out, "      }finally{");
	    ServletSourceBuilder.appendCode(out, "      if ("+doStartTagResult+" == BodyTag.EVAL_BODY_BUFFERED)\r\n"+
	    				"        out = pageContext.popBody();");
	    ServletSourceBuilder.appendCode(out, "      }");
	    
	    ServletSourceBuilder.appendCode(out, "    }");
    } else if ((iterationTagClass==null?(iterationTagClass=loadClassNamed("javax.servlet.jsp.tagext.IterationTag")):iterationTagClass).isAssignableFrom(tagHandlerClass))
    {
      // For an iteration tag, unless doStartTag returns SKIP_BODY, doAfterBody is called at least
      // once, even for an empty element with no body code.
      ServletSourceBuilder.appendCode(out, "    if("+doStartTagResult+" != Tag.SKIP_BODY) do{");
      	// Inside the iteration loop, body output appears only when doStartTag returned
      	// EVAL_BODY_INCLUDE.
      	if (peekNext=='>') {
      	  ServletSourceBuilder.appendCode(out, "    if("+doStartTagResult+"== Tag.EVAL_BODY_INCLUDE)\r\n"+
      	  		"    {");
          this.translateBody(objName,scanner,out,new StringBuffer( 2048 )
                            ,tagKey,nestingLevel+1);
          ServletSourceBuilder.appendCode(out, "    }");                  
		} 
	    // The loop repeats while doAfterBody returns EVAL_BODY_AGAIN.
	    ServletSourceBuilder.appendCode(out, "    }while("+objName+".doAfterBody() == IterationTag.EVAL_BODY_AGAIN);");

	    restoreVariables(VariableInfo.AT_BEGIN,variables,out);
	    restoreVariables(VariableInfo.NESTED,variables,out);
    } else
    {
      	// A plain Tag runs its body at most once, with no loop and no doAfterBody call.
      	if (peekNext=='>') {
      	  ServletSourceBuilder.appendCode(out, "    if("+doStartTagResult+"== Tag.EVAL_BODY_INCLUDE)\r\n"+
      	  		"    {");
          this.translateBody(objName,scanner,out,new StringBuffer( 2048 ),
                            tagKey,nestingLevel+1);
          ServletSourceBuilder.appendCode(out, "    }");          
		} 
    }// end of if

    // NESTED variables go out of scope here
    removeVariables(variables);
	
    // SKIP_PAGE returns from the generated method; the enclosing finally still calls release.
    ServletSourceBuilder.appendCode(out, "    if("+objName+".doEndTag() == Tag.SKIP_PAGE)\r\n"+
		  		  "      return;");

    // AT_BEGIN locals are read once more after doEndTag.
    restoreVariables(VariableInfo.AT_BEGIN,variables,out);

	// Closes the block that holds the NESTED declarations.
	ServletSourceBuilder.appendCode(out, "    }");
    ServletSourceBuilder.appendCode(out, "  }finally{");
    ServletSourceBuilder.appendCode(out, "  "+objName+".release();");
    ServletSourceBuilder.appendCode(out, "  }");
	
	// declare variables at end.
	declareVariables(VariableInfo.AT_END,variables,out);

    // After a body, peekNext still holds '>', which tells translateBody to go on copying text.
    return peekNext;
  } // end of translateTag

  /**
   * Handles '<' followed by a name start, where peekNext is that first character. A prefix
   * followed by ':' goes to a custom tag when the prefix is registered, or to a jsp: action.
   * Anything else is put back into bufferArray as template text, together with the character read
   * after the name, and that character is returned so translateBody continues from it. Returns -1
   * at end of input.
   */
  private int translateElement(String parentObjName,MarkupScanner scanner,ServletSourceBuilder out,
	StringBuffer bufferArray,int peekNext, int nestingLevel)throws IOException,ParseException{
	// get the tag prefix, ended by ':'
	StringBuffer tagName=new StringBuffer(64);
    // The first character was consumed by the caller, so it is put back into the name here.
    tagName.append((char)peekNext);
    // For "c:out", readIdentifier stops at ':' and leaves "c" as the prefix.
    peekNext=scanner.readIdentifier(tagName);
    String tagPrefix=tagName.toString();
    
    if(peekNext==':' && tagName.length()!=0){
      // clear tagName
      tagName.setLength(0);
      
      // Pending template text is flushed before any generated code, so the output keeps the page's
      // order.
      if(bufferArray.length()!=0){
        ServletSourceBuilder.appendText(out, bufferArray.toString());
      }
      
      bufferArray.setLength(0);

 	  // Any prefix other than jsp must be a registered taglib prefix.
 	  if(!tagPrefix.equals("jsp")){ 	    
          
  	    TagLibraryInfo tagLibraryInfo=(TagLibraryInfo)taglibs.get(tagPrefix);
      	if(tagLibraryInfo==null){
        	// An unknown prefix is template text. For "<x:y>" the buffer gets "<x:" and ':' is
        	// returned, so translateBody copies on from 'y'.
        	bufferArray.append("<"+tagPrefix);
        	if(peekNext!=-1) bufferArray.append((char)peekNext);
	        return peekNext;
        }    
        
      	// A location marker precedes the tag's generated code.
      	ServletSourceBuilder.appendLocation(out, this.describeLocation());
	    
        // get tag name and skip prefix
	    peekNext=scanner.readName(tagName);
        String tagNameString=tagName.toString();
        TagInfo tagInfo=tagLibraryInfo.getTag(tagNameString);
        
        // tag not found 
        if(tagInfo==null)
        {
			throw new ParseException( " prefix "+tagPrefix+ " tag name "+tagNameString+" not found"+
				 describeLocation(),0);
		  }//end of if
        
        return this.translateTag(tagPrefix,tagNameString,tagInfo,
				parentObjName,scanner,out,peekNext,nestingLevel);
      }//end of if taginfo
      
		// jsp action
	  	ServletSourceBuilder.appendLocation(out, this.describeLocation());      
	    // Reads the action name after "jsp:".
	    peekNext=scanner.readName(tagName);
		if(peekNext==-1){
		      	throw new ParseException("unexpected end of file parsing jsp tag "+
			    	  describeLocation(),0);
		}  
	
        String tagNameString=tagName.toString();
        tagName.setLength(0);
		// include and forward share translateForward; outAction becomes the PageContext method
		// name in the generated call.
		if(tagNameString.equals("include")){
			translateForward(scanner,out,tagNameString);
		}else if(tagNameString.equals("forward")){
			translateForward(scanner,out,tagNameString);
		}else if(tagNameString.equals("useBean")){
			// useBean receives the shared text buffer, because its body is translated into the
			// same output stream.
			translateUseBean(parentObjName,scanner,out, bufferArray, nestingLevel);
		}else if(tagNameString.equals("setProperty")){
			translateSetProperty(scanner,out);
		}else if(tagNameString.equals("getProperty")){
			translateGetProperty(scanner,out);
		}else if(tagNameString.equals("directive")){
  	          translateDirective(parentObjName,scanner, out,true, nestingLevel);
		}else if(tagNameString.equals("declaration")){
			// The position is copied before readUntil moves the locator, so line markers start at
			// the declaration's first line.
			SourcePosition declbeginpos = this.locator.copy();
			// The raw text up to the closing tag is read, its CDATA unwrapped and "%\>" turned
			// back into "%>" before it is emitted.
			String scriptText=scanner.readUntil("</jsp:declaration>");
        // unescape cdata
				scriptText=unwrapCdata(scriptText).toString();
				scriptText=this.unescapeEndMarker(scriptText);
  			scriptText = addLineMarkers(scriptText,declbeginpos);
			ServletSourceBuilder.appendDeclaration(out, scriptText);
		}else if(tagNameString.equals("scriptlet")){
			SourcePosition sletbeginpos = this.locator.copy();
			String scriptText=scanner.readUntil("</jsp:scriptlet>");
        // unescape cdata
      scriptText=unwrapCdata(scriptText).toString();	
			scriptText=this.unescapeEndMarker(scriptText);	
		  scriptText=addLineMarkers(scriptText,sletbeginpos);
			ServletSourceBuilder.appendCode(out, scriptText);
		}else if(tagNameString.equals("expression")){
			// An expression gets neither line markers nor a location copy; it goes straight to
			// appendExpression.
			String scriptText=scanner.readUntil("</jsp:expression>");
      // unescape cdata
      scriptText=unwrapCdata(scriptText).toString();			
			scriptText=this.unescapeEndMarker(scriptText);
      		ServletSourceBuilder.appendExpression(out, scriptText);
		}else if(tagNameString.equals("cdata")){
			// The content of jsp:cdata is emitted verbatim, without CDATA unwrapping.
			String cdata=scanner.readUntil("</jsp:cdata>");
			ServletSourceBuilder.appendText(out, cdata);
		}else if(tagNameString.equals("text")){
			// The content of jsp:text is emitted as template text after CDATA unwrapping.
			String text=scanner.readUntil("</jsp:text>");
		 	// unescape CDATA
		 	text=unwrapCdata(text).toString();
			ServletSourceBuilder.appendText(out, text);
		}else if(tagNameString.equals("plugin")){
			translatePlugin(scanner,out);
		}else if(tagNameString.equals("root")){
	        // Attributes are read with all their values, and the start tag must end with '>'.
	        OrderedTable attrTbl=new OrderedTable(3);
	        ValueStore [] allValues = new ValueStore[1];
	        int rootEnd=readAttributesWithNames(scanner,attrTbl,allValues);
          if(rootEnd!='>'){
  			throw new ParseException("<jsp:root not end with '>' ("+(char)rootEnd+")"+
  			  describeLocation() ,0);
  		   }			        
        // load the tag libraries of all namespaces
        Enumeration keys=attrTbl.keys();
        while(keys.hasMoreElements()){
          String key=(String)keys.nextElement();
          // Each xmlns:prefix other than jsp loads the taglib named by its value under that
          // prefix. For example, xmlns:c="/c.tld" registers prefix c.
          if(key.startsWith("xmlns:") && !key.equals("xmlns:jsp")){
            String tagName2=key.substring("xmlns:".length());
            String tagLocation=(String)attrTbl.get(key);
            loadTaglib(tagLocation,tagName2);
          }
        }
        // the body of jsp:root uses the XML delimiters
        this.xmlFlagStack.addElement(new Boolean(useOldDelimiters));
        useOldDelimiters = true;
        // The body runs until </jsp:root>, with no parent tag object.
        translateBody(null,scanner,out,bufferArray,"jsp:root",nestingLevel+1);
        useOldDelimiters = ((Boolean)this.xmlFlagStack.lastElement()).booleanValue();
        this.xmlFlagStack.removeElementAt(xmlFlagStack.size()-1);        
		}
        else{
		  // Any other jsp: action name is rejected.
		  throw new ParseException("<jsp:"+tagNameString+" not supported"+describeLocation(),0);
		}
		
	}else{
	  // A name with no colon is ordinary markup. For "<table border", the buffer gets "<table"
	  // plus the space, and the space is returned.
	  bufferArray.append("<"+tagPrefix);
	  if(peekNext!=-1) bufferArray.append((char)peekNext);
	  return peekNext;
	}
	// For standard actions the returned value is the character that followed the action name,
	// already consumed. translateBody only tests it for -1 and '<'.
	return peekNext;
  }
  /*
	<jsp:plugin type='bean|applet' code = "code-string" codebase="codebase-URI" ... attribute values... >
     <jsp:params>
     <jsp:param name="parameter-name-1" value="parameter-value-1" />
     <jsp:param name="parameter-name-n" value="parameter-value-n" />
     </jsp:params>
     <jsp:fallback>html to display if plugin fails to start </jsp:fallback>
     </jsp:plugin>
  */  
  private void translatePlugin(MarkupScanner scanner,ServletSourceBuilder out) throws IOException,ParseException{
  		
  	// Receives the jsp:plugin attributes; only jreversion, width, height, code and codebase are
  	// read from it.
  	OrderedTable attrTbl=new OrderedTable(3);
  	String PARAMS_TAG_START = "<jsp:params>";
  	String PARAMS_TAG_END = "</jsp:params>";
  	
  	String DEFAULT_NS_AGENT_URL ="http://java.sun.com/products/plugin/1.2/plugin-install.html";
  	String DEFAULT_MS_AGENT_URL ="http://java.sun.com/products/plugin/1.2/jinstall-12-win32.cab#Version=1,2,0,0";
					 		  		  
	// '/' means an empty element, with no params and no fallback.
	char peekCh=(char)readTagAttributes(scanner,attrTbl);
	String fallbackText="";
	
	Hashtable params=new Hashtable();

	if(peekCh !='/'){ // if jsp:plugin not empty
    	// A fresh position on the current file is used for the second scan over the plugin body.
    	SourcePosition tagfile_pos = new SourcePosition(this,this.locator.getPath());
        // The whole body up to </jsp:plugin> is read as one string, then scanned again for params
        // and fallback.
        String scriptText=scanner.readUntil("</jsp:plugin>");		

		MarkupScanner localScanner = new MarkupScanner(new StringReader(scriptText),tagfile_pos);
		// Each pass takes the text before the next "<jsp:params>", takes a fallback from it if
		// none was found yet, and then collects the params block up to "</jsp:params>".
		while(true){
			int pStagpos = scriptText.indexOf(PARAMS_TAG_START);
			String scrText;
			if(pStagpos >= 0){
				scrText=localScanner.readUntil(PARAMS_TAG_START);
			}else{
				scrText=scriptText;
			}
			// Only the first fallback found is kept.
			if( fallbackText.equals("") ){
				fallbackText = extractFallback(scrText,tagfile_pos);
			}
			if(pStagpos < 0){
				break;
			}
			scriptText = scriptText.substring(pStagpos+PARAMS_TAG_START.length());
			collectParams(localScanner.readUntil(PARAMS_TAG_END),params);
		}
	}

	{
		// For jreversion="1.2", the MIME type becomes "application/x-java-applet;version=1.2".
		// Without it, nothing follows the semicolon.
		String expl=(String)attrTbl.get("jreversion");
		String jreversion="";
		if(expl!=null)
		{
			jreversion="version="+expl;
		}

		expl=(String)attrTbl.get("width");
		String mWidth=expl;
		expl=(String)attrTbl.get("height");
		String mHeight=expl;

		expl=(String)attrTbl.get("code");
		String mcode=expl;
		expl=(String)attrTbl.get("codebase");
		String mcodebase=expl;

		// code and codebase are required; width and height are optional.
		if(mcode==null || mcodebase==null)
		{
			throw new ParseException("code or codebase missing"+" code="+mcode+":codebase="+mcodebase+
				describeLocation() ,0);
		}

		// The trimmed fallback text is written in both branches below.
		String pluginFallBackText = fallbackText.trim();
		
		// The generated code sits in its own block, so the __jspUserAgent local cannot collide
		// with other locals.
		ServletSourceBuilder.appendCode(out, "{");
		// test for which browser
	   ServletSourceBuilder.appendCode(out, "String __jspUserAgent=request.getHeader(\"User-Agent\");");
	   // A missing User-Agent header, or one lacking the tested substring, gets EMBED markup; any
	   // other gets OBJECT markup.
	   ServletSourceBuilder.appendCode(out, "if( (__jspUserAgent==null) || (__jspUserAgent.indexOf(\"MSIE\")<0) ){");
		StringBuffer buffer = new StringBuffer();
		// The buffers are built with backslash-quote sequences, which are turned into plain quotes
		// before appendText.
		buffer.append("<EMBED type=\\\"application/x-java-applet"+(";")+jreversion+"\\\"");
		if(mWidth!=null){
			buffer.append(" width=\\\""+mWidth+"\\\" ");
		}
		if(mHeight!=null){
			buffer.append(" height=\\\""+mHeight+"\\\" ");
		}		
		buffer.append(" code=\\\""+mcode+"\\\"");
		buffer.append(" codebase=\\\""+mcodebase+"\\\"");
        
        // A param named nspluginurl replaces the default pluginspage value.
        String mpluginurl=(String)params.get("nspluginurl");
        if(mpluginurl==null){
          mpluginurl=DEFAULT_NS_AGENT_URL;
        }
		buffer.append(" pluginspage=\\\""+mpluginurl+"\\\">");
		
		// the buffers hold \" as in Java source; appendText escapes the text itself
		ServletSourceBuilder.appendText(out, buffer.toString().replace("\\\"", "\""));

		// The fallback text goes inside NOEMBED, so it is shown when the embedded object is not.
		ServletSourceBuilder.appendText(out, "<NOEMBED>");
		ServletSourceBuilder.appendText(out, pluginFallBackText);
		ServletSourceBuilder.appendText(out, "</NOEMBED></EMBED>");
		// Starts the branch that emits OBJECT markup.
		ServletSourceBuilder.appendCode(out, "}else{");
		buffer=new StringBuffer();
		// The classid value is fixed in the code and is not derived from the attributes.
		buffer.append(
        "<OBJECT classid=\\\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\\\""
        );
		if(mWidth!=null){
			buffer.append(" width=\\\""+mWidth+"\\\" ");
		}
		if(mHeight!=null){
			buffer.append(" height=\\\""+mHeight+"\\\" ");
		}
		{
			// A param named iepluginurl replaces the default codebase value of the OBJECT element.
			String ie_url=(String) params.get("iepluginurl");
			if(ie_url==null)
			{
				ie_url = DEFAULT_MS_AGENT_URL;
			}
			buffer.append(" codebase=\\\""+ie_url+"\\\">");
		}	
		ServletSourceBuilder.appendText(out, buffer.toString().replace("\\\"", "\""));	

		buffer.setLength(0);
		// The type, code and codebase PARAM elements come first, then every collected param in
		// Hashtable enumeration order.
		buffer.append("<PARAM NAME=\\\"type\\\" VALUE=\\\"application/x-java-applet;"+jreversion+"\\\">");
		ServletSourceBuilder.appendText(out, buffer.toString().replace("\\\"", "\""));
		buffer.setLength(0);
		buffer.append("<PARAM NAME=\\\"code\\\" VALUE=\\\""+mcode+"\\\">");
		ServletSourceBuilder.appendText(out, buffer.toString().replace("\\\"", "\""));
		buffer.setLength(0);
		buffer.append("<PARAM NAME=\\\"codebase\\\" VALUE=\\\""+mcodebase+"\\\">");
		ServletSourceBuilder.appendText(out, buffer.toString().replace("\\\"", "\""));

		Enumeration paramOptions=params.keys();
		while(paramOptions.hasMoreElements())
		{
			String parameterName = (String)paramOptions.nextElement();
			String parameterValue=(String)params.get(parameterName);
			buffer.setLength(0);
			buffer.append("<PARAM NAME=\\\""+parameterName+"\\\" VALUE=\\\""+parameterValue+"\\\">");
			ServletSourceBuilder.appendText(out, buffer.toString().replace("\\\"", "\""));
		}
		
		// The fallback text follows the PARAM elements inside OBJECT.
		ServletSourceBuilder.appendText(out, pluginFallBackText);	
		ServletSourceBuilder.appendText(out, "</OBJECT>");
		// Closes the if/else, then the surrounding block.
		ServletSourceBuilder.appendCode(out, "}");
		ServletSourceBuilder.appendCode(out, "}");
		
	}
  }
  
  /**
   * Returns the text between the first "<jsp:fallback>" and the first "</jsp:fallback>", or ""
   * when there is no start tag. A start tag without an end tag raises IOException naming the
   * position.
   */
  private String extractFallback(String scrText,SourceLocation tagFileposition) throws IOException
  {
  	String FALLBACK_TAG_START="<jsp:fallback>";
  	String FALLBACK_TAG_END="</jsp:fallback>";
  	
  	int fBstagpos = scrText.indexOf(FALLBACK_TAG_START);
  	if( fBstagpos < 0 )
  	{
	  	return "";
  	}
  	int fBetagpos = scrText.indexOf(FALLBACK_TAG_END);
  	if( fBetagpos < 0 )
  	{
	  	throw new IOException("can't find tag "+FALLBACK_TAG_END+" "+tagFileposition);
  	}
  	return  scrText.substring(fBstagpos+FALLBACK_TAG_START.length(),fBetagpos);
  	
  }
  
  /**
   * Escapes a string for a Java string literal with the same four rules as appendEscapedChar. For
   * example, a"b becomes a\"b.
   */
  private String escapeString(String rawStr)
  {
  	StringBuffer destBfr = new StringBuffer(rawStr.length()+64);
	for(int i = 0;i < rawStr.length(); i ++ )
	{
	  char ch = rawStr.charAt(i);
	  switch (ch)
	  {
	  case '\"': destBfr.append("\\\"");break;
	  case '\\': destBfr.append("\\\\");break;
	  case '\r': destBfr.append("\\r");break;
	  case '\n': destBfr.append("\\n");break;
	  default:  destBfr.append(rawStr.charAt(i));break;
	  }
	}
	return destBfr.toString();
  }

  /**
   * Translates an empty jsp:setProperty element: validates its attributes and finds the bean
   * class, from a tag scripting variable or an earlier useBean. It then emits a block that either
   * fills every property from the request (property="*") or calls one setter built by
   * buildPropertySetter.
   */
  private void translateSetProperty(MarkupScanner scanner,ServletSourceBuilder out)
	 throws IOException,ParseException
  {
      OrderedTable attrTbl=new OrderedTable(3); 
      // Only an empty element is accepted.
      char peekCh=(char)readTagAttributes(scanner,attrTbl);
      if(peekCh!='/')
      {
         throw new ParseException("directive of type <jsp:setProperty can't end with "+peekCh+", it must ends with />"+
             describeLocation(),0);
      }
       
      String beanName=(String)attrTbl.get("name");
      String beanProperty=(String)attrTbl.get("property");
      String beanParam=(String)attrTbl.get("param");
      String beanValue=(String)attrTbl.get("value");
      
      if(beanName==null ||  beanProperty==null)
      {
         throw new ParseException("jsp:setProperty: name or property is null "+describeLocation(),0);
      }else         
      if(beanParam!=null && beanValue!=null)
      {
         throw new ParseException("jsp:setProperty: can't use both param and value "+describeLocation(),0);
      }else
      if(beanParam==null && beanValue==null)
      {
         // With neither param nor value, the request parameter defaults to the property name. For
         // example, property="age" reads request.getParameter("age").
         beanParam=beanProperty;
      }else
      if(beanProperty.equals("*"))
      {
         throw new ParseException("jsp:setProperty: can't have param or value for "+
         	beanName+" "+beanProperty+describeLocation(),0);
      }
     // A scripting variable's class takes precedence when it loads; otherwise the class recorded
     // by useBean is used.
     VariableInfo beanVariableInfo=findVariable(beanName);
     Class beanClass=(Class)beanTypes.get(beanName);

     if(beanVariableInfo!=null)
     {
        try{
      		beanClass=classLoader.loadClass(beanVariableInfo.getClassName());
        }catch(Exception a_ex){
        }
     }
	 if( beanClass == null )
	 {
		throw new ParseException("jse:setProperty: class "+ beanName+" not found"+describeLocation(),0);
	}	 
	 ServletSourceBuilder.appendCode(out, "{");
     // The generated temporaries are declared only when there is no scripting variable of this
     // name, or for "*".
     if(beanVariableInfo==null || beanProperty.equals("*"))
     {
        ServletSourceBuilder.appendCode(out, "  Object _jspBjTmpObj=pageContext.findAttribute(\""+beanName+"\");");
        ServletSourceBuilder.appendCode(out, "  Class [] _jspArgType=new Class[1];");
     }
   
     if(beanProperty.equals("*"))
     {
 		  // For "*", the bean found by name is filled at run time by gzJspComponent.jspBeanFiller
 		  // from the request.
 		  ServletSourceBuilder.appendCode(out, "com.ElmeRen.jspCompiler.gzJspComponent.jspBeanFiller(_jspBjTmpObj,request);");
     }else
     {
        // property setter
        String setterName="set";
  		  if(beanProperty.length()>0)
        {
    	  	char [] propertyArray=beanProperty.toCharArray();
      		propertyArray[0]=Character.toUpperCase(propertyArray[0]);
	     	setterName+=new String(propertyArray);
	     }
       setterName.trim();

       if(beanValue!=null)
       {
		   String attrExprStart="<%=";
	       String attrExprEnd="%>";
 	       if( useOldDelimiters )
		   {
			 	attrExprStart="%=";
			 	attrExprEnd="%";
		   }
   	       String trimmedValue = beanValue.trim();
   	       // A value that, once trimmed, is wrapped in expression markers is an expression. Its
   	       // inner text is passed as bfData, with bfValues null.
   	       if(trimmedValue.startsWith(attrExprStart) && trimmedValue.endsWith(attrExprEnd))
           {
       	    ServletSourceBuilder.appendCode(out,
				buildPropertySetter(
					beanProperty, beanClass,beanName,
					trimmedValue.substring(attrExprStart.length(), trimmedValue.length() - attrExprEnd.length())
					 ,null));
       	  }else
       	  {// static value as string constant
       	  	// The constant is escaped and quoted.
       	  	String quotedValue="\""+escapeString(beanValue)+"\"";
       	  	// A constant is quoted and escaped, and also wrapped in a one-element String[] for
       	  	// array properties.
       	  	ServletSourceBuilder.appendCode(out, buildPropertySetter(
       	  		beanProperty, beanClass,beanName,quotedValue,
       	  			 "new String[]{"+quotedValue+"}")
   	  			);
       	 }
       }else
       {
       		// value from the request parameter
       		ServletSourceBuilder.appendCode(out, buildPropertySetter(
       			beanProperty, beanClass,beanName,
       				"request.getParameter(\""+beanParam+"\")",
       			"request.getParameterValues(\""+beanParam+"\")")
       		);
       }
     }// end of if
 	ServletSourceBuilder.appendCode(out, "}");    
  }
   
  /**
    * builds the java code that sets property propName of the bean beanName.
    * bfData is the code of a single value, bfValues the code of a String[] value or null.
    */  
	private String buildPropertySetter(String propName,Class beanClass,String beanName,String bfData,String bfValues)
		throws ParseException
	{
      // Stays null only if introspection returns null; the final ParseException covers that case.
      BeanInfo bfInfo=null;
      
      // inspect bean.
      try{ bfInfo = Introspector.getBeanInfo(beanClass,objectClass==null ? (objectClass=loadClassNamed("java.lang.Object")) : objectClass);
      }catch(Exception a_ex)
      {
      	// Any introspection failure becomes a ParseException naming the bean.
      	throw new ParseException("SetProperty "+beanName+" failed when inspect bean "+a_ex,0); 
      }
	  // detect bean properties
      if(bfInfo!=null)
      {
         // Object is the introspection stop class, so properties inherited from Object are not
         // listed.
         PropertyDescriptor[] propertyDescriptors=bfInfo.getPropertyDescriptors();
         StringBuffer  sb = new StringBuffer();
         if(propertyDescriptors!=null)
         {         
            for(int i = 0; i < propertyDescriptors.length; i++)
            {
               PropertyDescriptor descriptor=propertyDescriptors[i];
               // Only writable properties whose name matches propName exactly are considered, and
               // the first match returns.
               Method writeMethod=descriptor.getWriteMethod();
               // find the matched property
    	       if(writeMethod!=null && descriptor.getName().equals(propName))
               {
               		Class propertyClass =null;
      				String settername = writeMethod.getName();
               		Class propertyEditorClass=descriptor.getPropertyEditorClass();

		        // For an array property, the component type drives the conversion.
		        if((propertyClass=descriptor.getPropertyType()).isArray())
		        {
		        		propertyClass = propertyClass.getComponentType();
		        		
		        		if(bfValues==null)
		        		{// single value given for an array property
							// With bfValues null (an expression), the expression is passed
							// straight to the setter.
							sb.append("      ").append(beanName).append(".").
								append(settername).append("(").append(bfData).append(");");
                            
		        		}else
		        		if(propertyClass==(stringClass==null?(stringClass=loadClassNamed("java.lang.String")):stringClass) && propertyEditorClass==null)
						{// String[] property, String[] value
							// A String[] property without an editor receives the values array
							// directly.
							sb.append("      ").append(beanName).append(".").
								append(settername).append("(").append(bfValues).append(");");
                             
		        		}else
		        		{// convert each element
			        		// Otherwise the values are converted in a generated loop into a new
			        		// array of the component type. For int[], each element becomes
			        		// Integer.parseInt(__bjJspSetVal[__bjinnloopi]).
			        		sb.append("final String[] ").append("__bjJspSetVal").append("=").append(bfValues).append(";")
							  .append(ServletSourceBuilder.lineSeparator);
							String newTmpDataName = "__bjJspSetVal";															  
			        		// getName gives "int" for a primitive component type, which is valid
			        		// in the generated array declaration.
			        		sb.append("final").append(" ").append(propertyClass.getName()).append("[] __bjSetPrPtmpval = new ")
								.append(propertyClass.getName()).append("[").append(newTmpDataName).append(".length];");
								
							sb.append("for (int ").append("__bjinnloopi").append(" = 0;").append("__bjinnloopi")
								.append("< ").append(newTmpDataName).append(".length;").append("__bjinnloopi").append("++) {");
							if(propertyEditorClass!=null)
							{
									// With an editor, a new editor instance is created for each
									// element, given the text through setAsText, and its getValue
									// result is cast to the component type.
									sb.append(
										"java.beans.PropertyEditor __bjped = (java.beans.PropertyEditor)"+propertyEditorClass.getName()
										+".class.newInstance();").append( ServletSourceBuilder.lineSeparator);
									sb.append("  __bjped.setAsText(")
									  .append(newTmpDataName).append("[").append("__bjinnloopi").append("]);")
									  .append(ServletSourceBuilder.lineSeparator);
									sb.append("  ").append("__bjSetPrPtmpval").append("[").append("__bjinnloopi").append("] = (").append(propertyClass.getName()).append(")__bjped.getValue();")
									  .append(ServletSourceBuilder.lineSeparator);
							}else
							{
								// With no matching rule, no assignment is emitted, and the
								// elements keep the array's default values.
								for(int k = 0; k < conversionRules.length; k++)
								{
									ClassInfo cnv=conversionRules[k];
									if(propertyClass  == cnv.type)
									{ 
										sb.append("  ").append("__bjSetPrPtmpval").append("[")
									       .append("__bjinnloopi").append("]=")
									       .append(cnv.conversionPrefix).append(newTmpDataName).append("[")
									       .append("__bjinnloopi").append("]").append(cnv.conversionSuffix).append(";").append(ServletSourceBuilder.lineSeparator);            
									}
								}   
							}
							// Closes the generated loop, then passes the converted array to the
							// setter.
							sb.append("}").append(ServletSourceBuilder.lineSeparator);
				    		sb.append(beanName).append(".")
							 .append(settername).append("(")
							   .append("__bjSetPrPtmpval").append(");")
							   .append(ServletSourceBuilder.lineSeparator);						
						}
		        }else
		        {
					if(propertyEditorClass==null)
					{
		             	// The scalar case wraps bfData in the first matching rule. For an int
		             	// property fed by parameter p, this gives
		             	// bean.setX(Integer.parseInt(request.getParameter("p")));
		             	boolean isMatched = false;	
						String toBChange= bfData;
						for(int k = 0; k < conversionRules.length; k++)
						{
							if( propertyClass  == conversionRules[k].type )
							{ 
								isMatched= true;
								// For a String property, prefix and suffix are empty, so the data
								// is passed unchanged.
								toBChange = conversionRules[k].conversionPrefix+bfData+conversionRules[k].conversionSuffix;
								break;
							}
						}                    
						if(isMatched)
						{// found a conversion, do it. if not, ignore this setter
							sb.append("      ").append(beanName).append(".").
								append(settername).
								append("(").append(toBChange).append(");");
			      		}
					}else
					{// using property editor
            // The generated code creates the editor from its class literal, passes bfData to
            // setAsText, then casts getValue to the property type's name.
            sb.append("java.beans.PropertyEditor")
              .append(" ")
              .append("__bjPropEd")
              .append("=(")
              .append("java.beans.PropertyEditor")
              .append(")")              
              .append(propertyEditorClass.getName())
              .append(".class.")
              .append("newInstance")
              .append("();");

						sb.append("__bjPropEd").append(".")
						  .append("setAsText")			
						  .append("("+bfData+");");
						if(propertyClass.isPrimitive())
						{
							sb.append("      ").append(beanName).append(".").
								append(settername).
								append("((")
								 .append(propertyClass.getName())
								 .append(")__bjPropEd.getValue());");
						}else
						if(!propertyClass.isPrimitive())
						{
							sb.append("      ").append(beanName).append(".").
								append(settername).
								append("((")
								 .append(propertyClass.getName())
								 .append(")")
								 .append("__bjPropEd")
								 .append(".")
								 .append("getValue")			
								 .append("());");
						}	        	        			
					} // has a property editor or not                           
		        }// is a class/array/...
				// Returns at the first matching writable property, even when no setter text was
				// produced.
				return sb.toString();		
            } // end of if(descriptor.getName().equals(property))
          }// end of for(int i = 0; i < propertyDescriptors.length; i++)
	    }// end of if(propertyDescriptors!=null)
      }// end of if(BeanInfo!=null)	
      
      // Reached when no writable property matches propName.
      throw new ParseException("jse:setProperty: can't find property "+ propName+" for class "+" "+beanClass+" "+
		describeLocation(),0);
	}  
  /**
   * Upper-cases the first character, so "name" gives "Name".
   */
  private  final  String capitalize(String text)
  {
  		char[] c = text.toCharArray();
  		c[0] = Character.toUpperCase(c[0]);
  		return new String(c);
  }
  
  /**
   *  <jsp:getProperty name="bean id" property="property name" />
   */	
  private void translateGetProperty(MarkupScanner scanner,ServletSourceBuilder out)
  		throws IOException,ParseException{
  	  OrderedTable attrTbl=new OrderedTable(3);

      // Only an empty element is accepted.
      char peekCh=(char)readTagAttributes(scanner,attrTbl);
      if(peekCh!='/'){
         throw new ParseException("directive of type <jsp:getProperty can't end with "+peekCh+
        	 describeLocation(),0);
      }     
      
      String beanName=(String)attrTbl.get("name");
      String beanProperty=(String)attrTbl.get("property");

      if(beanName==null ||  beanProperty==null){
         throw new ParseException("jsp:getProperty: name or property is null "+describeLocation(),0);
      }else{
      	 ServletSourceBuilder.appendCode(out, "{");
         // The generated code looks the bean up by name in every scope and throws ServletException
         // when it is absent.
         ServletSourceBuilder.appendCode(out, "  final Object _jspBgTmpObj=pageContext.findAttribute(\""+beanName+"\");");
		ServletSourceBuilder.appendCode(out, "  if(_jspBgTmpObj==null)throw new ServletException(\"can't find bean "+beanName+"\");");
		 String uprProperty = capitalize(beanProperty);
		 // The useBean class comes first; a scripting variable's class is loaded only when no
		 // useBean class exists.
		 Class beanClass = (Class) beanTypes.get(beanName);
         String readname = "get"+uprProperty;
		 VariableInfo var=findVariable(beanName);
		 if(var!=null && beanClass==null)
		 {
			try
			{
				beanClass = this.classLoader.loadClass(var.getClassName());
			}catch(Exception  ex){
	         	throw new ParseException("jsp:getProperty: can't find class for bean name "+beanName+" class "+var.getClassName()+
	         			" "+describeLocation(),0);
			}
		 }
		 if(beanClass!=null)
		 {
			  Method getMethod = null;
			  try
			  {
				  // A null parameter type array means a no-argument method. A missing getter
				  // throws, leaving getMethod null.
				  getMethod = beanClass.getMethod(readname,null);
			  }catch(Exception  ex)
			  {
			  	}
			  // no getter, try the "is" form
			  if(getMethod == null)
			  {
			  	 // Falls back to the "is" form; if that is also missing, translation fails.
			  	 readname = "is"+uprProperty;
				  try
				  {
					beanClass.getMethod(readname,null);
				  }catch(Exception  ex){
		         	throw new ParseException("jsp:getProperty: bean "+beanName+" class="+beanClass+" don't have property "+uprProperty+" "+
		         		describeLocation(),0);
 				}
			  }
		 	
		 }

		 // Without a scripting variable, the getter is called by reflection on the object found at
		 // run time.
		 if( var == null )
		 {
			if( beanClass != null )
			{
	         // With a known class, the getter name checked above is used.
	         ServletSourceBuilder.appendCode(out, "  final java.lang.reflect.Method _jspBgTmpMd=_jspBgTmpObj.getClass().getMethod(\""+readname+"\",null);");
			}else
			{
			 // try get, then is
	         ServletSourceBuilder.appendCode(out, "  java.lang.reflect.Method _jspBgTmpMd=null;");
			 // With no known class, the generated code tries "get" then "is" at run time.
			 ServletSourceBuilder.appendCode(out, "  try{");
	         ServletSourceBuilder.appendCode(out, "    _jspBgTmpMd=_jspBgTmpObj.getClass().getMethod(\""+readname+"\",null);");
			 ServletSourceBuilder.appendCode(out, "  }catch(Exception __bjExpNGet){");
	         ServletSourceBuilder.appendCode(out, "    _jspBgTmpMd=_jspBgTmpObj.getClass().getMethod(\"is"+uprProperty+
			 	"\",null);");
			 ServletSourceBuilder.appendCode(out, "  }");
			}
			ServletSourceBuilder.appendCode(out, "  out.print(_jspBgTmpMd.invoke(_jspBgTmpObj,null));");
		 } else
		 {
         	// With a scripting variable, a direct call is made on the local of that name.
         	ServletSourceBuilder.appendCode(out, "  out.print("+beanName+"."+readname+"());");
		 }
         ServletSourceBuilder.appendCode(out, "}");
      }
  }
  
  /**
   * Maps page, request, session or application to PageContext constant source text. Any other
   * word, including case variants such as "Page", is a ParseException.
   */
  private String scopeConstant(String scope) throws ParseException {
	  String scopeName=(String)scopeNames.get(scope);
  	  if( scopeName == null)
  	  	throw new ParseException("unknown scope "+scope+describeLocation(),0);
  	return scopeName;
  }
  
  /**
   * Resolves the bean's class at translation time and records it in beanTypes under the id. Then
   * emits code that declares a local named by id and reads it from the scope. When it is absent,
   * the code either deserializes a .ser resource or constructs the bean with new and stores it in
   * the scope. The declaration lines are also added to the tracker's child chunks. A non-empty
   * element's body is translated afterwards.
   */
  private void translateUseBean( String parentObjName,MarkupScanner scanner,
      ServletSourceBuilder out,StringBuffer bufferArray,int nestingLevel)
    throws IOException,ParseException{
      OrderedTable tbl=new OrderedTable(3);
      // Both '/' (empty element) and '>' (a body follows) are accepted.
      char peekCh=(char)readTagAttributes(scanner,tbl);
      if(peekCh!='/' && peekCh!='>'){
         // the delimiter for the useBean action can be either '/' or '>'
         throw new ParseException("directive of type <jsp:useBean can't end with "+peekCh+
         	 describeLocation(),0);
      }     
      String beanId=(String)tbl.get("id");
      String beanScope=(String)tbl.get("scope");

	  String type = (String)tbl.get("type");
      
     
      if(beanId==null){
         throw new ParseException("jsp:useBean: id is null"+describeLocation(),0);
      }else{
         if(beanScope==null){
           beanScope="page"; // default scope is page
         }
      }

	  // The scope is checked before any class resolution.
	  String scope = scopeConstant(beanScope);

      String className=(String)tbl.get("class");
      String beanName=(String)tbl.get("beanName");
      
      // nm counts class and beanName. Both present is an error; 0 means only type, or nothing at
      // all.
      int nm=0;
      if(className!=null){
        nm++;
      }
      if(beanName!=null){
        nm++;
      }
      if(nm==2){
        throw new ParseException("both class name and bean name are present in jsp:useBean "+
          describeLocation(),0);
      }
      
      String beanSerializedFileName = null;
      
      try{
  			Class beanClass=null;
  			// With only type given, type is used as the class name to resolve.
  			if(beanName==null && className==null)
  			{
				className = type;
			}
  			
			if(className!=null)
			{
				// Resolution is first tried without a loader and loaded with Class.forName, then
				// with classLoader. If neither resolves, beanClass stays null.
				String resolvedName = out.resolveClassName(className,null);
				if( resolvedName != null )
				{
  					beanClass=Class.forName(resolvedName);
				}else
				{
				  resolvedName = out.resolveClassName(className,this.classLoader);
					if(resolvedName!=null)
					{
						className = resolvedName;
  					  	beanClass=classLoader.loadClass(className);
					}
				}
			}else
			if(beanName!=null)
			{
				// beanName is first tried as a class. Failing that, type is resolved and a
				// resource named beanName plus ".ser" is looked for, so "cart" checks "cart.ser".
				String resolvedName = out.resolveClassName(beanName,this.classLoader);
				if( resolvedName == null )
				{
					resolvedName = out.resolveClassName(type,this.classLoader);
					// look for a serialized bean
					if( resolvedName != null)
					{
						String sName = beanName+".ser";
						InputStream ifs = classLoader.getResourceAsStream(sName);
						if(ifs!=null)
						{
							beanSerializedFileName = sName;
							// The stream is opened only to confirm the resource exists.
							ifs.close();
						}
					}
					
					if(beanSerializedFileName==null)
					{
						throw new ParseException("useBean: can't allocate bean "
				   		+beanName
				   		+(" ")
				   		+describeLocation(),0);
					}
				}
				// When no serialized form was found, beanName is replaced by the resolved class
				// name.
				if(beanSerializedFileName==null)
					beanName=resolvedName;

				// The bean is instantiated at translation time only to learn its class.
				Object x=Beans.instantiate(classLoader,beanName);
				
				if(x==null){
				throw new ParseException("useBean: can't allocate bean "+
				   	beanName+
				   	describeLocation(),0);
			   }
			   beanClass=x.getClass();
			}
			// Hashtable rejects a null value, so an unresolved class ends up in the catch below as
			// a ParseException.
			beanTypes.put(beanId,beanClass);
		}catch(Exception  ex){
			if(beanName!=null)
				throw new ParseException("useBean: can't allocate class name "+className+" or bean name "+beanName+
					" "+ex+describeLocation(),0);
			else
				throw new ParseException("useBean: can't allocate class "+className+describeLocation(),0);
		}
		
        // type falls back to class, then to beanName.
        if(type==null)
        {//className may be null,eg. beanName="xxx"   
            type = className;
        }

        if(type==null)
        {
            type = beanName;
        }
            
        if(type==null)
        {
              throw new ParseException("useBean: need specify type, class or beanName"+describeLocation(),0);
        }
        
        // create bean variable with id
        String defineVarState="  "+type+" "+beanId+";";       
        // For id cart, type Cart and scope session: Cart cart;
        // cart=(Cart)pageContext.getAttribute("cart",javax.servlet.jsp.PageContext.SESSION_SCOPE);
        String getVarState="  "+
           beanId+"=("+type+")pageContext.getAttribute(\""+beanId+"\","+scope+");";
        ServletSourceBuilder.appendCode(out, defineVarState);
        ServletSourceBuilder.appendCode(out, getVarState);

        // The same two lines are recorded for translations sharing this tracker, which replay them
        // at the start of parse.
        compileState.getChildChunks().addElement(defineVarState);
        compileState.getChildChunks().addElement(getVarState);
         
        // check whether we create it
        ServletSourceBuilder.appendCode(out, "  if("+beanId+"==null){");

	// The serialized path reads the resource through the generated class's loader and casts
	// readObject to type. It closes the stream in a finally block and throws when the resource is
	// missing.
	if( beanSerializedFileName != null )
	{
		String VAR_InputStream = "__bjseris";
		String VAR_ObjectInputStream ="__bjois";
		String MNAME_readObject="readObject";
		String CLASSNAME_ObjectInputStream="java.io.ObjectInputStream";
		String CLASSNAME_InputStream="java.io.InputStream";
		String MNAME_getClass = "getClass";
		String MNAME_getClassLoader = "getClassLoader";
		String MNSRC = "getResourceAsStream";

        ServletSourceBuilder.appendCode(out, "final "+CLASSNAME_InputStream+" "+VAR_InputStream+"="+MNAME_getClass+"()."+MNAME_getClassLoader+"()."+MNSRC+"("+
			"\""+beanSerializedFileName+"\")"
			+";");
		ServletSourceBuilder.appendCode(out, "if("+VAR_InputStream+"!=null){");
		ServletSourceBuilder.appendCode(out, "try{");
		ServletSourceBuilder.appendCode(out, CLASSNAME_ObjectInputStream+
			" "+VAR_ObjectInputStream+"=new "+CLASSNAME_ObjectInputStream+"("+VAR_InputStream+");");

		ServletSourceBuilder.appendCode(out, beanId+"=("+type+")"+VAR_ObjectInputStream+"."+MNAME_readObject+"();");
		
		ServletSourceBuilder.appendCode(out, "}finally{"+VAR_InputStream+".close();}");
	
		ServletSourceBuilder.appendCode(out, "}else throw new Exception(\"Failed to de-serialize bean "+beanSerializedFileName+" \");");
	}
	  else
 	  {
		  // Otherwise the class recorded in beanTypes decides whether a public no-argument
		  // constructor exists.
		  Class beanClass=(Class)beanTypes.get(beanId);
		  Constructor constors = null;
		  try
		  {
	          // getConstructor finds only public constructors and throws NoSuchMethodException
	          // when none takes no arguments.
	          constors = beanClass.getConstructor(null);
	          // With only type given, the generated code throws InstantiationException when the
	          // bean is absent from the scope.
	          if( nm==0 )
	          {
	             ServletSourceBuilder.appendCode(out, "  throw new InstantiationException(\""+
					beanId+" not found\");");          
	          }else
	          if(constors == null || !Modifier.isPublic(constors.getModifiers()))
	          {
	          	// don't have any public constructor
	             ServletSourceBuilder.appendCode(out, "  throw new ServletException(\""+
	                 beanId+" is null and don't have public constructor \");");          
	          }else
	          {
	              // The bean is created with new, using class or beanName, and then stored in the
	              // chosen scope.
	              if(className!=null)
	                  ServletSourceBuilder.appendCode(out, "    "+beanId+"= ("+type+")new "+className+"();");
	    		  else
	       			if(beanName!=null){
	                    ServletSourceBuilder.appendCode(out, "    "+beanId+"= ("+type+")new "+beanName+"();");
	    		}
	    		ServletSourceBuilder.appendCode(out, "    pageContext.setAttribute(\""+beanId+"\",");
	    		ServletSourceBuilder.appendCode(out, "            "+beanId+","+scope+");");
	          }
	      }catch(NoSuchMethodException exx)
		  {
			 // A missing constructor is reported in the generated code, not at translation time.
			 ServletSourceBuilder.appendCode(out, "  throw new ServletException(\""+
			   beanId+" is null and it don't have public constructor "+exx+"\");");			        
		  }catch(SecurityException exx)
		  {
			 ServletSourceBuilder.appendCode(out, "  throw new ServletException(\""+
			   beanId+" is null and security prevent engine from using public constructor"+exx+"\");");			        
		  }         
	}
       ServletSourceBuilder.appendCode(out, "  }");
       
       // translate the body of <jsp:useBean> ... </jsp:useBean>
       if(peekCh!='/'){
         // The body is translated after the closing brace of the null check.
         this.translateBody(parentObjName,scanner,out,bufferArray,"jsp:useBean",nestingLevel+1);
       }
    }

  /**
   * Translates jsp:include and jsp:forward; outAction names the PageContext method to call. Params
   * from the body become a URL-encoded query string. A constant page path is resolved against
   * pageDir at translation time, while a <%= %> page value is resolved in generated code at run
   * time.
   */
  private void translateForward(MarkupScanner scanner,ServletSourceBuilder out,
    String outAction) throws IOException,ParseException
  {
     OrderedTable tbl=new OrderedTable(3);
     char peekCh=(char)readTagAttributes(scanner,tbl);
     if(peekCh!='/' && peekCh!='>'){
         // the delimiter for the include action can be either '/' or '>'
         throw new ParseException("directive of type <jsp:"+outAction+" can't end with "+peekCh+
         	describeLocation(),0);	
     }
          
     // get params
     String params="";
	// A body runs up to the matching closing action tag and may contain jsp:param elements.
	if(peekCh=='>')
	{
    	String paramStr = scanner.readUntil("</jsp:"+
      		outAction+">");
	      
    	Hashtable paramTable=new Hashtable(3);
    	collectParams( paramStr,paramTable);
    	Enumeration pNameEnum=paramTable.keys();
				
		// Params are joined with "&" in Hashtable order. For example, a="1" and b="x&y" give
		// "a=1&b=x%26y".
		while(pNameEnum.hasMoreElements())
		{
			String pName=(String)pNameEnum.nextElement();
			String pValue=(String)paramTable.get(pName);
			String encodedName=urlEncode(pName);
			String encodedValue=urlEncode(pValue);
			// params starts as the literal "" and is reassigned to a new string once anything is
			// added, so the reference comparison tells the two cases apart.
			if(params!="")
				params+="&";
			params+=encodedName+"="+encodedValue;
		}
	 }
						
    String ivPageFile=(String)tbl.get("page");
    if(ivPageFile==null || ivPageFile.length()==0){
      throw new ParseException("jsp "+outAction+" with no include file"+describeLocation(),0);
    }else{
      // Leading whitespace in the page attribute is skipped.
      int i = 0;
	  while(i < ivPageFile.length() && Character.isWhitespace(ivPageFile.charAt(i) ))i++;	 
      // A constant path goes through resolvePath. With pageDir "app/", page="foot.jsp" gives
      // pageContext.include("app/foot.jsp"), plus "?" and the params if any.
      if(ivPageFile.charAt(i)!='<')
      { // constant page path
        String forwardFile=this.resolvePath(ivPageFile.substring(i));
        if(params!="")
	  	   forwardFile+="?"+params;
		ServletSourceBuilder.appendCode(out, "pageContext."+outAction+"(\""+forwardFile+"\");");
      }else
      { // <%= .... %>
        String expr;
        try
        {
	      // Only "<%=" is handled. The expression is read up to "%>" by a scanner over the
	      // remaining text.
	      if( ivPageFile.charAt(i+1)== '%'&&ivPageFile.charAt(i+2)=='=')
         {
           StringReader reader = new StringReader(ivPageFile.substring(i+3));
           expr = new MarkupScanner( reader,this.locator.copy()).readUntil("%>");         
           ServletSourceBuilder.appendCode(out, "  {");         
           ServletSourceBuilder.appendCode(out, "    String _gzBajieTmpStr="+expr+";");
           // The run-time value gets pageDir prepended unless it starts with '/'.
           ServletSourceBuilder.appendCode(out, "    if(_gzBajieTmpStr.startsWith(\"/\")==false){");
           ServletSourceBuilder.appendCode(out, "      _gzBajieTmpStr=\""+pageDir+"\"+_gzBajieTmpStr;");
           ServletSourceBuilder.appendCode(out, "    }");
           if(params!=""){
             // Params are appended with '&' when the value contains '?' after position 0, and with
             // '?' otherwise.
             ServletSourceBuilder.appendCode(out, "    if(_gzBajieTmpStr.indexOf(\"?\")>0)");
             ServletSourceBuilder.appendCode(out, "      _gzBajieTmpStr+=\"&"+params+"\";");
             ServletSourceBuilder.appendCode(out, "    else ");
             ServletSourceBuilder.appendCode(out, "      _gzBajieTmpStr+=\"?"+params+"\";");            
           }
       	   ServletSourceBuilder.appendCode(out, "    pageContext."+outAction+"(_gzBajieTmpStr);");	
       	   ServletSourceBuilder.appendCode(out, "  }");
       }
      }catch(Exception  ex){
        // Any failure in this branch becomes a ParseException, including an index past the end of
        // a short value such as "<".
        throw new ParseException("Error eval jsp:"+outAction+" <%="+ex+"%> "+describeLocation(),0);
      }
     }
    }
    // the rest of a forwarding page is not run
    if(outAction.equals("forward")) ServletSourceBuilder.appendCode(out, "if (true) return;");
  }
  
   /**
    * Percent-encodes only '&', '"' and '%' by their hex code, so "50%&" gives "50%25%26"; null
    * gives "". Spaces, '=' and all other characters are kept.
    */
   private final static String  urlEncode(String s){
    if(s==null) return "";
    StringBuffer sb=new StringBuffer(s.length()+10);
    for(int i = 0; i <s.length(); i++){
      char ch=s.charAt(i);
      switch(ch){
        case '&':
        case '"':
        case '%':
           sb.append('%');
           sb.append(Integer.toHexString(ch));
           break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }
  
  // collect given params in form : <jsp:param name="abc" value="def"/>
  private void collectParams(String a_paramString,Hashtable specifiedParamValues)
      throws IOException,ParseException
  { 
  	   // Each param is found by searching for this text and parsing the attributes that follow it.
  	   String param="<jsp:param";
       int t=a_paramString.indexOf(param);
       // Without any param, a warning is logged and the table is left unchanged.
       if(t<0){
          ServerLogger.logToOutput("warning: <jsp:param not found "+describeLocation());
       }else{
          a_paramString=a_paramString.substring(t+param.length());
          StringReader reader=new StringReader(a_paramString);          
          OrderedTable tbl=new OrderedTable(2);
          MarkupScanner scanner=new MarkupScanner(reader,this.locator.copy());
          while(true){
            // -1 ends the loop; any element not ending in '/' is an error.
            int peekCh=readTagAttributes(scanner,tbl);
            if(peekCh==-1){// end of file
               break;
            }else if(peekCh!='/'){
               throw new ParseException("param must ends with /> in "+describeLocation(),0);
            }
            String name =(String)tbl.get("name");
            String value=(String)tbl.get("value");
            // A param needs both name and value. A later param with the same name replaces an
            // earlier one.
            if(name==null || value==null){
              throw new ParseException("name "+name+" value "+value+
			    " is null in jsp:param "+describeLocation(),0);
            }
            specifiedParamValues.put(name,value);
            
            // Searches for the next param in the text after the current one's start marker, with a
            // new scanner each time.
            t=a_paramString.indexOf(param);
            if(t<0){
              break;
            }
            try{
              a_paramString=a_paramString.substring(t+param.length());
              reader=new StringReader(a_paramString);
              scanner=new MarkupScanner(reader,this.locator.copy());
            }catch(Exception  ex){
              break;
            }
          }//end of while
       }//end of if
  } 
  
  /** This is the main loop of the jsp converter.
   *  endTagAt is the end tag that closes this body, or null.
   */
  private void translateBody(String containerObjectName, MarkupScanner scanner, 
	ServletSourceBuilder out, StringBuffer bufferArray,String endTagAt,int nestingLevel) throws IOException,ParseException
  {
	// These state values are only compared with currentState, so only their distinctness matters.
	final int SCRIPT_OPEN=37;	// "<%" has been read
	final int COMMENT_OPEN=45;	// "<%-" has been read
    final int CHILD=48;	// copying template text
    final int OPEN=60;	// "<" has been read
	final int ESCAPED_OPEN=92;	// "<\" has been read

	// Translation starts by copying template text.
	int currentState=CHILD;
	int peekNext;
    
    // Each pass reads one character. Handlers may read further and return their last character
    // through peekNext.
    while((peekNext=scanner.nextChar())!=-1){
      char preChar=(char)peekNext;
      switch(currentState){
          case SCRIPT_OPEN:
            // Pending template text is flushed before any script code.
            if(bufferArray.length()!=0){
              ServletSourceBuilder.appendText(out, bufferArray.toString());
 			} 
		  	bufferArray.setLength(0);
            switch(preChar){
                case '!':{// jsp declaration
                    ServletSourceBuilder.appendDeclarationLocation(out, this.describeLocation());
                    // The position is copied before reading, so line markers start at the
                    // declaration's first line.
                    SourcePosition beginPos=this.locator.copy();
                    String scriptText=unescapeEndMarker(scanner.readUntil("%>"));
					scriptText=addLineMarkers(scriptText,beginPos);
                    ServletSourceBuilder.appendDeclaration(out, scriptText);
                    currentState=CHILD;
                  }break;
                case '-':
                    // "<%-" may start a JSP comment; the next character decides.
                    currentState=COMMENT_OPEN;
                    break;
                case '=':{//<%= ... %>
                    ServletSourceBuilder.appendLocation(out, this.describeLocation());
                    // The expression is trimmed and trailing semicolons are stripped, so "<%= x;
                    // %>" gives "x". An empty expression emits nothing.
                    String scriptText=unescapeEndMarker(scanner.readUntil("%>")).trim();
				        while(scriptText.endsWith(";"))
						{
						  scriptText = scriptText.substring(0,scriptText.length()-1);
						}
						if(scriptText.length()>0)
    						ServletSourceBuilder.appendExpression(out, scriptText);
                    currentState=CHILD;
                  }break;
                case '@':
                	// The directive is parsed from the scanner; afterwards text copying resumes.
                	this.translateDirective(containerObjectName,scanner,out, false,nestingLevel);
                	currentState=CHILD;                  	
                  break;
                default:{
                  // scriptlet
                    ServletSourceBuilder.appendLocation(out, this.describeLocation());
                    // The character after "<%" belongs to the scriptlet, so it is put in front of
                    // the rest. "<% i++; %>" gives " i++; ".
                    SourcePosition beginPos=this.locator.copy();
                    String scriptText=scanner.readUntil("%>");
  							scriptText=addLineMarkers(unescapeEndMarker(""+preChar+scriptText),beginPos);
                    ServletSourceBuilder.appendCode(out, scriptText);
                    currentState=CHILD;
                  }break;
               }// end of switch
             break;

          case COMMENT_OPEN:
                    switch(preChar)
                    {
                    case '-':
                        // skip the comment
                        scanner.readUntil("--%>");
                        break;
                    default:
      					// "<%-" followed by anything else is copied as template text.
      					bufferArray.append("<%-");
                        bufferArray.append(preChar);
                        break;
                    }// end of switch
                    currentState=CHILD;	
                 break;

        case CHILD:
            // Copies text up to the next '<'; reaching it moves the machine to OPEN.
            peekNext = this.copyTextUntilTag(scanner,bufferArray,out,peekNext);
            if(peekNext!=-1){
               currentState=OPEN;
            }
          break;

        case OPEN:
             switch(preChar){
               // '<' followed by whitespace is text. The whitespace is passed on as the first
               // character to copy.
               case '\t':
               case '\n':
               case '\r':
               case ' ':
                   bufferArray.append('<');
                   peekNext = this.copyTextUntilTag(scanner,bufferArray,out,peekNext);
                   if(peekNext!=-1){
                      currentState=OPEN;
                   }
                   break;
               case '%':
                   // "<%" starts a script element.
                   currentState=SCRIPT_OPEN;
                   break;
               case '/':{
						// At the top level (nestingLevel 0) no tag is open, so every "</" is copied
						// as template text rather than checked against an end tag.
						if(nestingLevel == 0)
						{
							// The '/' becomes the first character of the copied text.
							bufferArray.append('<');
							peekNext = this.copyTextUntilTag(scanner,bufferArray,out,peekNext);
							break;
						}
						StringBuffer sb = new StringBuffer(16);
						peekNext =scanner.readName(sb);							
						// "</jsp:" must close exactly endTagAt. For example, inside jsp:useBean,
						// "</jsp:useBean>" returns, and any other jsp: end tag is an error.
						if(sb.toString().equals("jsp") && peekNext == ':')
						{// end of a jsp tag
							sb.append((char)peekNext);
							int pk =  scanner.readName(sb);
							if( pk=='>'&& sb.toString().equals(endTagAt))
							{
								return;		
							}											
							throw new ParseException(	"need <"+endTagAt+"> but found <"
								+sb
								+(char)pk+describeLocation(),0);
						}
						// An end tag with a registered prefix must close endTagAt too; the pending
						// text is flushed before returning.
						if( this.taglibs.get(sb.toString()) != null && peekNext ==':')
						{// end of a custom tag
							sb.append((char)peekNext);
							int pk =  scanner.readName(sb);

							if(sb.toString().equals(endTagAt)  &&pk=='>')
							{
								if(bufferArray.length()!=0)
								{
									ServletSourceBuilder.appendText(out, bufferArray.toString());
								}
								bufferArray.setLength(0);
								return;
							}
							throw new ParseException(	"need <"+endTagAt+"> but found <"
								+sb
								+(char)pk+describeLocation(),0);
						}
					
						// Any other end tag, such as "</td>", is copied as text together with the
						// character after its name.
						bufferArray.append("</").append(sb.toString());
						bufferArray.append((char)peekNext);
                    	currentState=CHILD;
                  }break;
               case '<':
                   // For "<<", the first '<' is text and the state stays OPEN.
                   bufferArray.append('<');
                   break;
               case '\\':
                   currentState=ESCAPED_OPEN;
                   break;
			   default:
			        	// A name start goes to translateElement, which returns the last character
			        	// it consumed.
			        	peekNext = translateElement(containerObjectName,scanner,out,bufferArray,preChar,nestingLevel);						        	

			        	if(peekNext != -1)
			        	{
			        		// translateElement left this '<' as the last buffer character. It is
			        		// removed and treated as the start of a new tag, so "<a<%=x%>" keeps
			        		// "<a" and then sees "<%".
			        		if( peekNext == '<')
			        		{
				        	  	currentState = OPEN;
				        	  	bufferArray.setLength(bufferArray.length()-1);
			        		}else
			        		{
			        	 		currentState=CHILD;
		        			}
			  			}
                    break;
              }//end of switch(preChar)     
            break;

		case ESCAPED_OPEN:
			// "<\%" gives a literal "<%". For example, "<\%= x %>" appears in the page output as
			// "<%= x %>". Any other character keeps "<\".
			if(preChar=='%')
			{
				bufferArray.append("<");
			}else
			{
				bufferArray.append("<\\");
			}
			peekNext = this.copyTextUntilTag(scanner,bufferArray,out,preChar);
            if(peekNext!=-1)
            {
               currentState=OPEN;
            }           
		break;
        default:
            break;
        }// end of switch
        // A handler that reached end of input stops the loop.
        if(peekNext==-1)
        {
         break;
        }
    } //end of big while
		
    // Any text left in the buffer is flushed before returning.
    if(bufferArray.length()!=0){
      ServletSourceBuilder.appendText(out, bufferArray.toString());
    }
    bufferArray.setLength(0);
    
	// A nested body (nestingLevel > 0) that reaches end of input without its end tag is an error. A
	// static include passes a null endTagAt, so its end of file is normal.
	if(nestingLevel!=0 && endTagAt != null)
	{
		throw new ParseException("can't find end tag "+endTagAt +" at the end of file "+describeLocation(),0);
	}	   
	} 

	/**
	 * inserts a line marker comment with the jsp position before every
	 * non-empty line of the script except the first.
	 */
	final private String addLineMarkers(String scriptStr, SourcePosition beginPos)
	{
		// Extra capacity leaves room for the inserted markers.
		StringBuffer scriptBuffer = new StringBuffer(scriptStr.length()+1024);
		StringBuffer splitedLine = new StringBuffer();

		// first is cleared after the very first character, so it only applies when the script
		// starts with a newline, and that line is blank anyway.
		boolean first = true;
		for(int x = 0; x < scriptStr.length(); x++)
		{
		     char ch = scriptStr.charAt(x);
		     splitedLine.append(ch);
		     if( ch =='\n')
		     {
		  		String aLine = splitedLine.toString();
		  		if( !first && aLine.trim().length() >0 )
		  		{
		   			scriptBuffer.append(gzJspComponent.debugLinePrefix).append(beginPos.toString()).append(ServletSourceBuilder.lineSeparator);
		  		}
		  		scriptBuffer.append(aLine);
		  		splitedLine.setLength(0);
		  		// next line
		  		beginPos.advanceLine();
		      }
		      first = false;
		}
		// The last piece, with no newline, is appended without a marker.
		scriptBuffer.append(splitedLine.toString());

		return scriptBuffer.toString();
	}
	
	/**
	 * Appended to every ParseException message built here, so errors show the current file and
	 * line.
	 */
	private String describeLocation()
	{
		return locator.toString();
	}

  /**
   * Returns the value AttributeParser.parseAttributes returns. Callers compare it with '/', '>',
   * '%' and -1.
   */
  private final int readTagAttributes(MarkupScanner scanner,OrderedTable tbl)
     throws IOException{
      return readAttributesWithNames(scanner,tbl,null);
  }
  /**
   * Parses into a fresh table, which allValues[0] exposes when a holder is given. The stop
   * characters "/%" and useOldDelimiters are passed to the parser, so inside jsp:root attribute
   * expressions use the %=...% form.
   */
  private final int  readAttributesWithNames(MarkupScanner scanner,OrderedTable tbl,ValueStore[] allValues)
  	throws  IOException{
  	  OrderedTable nm = new OrderedTable();
  	  if(allValues!=null)
  	  {
  	  	allValues[0] = nm;
  	  }
      // Only the first value of each attribute goes into tbl. All values stay in allValues[0], which
      // the page directive uses to read every import.
      int rc= AttributeParser.parseAttributes(scanner,useOldDelimiters,-1,new StringBuffer(),nm,"/%");
      Enumeration enums=nm.keys();
      while(enums.hasMoreElements()){
      	String key=(String)enums.nextElement();
      	// Only the first recorded value of each attribute name is copied into tbl.
      	tbl.put(key,nm.getValue(key).getLines().firstElement());
	  }
	  return rc;
  }

    /**
     * Reads a directive's name and attributes once its introducer has been consumed. page
     * attributes set builder options; include translates another file in place; taglib registers a
     * prefix. Any other name is rejected.
     */
    private final void translateDirective(String containerObjectName,MarkupScanner scanner,
       ServletSourceBuilder out,boolean xmlSyntax,int nestingLevel)
        throws IOException,ParseException{
           StringBuffer name=new StringBuffer(16);
           int nextCh;
           // End of input while reading the name is an error.
           if( (nextCh=scanner.readName(name)) ==-1){
              throw new ParseException("unexpected end of file while parsing directive "+
              	 name+" "+describeLocation(),0);
           }
		   String directiveName = name.toString();
           OrderedTable tbl=new OrderedTable(3);
           ValueStore[] allValues = new ValueStore[1];

           nextCh=readAttributesWithNames(scanner,tbl,allValues);
           // "<%@ ... %>" must end with '%'; "<jsp:directive ... />" (xmlSyntax true) must end
           // with '/'.
           if(!xmlSyntax && nextCh!='%'){
              throw new ParseException("directive of type <% can't end with /> in "+describeLocation(),0);
           } else if(xmlSyntax && nextCh!='/'){
              throw new ParseException("directive of type <jsp:directive.include can't end with "+
                 (char)nextCh + " in "+describeLocation(),0);
           }
            
           // Each page attribute is handled by key; an unknown key is an error.
           if(directiveName.equals("page")){
              Enumeration keys=tbl.keys();
              while(keys.hasMoreElements())
			  {
                 String key=(String)keys.nextElement();
                 String val=(String)tbl.get(key);
                 
                 if("language".equals(key))
				 {
                    // language may be set once, and only "java" is accepted, in any letter case.
                    if(ServletSourceBuilder.getLanguage(out)!=null)
					{
                        throw new ParseException("language already set "+val+describeLocation(),0);
                    } else
					{   
                    	 ServletSourceBuilder.setLanguage(out, val);
                    	 if(!val.equalsIgnoreCase("java")){
                    	 throw new ParseException("language other then java not supported:"+ val+describeLocation(),0);
                    	 }
                    }
                 } else if("extends".equals(key))
				 {
                    // extends may be set once; its value is trimmed.
                    if(extendsSet)
					{
                        throw new ParseException("Extend attr already set "+describeLocation(),0);
                    } else
					{
                        extendsSet = true;
                        ServletSourceBuilder.setExtends(out, val.trim());
                    }
                 } else if(key.equals("session"))
				 {
                    // session may be set once. Only "false" changes the builder; any other value
                    // just marks the attribute as set.
                    if(out.sessionSet)
					{
                        throw new ParseException("Session attr already set "+describeLocation(),0);
                    }else
					{
                        out.sessionSet = true;
                        if(val.equals("false"))
						{
                            ServletSourceBuilder.setSession(out, false);
                        }
                    }
                 }else if(key.equals("buffer"))
				 {
					// The builder decides whether the buffer value is accepted; a false result is
					// reported as a repeated attribute.
					if( !out.setBufferSize( val ) )
					{
                        throw new ParseException(key+alreadySetMessage+describeLocation(),0);
                    }
                 }else if(key.equals("autoFlush"))
				 {	
					// Only "false" changes autoFlush; any other value leaves it as it is.
					if(val.equals("false"))
					{
                        ServletSourceBuilder.setAutoFlush(out, false);
                    }				
                 }else if(key.equals("isThreadSafe"))
				 {
					 if(val.equals("false"))
					 {
						ServletSourceBuilder.setThreadSafe(out, false);
					 }
                 }else if(key.equals("info"))
				 {
                    // info may be set once.
                    if(ServletSourceBuilder.getInfo(out)!=null)
					{
                        throw new ParseException(key+alreadySetMessage+describeLocation(),0);
                    }
                    ServletSourceBuilder.setInfo(out, val);
                 }else if(key.equals("errorPage"))
				 {
					if(ServletSourceBuilder.getErrorPage(out)!="null")
					{
                        throw new ParseException(key+alreadySetMessage+describeLocation(),0);
                    }
                    // The error page is stored as a quoted literal, so errorPage="err.jsp" is
                    // stored as "\"err.jsp\"".
                    ServletSourceBuilder.setErrorPage(out, "\""+val+"\"");
                 } else if(key.equals("isErrorPage"))
				 {
                    ServletSourceBuilder.setIsErrorPage(out, true);
                 }else if(key.equals("import"))
				 {
                    // Repeated import attributes are all read through allValues. Each import is
                    // also recorded in parent chunks, so translations sharing the tracker add it
                    // in parse.
                    Vector classNames=allValues[0].getValue(key).getLines();
				  	if( classNames!= null )
					{
					  for(int i = 0 ; i < classNames.size(); i ++ )
					  {
						 String className=(String)classNames.elementAt(i);
						 if(className==null) continue;
						 out.addImport(className);
						 IncludeTracker.getParentChunksOf(this.compileState).addElement(className);
					 } 
				  }
                 } else if(key.equals("pageEncoding"))
				 {
                     String fileEncoding=(String)tbl.get(key);
                     ServletSourceBuilder.setPageEncoding(out, fileEncoding);
                 } else if(key.equals("contentType"))
				 {
					 // contentType may be set once and becomes a response.setContentType call in
					 // the generated code.
					 if(contentTypeSet){
					   throw new ParseException("ContentType already set "+key+describeLocation(),0);
					 }
					 String val2 =(String)tbl.get(key);
					 contentTypeSet=true;
					 ServletSourceBuilder.setContentTypeCode(out, "response.setContentType(\""+val2+"\");"+ServletSourceBuilder.lineSeparator);                   
                 } else
                 {
					throw new ParseException("unsupported directive "+key+describeLocation(),0);
                 }// end of if
             }// end of while(keys.hasMoreElements())
           } else if(directiveName.equals("include"))
		   {
		   	// static include: the included file is translated in place
				String file =(String)tbl.get("file");
                if(file==null){
                    throw new ParseException("missing attribute 'file' in include "+describeLocation(),0);
                }
                     
               	// The file attribute is normalized by the current resource locator, which may
               	// already be resolved against an outer include.
               	String fileLoc = pageResources.normalizePath(file);
				Reader fileReader = null;
				InputStream fileStream =  pageResources.readResource(fileLoc);
				if( fileStream != null )
				{
					fileReader = new InputStreamReader(fileStream);
				} 

                // A resource that cannot be opened is a FileNotFoundException naming the path.
                if(fileReader==null){
                    throw new FileNotFoundException("Can't find include file "+fileLoc+describeLocation());
                }
               
				 // The position path reads "outer -->inner", so errors inside the include show how
				 // it was reached.
				 SourcePosition tagFileLocator = new SourcePosition(this, fileLoc,
					((SourcePosition)scanner.getListener()).getPath()+" -->"+fileLoc);
               MarkupScanner scanner2 = new MarkupScanner(fileReader,tagFileLocator);
               // The included path is recorded in the builder's included-file table.
               out.getIncludedFiles().put(fileLoc, "");
               IncludeTracker.setTopOf(this.compileState, fileLoc, tagFileLocator.toString());
               try{                                  
                 // Recursion is checked before the file is translated.
                 IncludeTracker.checkRecursionOf(this.compileState, fileLoc);
                   try{
                     // Recording the compiled include happens only when JspServletLoader is
                     // enabled; a failure there is logged and translation goes on.
                     if(JspServletLoader.enabled)
                     {
                          IncludeTracker.recordCompiledOf( this.compileState,fileLoc);
                     }
                   }catch(Throwable exx){
                          ServerLogger.logError("Warning: the staticly included file "+fileLoc+" is not compiled correctly "+nestingLevel, exx);
                   }
                   ResourceLocator bkResources=pageResources;                                                                 
                   try{
                       // Resources are resolved relative to the included file, so its own includes
                       // are relative to it. The locator is restored in the finally.
                       pageResources=pageResources.resolve(fileLoc);
                       // The include stack is pushed and popped around the body, even when
                       // translation throws.
                       IncludeTracker.getIncludeStackOf( compileState).addElement( new String[2] );
                       // A null end tag with nesting above 0 makes end of the included file a
                       // normal end.
                       this.translateBody(containerObjectName,scanner2,out,new StringBuffer(1024),null,nestingLevel+1);
                 }finally{
                     pageResources = bkResources;
                     IncludeTracker.getIncludeStackOf( compileState).removeElementAt( IncludeTracker.getIncludeStackOf( compileState).size()-1 );
                 }
               }finally{
                 // The reader is closed whatever happens in the include.
                 if(fileReader!=null) fileReader.close();
               }
            } else{
               // The remaining directive name must be taglib.
               if(!directiveName.equals("taglib")){
                 throw new ParseException("only page directive supported",0);
               }
               loadTaglib((String)tbl.get("uri"),(String)tbl.get("prefix"));
            }
    }
	/**
	 * Finds a TLD for the uri, parses it and registers it under prefix. Lookup tries classLoader
	 * with the mapped location or the uri, then the page resources, then the engine. When the
	 * engine supplies the library, the method returns at once. A .jar location is read for
	 * META-INF/taglib.tld.
	 */
	private final void loadTaglib(String a_taglibUri,String prefix) throws IOException,ParseException
	{
    	  // locate taglib file
          String taglibUri= a_taglibUri;
          String mappedLoc = taglibUriMapper.getTaglibLocation(taglibUri);

          InputStream tldStream;
          if(mappedLoc!=null){
          	// A mapped location takes precedence over the raw uri.
          	tldStream=classLoader.getResourceAsStream(mappedLoc);
           }else{
           	tldStream=classLoader.getResourceAsStream(taglibUri);
           }
           
          if(tldStream==null){
            // get taglib from the page resources
            if(mappedLoc!=null) taglibUri=mappedLoc;
            try
			{
          	    taglibUri = taglibUri.replace('\\','/');
          	    tldStream = pageResources.openResource( taglibUri );
            }catch( Exception  ex)
			{
				// A failure to open is printed and the stream stays null.
				ex.printStackTrace();
            }
          } 
		  
		  // let the engine provide the tag library
          if( tldStream == null && engineContext.loadTagLibraries( prefix, a_taglibUri,taglibs,false))
          {
 		  	 	return;
          }
          
          if(tldStream==null){
    		throw new IOException("taglib uri "+taglibUri +(mappedLoc==null?"":" mapped uri="+mappedLoc)+" not found ");
          }else{
          	try{
                  //handle jar file
                  boolean isJar=false;
                  // The jar test uses the mapped location if there is one, otherwise the uri, and
                  // ignores letter case.
                  if(mappedLoc!=null){
              		if(mappedLoc.toLowerCase().endsWith(".jar")){
                		isJar=true;
                    }
                  }else if(taglibUri.toLowerCase().endsWith(".jar")){
                    isJar=true;
                  }
                  if(isJar){
                    byte[] tldData=null;
          			  try{                    
                      // The jar stream is closed once the TLD entry has been read into memory.
                      tldData=JarLocator.readEntryBytes(tldStream,"META-INF/taglib.tld");
                    }finally
					{
                        tldStream.close();
                    }
                    if(tldData==null)
					{
                      	throw new IOException("taglib uri "+taglibUri +(mappedLoc==null?"":" mapped uri="+mappedLoc)+": can't find META-INF/taglib.tld in jar");
                    }                    
                    // The TLD bytes replace the jar stream, so the finally below closes the byte
                    // stream.
                    tldStream=new ByteArrayInputStream(tldData);
                  }
          		
          		// The library is parsed through classLoader, under this prefix and uri.
          		TldLibraryInfo t=new TldLibraryInfo(prefix,taglibUri,classLoader);
          		try
				{
          			// A ClassNotFoundException during parsing is ignored, and the library is still
          			// registered.
          			t.parse(new InputStreamReader(tldStream),taglibUri,null);
          		}
				catch(ClassNotFoundException ex2)
				{
				}
				// The key is the prefix string taken from the parsed library.
				taglibs.put(t.getPrefixString(),t);
  	     	}finally{
	        	tldStream.close();
        	}
          }		
	}
  /**
   * Paths not starting with '/' get pageDir in front, so "x.jsp" in "docs/" gives "docs/x.jsp".
   */
  private final String resolvePath(String path)
  {
	if(!path.startsWith("/"))
	{
	   path = pageDir+path;
    }
    return path;
  }
  
  /**
   * Drops each backslash that comes directly before a double quote, so a\"b gives a"b. Other
   * backslashes, and a trailing one, are kept.
   */
  private static final String unescapeQuotes(String s)
  {
	  StringBuffer retVal = new StringBuffer();
	  int len = s.length() - 1;
	  for (int i=0; i<=len; i++)
	  {
	     char c = s.charAt(i);       
	     if ((c == '\\') && (i != len) && (s.charAt(i+1) == '"'))
	     {
	        // in this case we don't put the escaping \
	     }
	     else
	     {
	        retVal.append(c);
	     }
	  }
	  return retVal.toString();
  }
  
  // turns every "%\>" into "%>"
  private static final String unescapeEndMarker(String toUnescape) {
  	String marker = "%\\>";
    StringBuffer tmpString = new StringBuffer();
    int lastPos=0;
    int newPos=0;

    while( -1 != (newPos = toUnescape.indexOf(marker, lastPos)) ) {
      // newPos points at '%'. The pre-increment includes it in the copy, and the second increment
      // skips the backslash. So "a%\>b" copies "a%" and then ">b".
      tmpString.append(toUnescape.substring(lastPos, ++newPos));
      lastPos=++newPos;
    }
    
    tmpString.append(toUnescape.substring(lastPos));
    return tmpString.toString();
  } 

  /**
   * A missing class becomes NoClassDefFoundError, an Error, so field initializers and the inline
   * caches can call this without a throws clause.
   */
  static Class loadClassNamed(String name){
  	try{
		return Class.forName(name);
	}catch(ClassNotFoundException  ex){
		throw new NoClassDefFoundError(ex.getMessage());
	}
  }
}
