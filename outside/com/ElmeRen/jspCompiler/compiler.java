/*
 * Translates a JSP page read from a stream into Java source fragments gathered in a
 * compiler$Result. parseBody scans the page with a small state machine, passes static text on in
 * chunks, and hands each "<%...%>" block, "<jsp:...>" action and tag-library tag to a method that
 * builds Java statements as strings using pageContext, request, response and out. Nested bodies
 * recurse through parseBody with a higher nesting level and the end tag name to stop at, and
 * statically included files are parsed into the same result. Shared per-instance state includes
 * dbgSrcInf (swapped while an included file is parsed), loaded tag libraries keyed by prefix, bean
 * classes keyed by useBean id, and two counters that keep generated variable names unique. The
 * typeConverters table and reflection on the target class decide how a string attribute is
 * converted to a setter's parameter type.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.clsLdr.gzJarClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.xmlCfg;
import com.ElmeRen.HttpSrv.jzHttpSrv;
import com.ElmeRen.util.tagReader;
import com.ElmeRen.util.tagReader$sourceInfo;

import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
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

final class compiler 
{
  /**
   * Current source position, read by lineInfo() for every error message; parseDirective replaces
   * it while an included file is parsed and restores it in a finally block, so errors point into
   * the file actually being read.
   */
  compiler$srcLineInfo dbgSrcInf;

  /**
   * Directory part of the page being compiled, ending in '/', or empty when the name has no slash;
   * prefixed to relative page paths of jsp:include and jsp:forward, both at compile time and in
   * generated code.
   */
  private String baseDir = "";
  
  /**
   * Used to load tag handler classes and bean classes and to find TLD resources, so it must see
   * the web application's classes, not only this compiler's.
   */
  private ClassLoader classLoader;
  private bJspServlet$FileResolver fileResolver;
  private final xmlCfg xmlConfig;

  /**
   * Incremented once per tag-library tag so every handler variable in the generated method has a
   * distinct name, e.g. prefix "c" and tag "out" first give "_jsp_Bajie_coutObj0", then
   * "_jsp_Bajie_coutObj1".
   */
  private int tagObjSeq=0;
  /**
   * Same role for the int that holds doStartTag's return value, e.g. "_jsp_Bajie_coutEval0"; kept
   * separate from tagObjSeq but advanced in step with it.
   */
  private int evalSeq=0;

  /**
   * Each entry pairs a class with the text a generated call uses to turn a String into it, such as
   * "Integer.parseInt(" and ")", and a cast such as "(int)". findConverter and emitSetter scan the
   * entries in this order and take the first class for which the target declares a one-argument
   * setter with that parameter type and whose transFunc is non-null, so String wins over any other
   * overload. The array entries carry null conversion text and are never chosen. Each ternary
   * fills one of the static Class fields at the end of the class through classForName.
   */
  private static final compiler$typeCnvCls typeConverters[] = {
        new compiler$typeCnvCls(compiler.stringClass==null?(compiler.stringClass=classForName("java.lang.String")):compiler.stringClass,"","",""),
        new compiler$typeCnvCls(boolean.class,"Boolean.valueOf(",").booleanValue()",""),
        new compiler$typeCnvCls(compiler.booleanWrapperClass==null?(compiler.booleanWrapperClass=classForName("java.lang.Boolean")):compiler.booleanWrapperClass,"Boolean.valueOf(",")",""),
        new compiler$typeCnvCls(char.class,"",".charAt(0)","(char)"),
        new compiler$typeCnvCls(compiler.characterWrapperClass==null?(compiler.characterWrapperClass=classForName("java.lang.Character")):compiler.characterWrapperClass,"new Character(",".charAt(0))",""),
        new compiler$typeCnvCls(byte.class,"Byte.parseByte(",")","(byte)"),
        new compiler$typeCnvCls(compiler.byteWrapperClass==null?(compiler.byteWrapperClass=classForName("java.lang.Byte")):compiler.byteWrapperClass,"Byte.valueOf(",")",""),
        new compiler$typeCnvCls(short.class,"Short.parseShort(",")","(short)"),
        new compiler$typeCnvCls(compiler.shortWrapperClass==null?(compiler.shortWrapperClass=classForName("java.lang.Short")):compiler.shortWrapperClass,"Short.valueOf(",")",""),
        new compiler$typeCnvCls(int.class,"Integer.parseInt(",")","(int)"),
        new compiler$typeCnvCls(compiler.integerWrapperClass==null?(compiler.integerWrapperClass=classForName("java.lang.Integer")):compiler.integerWrapperClass,"Integer.valueOf(",")",""),
        new compiler$typeCnvCls(long.class,"Long.parseLong(",")","(long)"),
        new compiler$typeCnvCls(compiler.longWrapperClass==null?(compiler.longWrapperClass=classForName("java.lang.Long")):compiler.longWrapperClass,"Long.valueOf(",")",""),
        new compiler$typeCnvCls(float.class,"Float.parseFloat(",")","(float)"),
        new compiler$typeCnvCls(compiler.floatWrapperClass==null?(compiler.floatWrapperClass=classForName("java.lang.Float")):compiler.floatWrapperClass,"Float.valueOf(",")",""),
        new compiler$typeCnvCls(double.class,"Double.parseDouble(",")","(double)"),
        new compiler$typeCnvCls(compiler.doubleWrapperClass==null?(compiler.doubleWrapperClass=classForName("java.lang.Double")):compiler.doubleWrapperClass,"Double.valueOf(",")",""),
        new compiler$typeCnvCls(compiler.booleanArrayClass==null?(compiler.booleanArrayClass=classForName("[Z")):compiler.booleanArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.booleanWrapperArrayClass==null?(compiler.booleanWrapperArrayClass=classForName("[Ljava.lang.Boolean;")):compiler.booleanWrapperArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.charArrayClass==null?(compiler.charArrayClass=classForName("[C")):compiler.charArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.characterWrapperArrayClass==null?(compiler.characterWrapperArrayClass=classForName("[Ljava.lang.Character;")):compiler.characterWrapperArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.byteArrayClass==null?(compiler.byteArrayClass=classForName("[B")):compiler.byteArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.byteWrapperArrayClass==null?(compiler.byteWrapperArrayClass=classForName("[Ljava.lang.Byte;")):compiler.byteWrapperArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.shortArrayClass==null?(compiler.shortArrayClass=classForName("[S")):compiler.shortArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.shortWrapperArrayClass==null?(compiler.shortWrapperArrayClass=classForName("[Ljava.lang.Short;")):compiler.shortWrapperArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.intArrayClass==null?(compiler.intArrayClass=classForName("[I")):compiler.intArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.integerWrapperArrayClass==null?(compiler.integerWrapperArrayClass=classForName("[Ljava.lang.Integer;")):compiler.integerWrapperArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.longArrayClass==null?(compiler.longArrayClass=classForName("[J")):compiler.longArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.longWrapperArrayClass==null?(compiler.longWrapperArrayClass=classForName("[Ljava.lang.Long;")):compiler.longWrapperArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.floatArrayClass==null?(compiler.floatArrayClass=classForName("[F")):compiler.floatArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.floatWrapperArrayClass==null?(compiler.floatWrapperArrayClass=classForName("[Ljava.lang.Float;")):compiler.floatWrapperArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.doubleArrayClass==null?(compiler.doubleArrayClass=classForName("[D")):compiler.doubleArrayClass,null,null,""),
        new compiler$typeCnvCls(compiler.doubleWrapperArrayClass==null?(compiler.doubleWrapperArrayClass=classForName("[Ljava.lang.Double;")):compiler.doubleWrapperArrayClass,null,null,""),        
  };


  /**
   * Maps the scope attribute of jsp:useBean to the Java expression text naming the matching
   * PageContext constant; scopeExpr rejects any other key.
   */
  private static final Hashtable scopeNames = new Hashtable(4);
  
  static {
    scopeNames.put("request", "javax.servlet.jsp.PageContext.REQUEST_SCOPE");
    scopeNames.put("page", "javax.servlet.jsp.PageContext.PAGE_SCOPE");
    scopeNames.put("session", "javax.servlet.jsp.PageContext.SESSION_SCOPE");
    scopeNames.put("application", "javax.servlet.jsp.PageContext.APPLICATION_SCOPE");
  }


  // gz:・数据成员
  private final Hashtable beanClasses = new Hashtable(16);  
  /**
   * Carries the bean declarations and imports passed to the constructor; parse replays the bean
   * list before the body, parseUseBean appends to it, and included files are registered through
   * its accessors.
   */
  private final compiler$parsingExtras parsingExtras;
  /**
   * Prefix to TagLibraryInfo, filled by loadTaglib when a taglib directive is parsed; handleTag
   * and parseBody look prefixes up here, so a tag whose prefix was never declared is copied
   * through as plain text rather than compiled.
   */
  private final Hashtable tagLibs = new Hashtable();
  
  /**
   *  构造
   **/
  public compiler(String curFile,
                  bJspServlet$FileResolver fileResolver,
                  ClassLoader classLoader,                  
                  xmlCfg xmlConfig,
                  Vector importList,
                  Vector beanList, 
                  Vector imppkgList,  
                  compiler$stCmpJsp cmpJsp
                  )
  {    
    this.fileResolver = fileResolver;
    this.classLoader = classLoader;
    this.xmlConfig = xmlConfig;
    // For "dir/sub/page.jsp" baseDir becomes "dir/sub/"; a name without '/' leaves it empty.
    this.baseDir = dirOf(curFile);   
    dbgSrcInf = new compiler$srcLineInfo(this, curFile);
    this.parsingExtras = new compiler$parsingExtras(cmpJsp,imppkgList);
    
    // Either list may be null; only non-null lists are handed to parsingExtras, which already
    // holds imppkgList from its constructor.
    if(importList!=null) {
      compiler$parsingExtras.setChildChunksOf(parsingExtras, importList);      
    }
    if(beanList!=null) {
      compiler$parsingExtras.setParentChunksOf(parsingExtras, beanList);
      }
    
  }  

  /**
   *  核心解析
   **/
  public compiler$Result parse(InputStream istrm) throws IOException, ParseException 
  {
    // One parse call produces one result; the instance keeps tag libraries, bean classes and
    // counters afterwards, so a second call on the same instance continues numbering and sees
    // earlier declarations.
    compiler$Result result = new compiler$Result();

    // Each stored bean declaration string is passed to appendCode before any page content, in
    // list order.
    for (int i = 0; i < parsingExtras.getBeanList().size(); i++) {
      compiler$Result.appendCode(result, (String) parsingExtras.getBeanList().elementAt(i));
    }

    for (int i = 0; i < parsingExtras.getImportList().size(); i++) {
      result.addImports((String) parsingExtras.getImportList().elementAt(i));
    }

    // Top-level call: the parent tag text "null" is what generated setParent calls of top-level
    // tags receive, endName is null and nesting is 0, so reaching end of file is normal and
    // "</..." sequences are kept as text.
    parseBody("null",istrm,result,new StringBuffer(32784), null,0);

    return result;
  }

  private static final String dirOf(String fileName)
  {
    // Only '/' counts as a separator; "a/b/c.jsp" gives "a/b/", and "c.jsp" gives "".
    int slash = fileName.lastIndexOf("/");

    if (slash == -1) { return ""; }

    return fileName.substring(0, slash + 1);
  }

  private static final void appendEscapedChar(StringBuffer buf, char ch) {
    // Escapes backslash, double quote, LF and CR for use inside a Java string literal; every other
    // char, including tab, is appended unchanged.
    switch (ch) {
      case '\\':
        buf.append("\\\\");
        return;
      case '"':
        buf.append("\\\"");
        return;
      case '\n':
        buf.append("\\n");
        return;
      case '\r':
        buf.append("\\r");
        return;
      default:
        buf.append(ch);
        return;
    }
  }

  /**
   *  <jsp:forward,<jsp:include用到
   **/
  private static final String urlEncode(final String s) 
  {
    // A null input yields the empty string instead of a "null" text.
    if (s == null) { return ""; }

    StringBuffer result = new StringBuffer(s.length() + 10);

    for (int i = 0; i < s.length(); ++i) 
    {
      char ch = s.charAt(i);

      switch (ch) 
      {
        // Only these three chars are encoded, as '%' plus lowercase hex with no padding: '"'
        // becomes "%22", '%' becomes "%25", '&' becomes "%26". Spaces, '=', '?' and non-ASCII
        // chars pass through unchanged.
        case '"':
        case '%':
        case '&':
          result.append('%');
          result.append(Integer.toHexString(ch));

          break;
        default:
          result.append(ch);
      }
    }

    return result.toString();
  }

  // copies plain text up to the next '<', flushing the buffer at line ends or when it grows large
  private int readText(InputStream istrm, StringBuffer buf, compiler$Result result,
                             int ch) throws IOException 
  {
    // The char passed in is appended before anything is read, so callers hand over the char they
    // already consumed; the loop stops at '<' (not appended) or end of file, and returns that
    // value.
    while (ch != '<') 
    {
      buf.append((char) ch);

      // Text is handed on per line, or once the buffer reaches 32784 chars, and the buffer is
      // cleared; a partial line can remain in buf on return and is flushed later by parseBody.
      if ((buf.length() >= 32784) || (ch == '\n')) 
      {
        compiler$Result.appendText(result, buf.toString());
        buf.setLength(0);
      }

      ch = tagReader.readOneByte(istrm, dbgSrcInf);

      if (ch == -1) { break; }
    }

    return ch;
  }

  private VariableInfo[] setTagAttributes(Class cls, String tagObj,
                                           TagInfo info,
                                           compiler$Result result,
                                           Hashtable tagAttrs)
    throws ParseException 
  {
    Enumeration attrKeys = tagAttrs.keys();    
    TagAttributeInfo[] attrInfoArray = info.getAttributes();
    TagData tagData = new TagData(tagAttrs);
    
    // Tag-level validation through the TagExtraInfo runs first, over all attributes as given; a
    // false result aborts compilation of the page.
    if((info.getTagExtraInfo() != null) && (!info.getTagExtraInfo().isValid(tagData))) 
    {
      throw new ParseException("Attribute validation failed for tag "+tagObj+" class "+info.getTagClassName()+lineInfo(),0);
    }

    // When the tag declares no attributes, no setter code is emitted; the TagExtraInfo's
    // scripting variables are still returned.
    if((attrInfoArray != null) && (attrInfoArray.length != 0)) 
    {
      for(int i = 0; i < attrInfoArray.length; i++) {
        // Every attribute the TLD marks required must be present; this check runs before any
        // setter is emitted, so a failure leaves no partial code.
        if((tagAttrs.get(attrInfoArray[i].getName()) == null) && (attrInfoArray[i].isRequired())) {
          throw new ParseException("Attribute "+ attrInfoArray[i].getName()+" is required but not found"+lineInfo(),0);
        }
      }

      while(attrKeys.hasMoreElements()) 
      {
        String key = (String) attrKeys.nextElement();
        TagAttributeInfo attrInfo = null;

        // Linear search of the declared attributes for the one whose name matches the supplied
        // key.
        for(int i = 0; i < attrInfoArray.length; i++) 
        {
          if(attrInfoArray[i].getName().equals(key)) {
            attrInfo = attrInfoArray[i];

            break;
          }
        }

        if(attrInfo == null) {
          throw new ParseException("Attribute "+key+" is not declared for tag "+info.getTagName()+lineInfo(),0);
        }

        String value = (String) tagAttrs.get(key);
        // Builds the JavaBeans setter name from the attribute name, e.g. "value" gives "setValue"
        // and a single-letter "x" gives "setX"; the rest of the name keeps its case.
        String keyUpper = ""+Character.toUpperCase(key.charAt(0));

        if(key.length() > 1) {
          keyUpper = keyUpper + key.substring(1);
        }

        String methodName = "set" + keyUpper;

        // 判断是否为运行时属性
        int scriptletStart = value.indexOf("<%=");
        int scriptletEnd = -1;
        if(scriptletStart>=0) scriptletEnd = value.lastIndexOf("%>");
        
        // Treated as a request-time value only when the TLD allows it and the text contains "<%="
        // followed later by "%>"; lastIndexOf means a value holding two expressions is taken from
        // the first "<%=" to the last "%>".
        if((attrInfo.canBeRequestTime()) && (scriptletStart >= 0) && (scriptletEnd > scriptletStart)) 
        {
          // Whole value is one expression, e.g. "<%= n %>" gives exprValue " n "; for a setter
          // taking int findConverter returns "(int)" and the emitted line is "obj.setN((int)( n
          // ));", while a String setter gives "obj.setN( n );".
          if((scriptletStart == 0) && (scriptletEnd == (value.length() - 2))) 
          {
            String exprValue = value.substring(scriptletStart + 3, scriptletEnd);
            String castChars = null;

            if((castChars = findConverter(cls, methodName)) == "") {
              compiler$Result.appendCode(result, "  "+tagObj+ "."+methodName+ "("+exprValue+ ");");
            } else {
              compiler$Result.appendCode(result, "  "+tagObj+ "."+methodName+ "("+castChars+ "("+exprValue+ "));");
            }
          } else {
            // Mixed text and expression, e.g. "id<%=i%>x" becomes obj.setName("id"+i+"x"); the
            // setter is called with a String regardless of its parameter type.
            String startStr = value.substring(0, scriptletStart);
            String endStr = value.substring(scriptletEnd + 2);
            String exprValue = value.substring(scriptletStart + 3, scriptletEnd);
            compiler$Result.appendCode(result, "  "+tagObj+ "."+methodName+ "(\""+startStr+ "\"+"+exprValue+ "+\""+endStr+ "\");");
          }
        } else {
          // Static values become a Java string literal with CR, LF and quotes escaped by
          // escapeForString.
          String escapedValue = escapeForString(value);
          compiler$Result.appendCode(result, "  "+tagObj+ "."+methodName+ "(\""+escapedValue+ "\");");
        }
      }

      // Variables described by the TagExtraInfo are returned for declareVars and assignVars;
      // without a TagExtraInfo the tag introduces none.
      TagExtraInfo extraInfo = info.getTagExtraInfo(); 

      if(extraInfo == null) { return null; }

      return extraInfo.getVariableInfo(tagData);
    }
    
    return info.getTagExtraInfo() == null ? null : info.getTagExtraInfo().getVariableInfo(tagData);
  }

  private final String findConverter(final Class cls, final String methodName) 
  {
    // Returns castCnvStr of the first converter class for which cls itself declares methodName
    // with that single parameter type; getDeclaredMethod ignores inherited methods and throws
    // NoSuchMethodException when none matches, which is swallowed. With no match the empty string
    // is returned and the caller adds no cast.
    Class [] parameters = new Class[1];      
    final int SIZE=typeConverters.length;
    for(int i = 0; i < SIZE; i++) 
    {
      try {
        parameters[0] = typeConverters[i].cls;

        if((cls.getDeclaredMethod(methodName, parameters) != null)
            && (typeConverters[i].transFunc != null)) 
        {        
          return (typeConverters[i].castCnvStr);
        }
      } catch(Exception e) {}
    }

    return "";
  }

  private void declareVars(int scope, VariableInfo[] infos, compiler$Result result, int nestLevel) 
  {
    // Emits, for each variable marked for declaration whose scope equals the requested one, a line
    // such as "String item=(String)pageContext.findAttribute(\"item\");". The scope values the
    // caller passes, 0, 1 and 2, are the VariableInfo NESTED, AT_BEGIN and AT_END constants.
    if(infos == null) { return; }
    final int SIZE=infos.length;
    for(int i = 0; i < SIZE; i++) 
    {
      VariableInfo info = null;
      if(!(info = infos[i]).getDeclare()) { continue; }

      if(info.getScope() != scope) { continue; }

      String declaration = info.getClassName() + " "
        + info.getVarName() + "=("
        + info.getClassName()
        + ")pageContext.findAttribute(\""
        + info.getVarName() + "\");";
      compiler$Result.appendCode(result, "    "+ declaration);
    }
  }

  private void assignVars(int scope, VariableInfo[] infos, compiler$Result result, int nestLevel) 
  {
    // Same selection as declareVars but emits only the assignment, refreshing a variable already
    // declared earlier so the generated code sees the value the tag handler stored in the page
    // context after each step.
    if(infos == null) { return; }

    final int SIZE=infos.length;
    for(int i = 0; i < SIZE; i++) 
    {
      VariableInfo info = null;
      if(!(info = infos[i]).getDeclare()) { continue; }

      if(info.getScope() != scope) { continue; }

      String assignment = info.getVarName() + "=("
        + info.getClassName()
        + ")pageContext.findAttribute(\""
        + info.getVarName() + "\");";
      compiler$Result.appendCode(result, "    "+assignment);
    }
  }

  int addTagLibTagCode(final String tagLibNmSpc, final String tagName,
                               final TagInfo info, final String parentTagObj,
                               final InputStream istrm,
                               final compiler$Result result, int ch,
                               final int nestLevel)
    throws IOException, ParseException 
  {
    // Handler variable name unique per page, built from prefix, tag name and tagObjSeq.
    String tagObj = "_jsp_Bajie_" + tagLibNmSpc + tagName + "Obj"
             + (tagObjSeq++);
    // Generated code creates the handler with its no-arg constructor and wires page context and
    // parent before any attribute setter runs, as the tag lifecycle requires.
    compiler$Result.appendCode(result, "  "+info.getTagClassName()+ " "+tagObj+ "=new "+info.getTagClassName()+"();");
    compiler$Result.appendCode(result, "  "+tagObj+".setPageContext(pageContext);");
    compiler$Result.appendCode(result, "  "+tagObj+".setParent("+parentTagObj+");");

    // Closing tag text the nested parseBody must meet, e.g. "c:forEach".
    String endTagName = tagLibNmSpc + ":" + tagName;    
    compiler$OrderedHashtable tagAttrs = new compiler$OrderedHashtable();

    // ch is the delimiter readWord returned after the tag name; end of file here means the page
    // ends inside the start tag.
    if(ch == -1) 
    {
      throw new ParseException("unexpected end of file while parsing tag prefix "+tagLibNmSpc
              + " tag name "+tagName+lineInfo(),0);
    }

    // "/>" right after the name marks an empty tag and ch is normalised to '/'; '>' means a body
    // follows; anything else starts the attribute list.
    if((ch == '/') || (ch == '>')) 
    {
      if(ch == '/') 
      {
        int readCh = tagReader.readOneByte(istrm,dbgSrcInf);

        if(readCh != '>') 
        {
          throw new ParseException("expecting '>' but found "
            +(char)readCh+" while parsing tag prefix "+tagLibNmSpc
            +" tag name "+tagName+lineInfo(),0);
        }        

        ch = '/';
      }
    } else {
      ch = parseAttrs(istrm, tagAttrs);
    }

    // After attributes, only '/' (self-closing) or '>' (body follows) is accepted; parseAttrs may
    // also return '%' or -1, which both fail here.
    if((ch != '/') && (ch != '>')) 
    {
      throw new ParseException("expecting '/>' after parsing tag prefix "+tagLibNmSpc+" name "+tagName+lineInfo(),0);
    }

    Class tagClass = null;

    // The handler class is loaded at compile time so setter parameter types and the BodyTag or
    // IterationTag interfaces can be examined by reflection.
    try {
      tagClass = classLoader.loadClass(info.getTagClassName());
      if(tagClass == null){
        throw new ParseException("Can't load class "+info.getTagClassName()+lineInfo(),0);
      }
    } catch (Exception e) {      
      throw new ParseException("Can't load class "+info.getTagClassName()+e+lineInfo(),0);
    }    

    VariableInfo[] infos = setTagAttributes(tagClass, tagObj, info, result, tagAttrs);

    String evalVar = "_jsp_Bajie_" + tagLibNmSpc + tagName + "Eval"
             + evalSeq;
    evalSeq+=1;
    
    // AT_BEGIN variables are declared before the try block so they remain in scope for the rest of
    // the generated method after this tag.
    declareVars(1, infos, result, nestLevel);

    compiler$Result.appendCode(result, "  try{");
    compiler$Result.appendCode(result, "    int "+evalVar+"="+tagObj+".doStartTag();");
    compiler$Result.appendCode(result, "    {");
    // NESTED variables are declared inside the inner block, so they exist only while this tag's
    // body code runs; AT_BEGIN ones get their value after doStartTag.
    declareVars(0, infos, result, nestLevel);
    assignVars(1, infos, result, nestLevel);

    String safeTagObj = tagObj;

    // BodyTag is tested before IterationTag because in the javax.servlet.jsp.tagext API BodyTag
    // extends IterationTag; reversing the branches would send body tags to the iteration branch
    // and skip pushBody and setBodyContent.
    if ((bodyTagClass == null ? (bodyTagClass = classForName("javax.servlet.jsp.tagext.BodyTag")) : bodyTagClass)
        .isAssignableFrom(tagClass)) 
    {
      // Generated code rejects EVAL_BODY_INCLUDE at run time; otherwise, unless SKIP_BODY was
      // returned, it pushes a body, hands it to the handler, calls doInitBody and repeats the body
      // while doAfterBody returns EVAL_BODY_TAG, popping the body in a finally block so out is
      // restored even when the body throws.
      compiler$Result.appendCode(result, "    if("+evalVar+"== Tag.EVAL_BODY_INCLUDE)\r\n"+
             "      throw new JspTagException(\"Since tag handler class "+info.getTagClassName()+" implements BodyTag, it can't return Tag.EVAL_BODY_INCLUDE\");");      
      compiler$Result.appendCode(result, "    if ("+evalVar+" != Tag.SKIP_BODY) {");
      compiler$Result.appendCode(result, "      try{");
		  
      compiler$Result.appendCode(result, "        if ("+evalVar+" != Tag.EVAL_BODY_INCLUDE) {");
      compiler$Result.appendCode(result, "          out = pageContext.pushBody();");
      compiler$Result.appendCode(result, "          "+safeTagObj+".setBodyContent((BodyContent) out);");
      compiler$Result.appendCode(result, "        }");
      compiler$Result.appendCode(result, "        "+safeTagObj+".doInitBody();");
      compiler$Result.appendCode(result, "        do {");
      assignVars(1, infos, result, nestLevel);
      assignVars(0, infos, result, nestLevel);

      // Only a tag closed with '>' has body text to parse; for "/>" the emitted do-while loop
      // contains just the variable refresh lines.
      if (ch == '>') 
      {
        parseBody(safeTagObj, istrm,result,new StringBuffer(2048), endTagName, nestLevel + 1);
      }
      compiler$Result.appendCode(result, "        }while("+safeTagObj+".doAfterBody() == BodyTag.EVAL_BODY_TAG);");
      assignVars(1, infos, result, nestLevel);
      assignVars(0, infos, result, nestLevel);
      compiler$Result.appendCode(result, "      }finally{");
      compiler$Result.appendCode(result, "      if ("+evalVar+" != Tag.EVAL_BODY_INCLUDE)\r\n"+
                      "        out = pageContext.popBody();");
      compiler$Result.appendCode(result, "      }");
      compiler$Result.appendCode(result, "    }");
    } else if ((iterationTagClass == null ? (iterationTagClass = classForName("javax.servlet.jsp.tagext.IterationTag")) : iterationTagClass)
        .isAssignableFrom(tagClass)) {
      compiler$Result.appendCode(result, "    if ("+evalVar+" != Tag.SKIP_BODY) {");
      compiler$Result.appendCode(result, "    do{");

      if (ch == '>') 
      {
        compiler$Result.appendCode(result, "    if("+evalVar+"== Tag.EVAL_BODY_INCLUDE)\r\n"+"    {");
        parseBody(safeTagObj, istrm, result,
                       new StringBuffer(2048), endTagName,
                       nestLevel + 1);
        compiler$Result.appendCode(result, "    }");
      }

      compiler$Result.appendCode(result, "    }while("+safeTagObj+".doAfterBody() == IterationTag.EVAL_BODY_AGAIN);");
      compiler$Result.appendCode(result, "    }");
      assignVars(1, infos, result, nestLevel);
      assignVars(0, infos, result, nestLevel);
    } else if (ch == '>') {
      compiler$Result.appendCode(result, "    if("+evalVar+"== Tag.EVAL_BODY_INCLUDE)\r\n"+"    {");
      parseBody(safeTagObj, istrm, result,new StringBuffer(2048), endTagName,nestLevel + 1);
      compiler$Result.appendCode(result, "    }");
    }

    // SKIP_PAGE from doEndTag makes the generated method return at once; the finally block still
    // calls release on the handler.
    compiler$Result.appendCode(result, "    if("+safeTagObj+".doEndTag() == Tag.SKIP_PAGE)\r\n"+
            "      return;");
    assignVars(1, infos, result, nestLevel);
    assignVars(0, infos, result, nestLevel);
    compiler$Result.appendCode(result, "    }");    
    compiler$Result.appendCode(result, "  }finally{");    
    compiler$Result.appendCode(result, "  "+safeTagObj+".release();");
    compiler$Result.appendCode(result, "  }");
    // AT_END variables are declared after the try block, so page code after the tag can use them.
    declareVars(2, infos, result, nestLevel);

    // Returns '/' or '>'; handleTag passes it up and parseBody only checks that it is not -1.
    return (ch);
  }

  private int handleTag(String parentTagObj, 
                              InputStream istrm,
                              compiler$Result result,
                              StringBuffer buf, 
                              int ch,
                              int nestingLevel) throws IOException, ParseException 
  {
    // ch is the first char after '<'; it starts the word so the prefix can be recognised.
    StringBuffer strBuf = new StringBuffer(64);

    strBuf.append((char) ch);

    int readCh = tagReader.readWordNoSkip(istrm, strBuf, dbgSrcInf);
    String str = strBuf.toString();

    // Not of the form "prefix:..." (or an empty word): the consumed text is put back as page text,
    // e.g. "<div>" gives word "div" and delimiter '>', so "<div>" is appended to buf and '>'
    // returned.
    if ((readCh != ':') || (strBuf.length() == 0)) 
    {
      buf.append("<" + str);

      if (readCh != -1) {
        buf.append((char) readCh);
      }

      return readCh;
    }

    strBuf.setLength(0);

    // Pending text is flushed before any generated code so the output keeps the page order.
    if (buf.length() != 0) 
    {
      compiler$Result.appendText(result, buf.toString());
    }

    buf.setLength(0);

    if (!str.equals("jsp")) 
    {
      TagLibraryInfo info = null;

      // Unknown prefix: the text goes back into the now empty buffer and the tag is treated as
      // markup, e.g. "<x:y>" when no taglib declared "x".
      if ((info = (TagLibraryInfo) tagLibs.get(str)) == null) {
        buf.append("<" + str);

        if (readCh != -1) {
          buf.append((char) readCh);
        }

        return readCh;
      }
      
      // Tag name after the colon; readCh becomes the delimiter that addTagLibTagCode expects as
      // its ch argument.
      readCh = tagReader.readWord(istrm, strBuf, dbgSrcInf);
      String tagNm = strBuf.toString();

      TagInfo tinfo;
      // A known prefix with a tag name its library does not define is a compile error rather than
      // text.
      if ((tinfo = info.getTag(tagNm)) == null) 
      {
        throw new ParseException(" prefix "+ str+ " tag name "+tagNm+ " not found"+lineInfo(),0);
      }

      readCh = addTagLibTagCode(str, tagNm, tinfo,parentTagObj, istrm, result, readCh, nestingLevel);

      return readCh;
    } else {
      // Standard actions; the action name is read and the stream stays right after it for the
      // handler of that action.
      readCh = tagReader.readWord(istrm, strBuf, dbgSrcInf);
      str = strBuf.toString();

      if(readCh == -1) 
      {
        throw new ParseException("unexpected end of file parsing jsp tag "+lineInfo(),0);
      }

      strBuf.setLength(0);

      if (str.equals("include")) 
      {
        parseForwardOrInclude(istrm, strBuf, result, str);
      } else if (str.equals("forward")) {
        parseForwardOrInclude(istrm, strBuf, result, str);
      } else if (str.equals("useBean")) {
        parseUseBean(parentTagObj, istrm, result, buf, nestingLevel);
      } else if (str.equals("setProperty")) {
        parseSetProperty(istrm, result);
      } else if (str.equals("getProperty")) {
        parseGetProperty(istrm, result);
      } else if (str.equals("directive")) {
        parseDirective(parentTagObj, istrm, result, nestingLevel);
      } else if (str.equals("declaration")) {
        // Body up to "</jsp:declaration>" with each "%\>" turned back into "%>", passed to
        // appendDeclaration with a line break added; scriptlet and expression below use the same
        // unescaping but pass their text to appendCode and appendExpression.
        String cnt = tagReader.getTagCnt(istrm, "</jsp:declaration>", dbgSrcInf);
        cnt = unescapeJspEnd(cnt);
        compiler$Result.appendDeclaration(result, cnt+compiler$Result.CRLF);
      } else if (str.equals("scriptlet")) {
        String cnt = tagReader.getTagCnt(istrm, "</jsp:scriptlet>", dbgSrcInf);
        cnt = unescapeJspEnd(cnt);
        compiler$Result.appendCode(result, cnt+compiler$Result.CRLF);
      } else if (str.equals("expression")) {
        String cnt = tagReader.getTagCnt(istrm, "</jsp:expression>", dbgSrcInf);
        cnt = unescapeJspEnd(cnt);
        compiler$Result.appendExpression(result, cnt);
      } else if (str.equals("cdata")) {
        String cnt = tagReader.getTagCnt(istrm, "</jsp:cdata>", dbgSrcInf);
        compiler$Result.appendText(result, cnt);
      } else if (str.equals("plugin")) {
        parsePlugin(istrm, result);
      } else {
        throw new ParseException("<jsp:"+str+" not supported"+lineInfo(),0);
      }

      // The value returned is the delimiter after the action name, not where the action's own
      // parsing ended; parseBody only tests it against -1.
      return readCh;
    }
  }

  /**
   *  <jsp:plugin
   **/
  private void parsePlugin(InputStream istrm, compiler$Result result) throws IOException, ParseException 
  {
    compiler$OrderedHashtable parms = new compiler$OrderedHashtable(3);
    String javaClz=null;
    String DEF_MOZ_PLUGIN = "http://java.sun.com/products/plugin/1.2/plugin-install.html";
    String DEF_IE_PLUGIN =  "http://java.sun.com/products/plugin/1.2/jinstall-12-win32.cab#Version=1,2,0,0";

    // Plugin attributes such as type, code, codebase, width, height and jreversion; '/' means
    // there is no body.
    char c = (char) parseAttrs(istrm, parms);

    String fallbackClass = "";
    Hashtable params = new Hashtable();

    if(c != '/') 
    {
      // The body is read with its own compiler$srcLineInfo built from the current position text,
      // and then read again in two forms: tagcnt as a String for searching and strbuf as a stream
      // for getTagCnt.
      compiler$srcLineInfo info = new compiler$srcLineInfo(this, dbgSrcInf.debugGetCurLineInfoStr());
      String tagcnt = tagReader.getTagCnt(istrm, "</jsp:plugin>", info);
      StringBufferInputStream strbuf = new StringBufferInputStream(tagcnt);

      // Each pass takes the text before the next "<jsp:params>" (or all that is left), looks for a
      // fallback in it until one is found, then parses the following params block. For
      // "<jsp:fallback>no</jsp:fallback><jsp:params><jsp:param name=\"a\"
      // value=\"1\"/></jsp:params>" the first pass gives fallback "no" and params {a=1}; the
      // second finds no marker and ends.
      while (true) 
      {
        int x;
        String cnt;

        if ((x = tagcnt.indexOf("<jsp:params>")) >= 0) {
          cnt = tagReader.getTagCnt(strbuf, "<jsp:params>", info);
        } else {
          cnt = tagcnt;
        }

        if(fallbackClass.equals("")) {
          fallbackClass = fallbackOf(cnt,info);
        }

        if (x < 0) {
          break;
        }

        tagcnt = tagcnt.substring(x + "<jsp:params>".length());
        cnt = tagReader.getTagCnt(strbuf, "</jsp:params>", info);
        parseParams(cnt, params);
      }
    }

    String version="";
    // jreversion "1.2" gives "version=1.2", appended to the applet MIME type in both branches.
    if ((javaClz = (String) parms.get("jreversion")) != null) {
        version = "version="+javaClz;
    }

    String height = (String) parms.get("height");
    String width = (String) parms.get("width");
    String code = (String) parms.get("code");
    String codebase = (String) parms.get("codebase");
    
    // code and codebase are required; width and height are optional and left out when absent.
    if (code == null || codebase == null) {
      throw new ParseException("code or codebase missing code="+
                                   code + ":codebase="+codebase+lineInfo(),0);
    }

    // 上面这么长一段只是得到一堆参数，下面才生成代码
    fallbackClass = fallbackClass.trim();
    String pluginUrl = DEF_MOZ_PLUGIN;
    String iePluginUrl = DEF_IE_PLUGIN;
    // The generated block chooses markup at run time from the User-Agent header: a missing header
    // or one without the tested marker gets an EMBED element, others an OBJECT element.
    compiler$Result.appendCode(result, "{");
    compiler$Result.appendCode(result, "String __jspUserAgent=request.getHeader(\"User-Agent\");");
    compiler$Result.appendCode(result, "if( (__jspUserAgent==null) || (__jspUserAgent.indexOf(\"MSIE\")<0) ){");
    {
      StringBuffer buf = new StringBuffer();

      // Quotes in this markup are already written as backslash-quote pairs, unlike the raw text
      // readText collects.
      buf.append("<EMBED type=\\\"application/x-java-applet;");
      if (version != null) { buf.append(version); }
      buf.append("\\\"");
      if (width != null) {
        buf.append(" width=\\\"" + width + "\\\" ");
      }
      if (height != null) {
        buf.append(" height=\\\"" + height + "\\\" ");
      }
      buf.append(" code=\\\"" + code + "\\\"");
      buf.append(" codebase=\\\"" + codebase + "\\\"");
      
      // A jsp:param named nspluginurl replaces the default plug-in page; the same key also stays
      // in params and is emitted as a PARAM in the other branch.
      if((javaClz = (String) params.get("nspluginurl")) != null) {
        pluginUrl = javaClz;
      }

      buf.append(" pluginspage=\\\"" + pluginUrl + "\\\">");

      compiler$Result.appendText(result, buf.toString());
      compiler$Result.appendText(result, "<NOEMBED>");
      compiler$Result.appendText(result, fallbackClass);
      compiler$Result.appendText(result, "</NOEMBED></EMBED>");
    }
    compiler$Result.appendCode(result, "}else{");
    {
      StringBuffer buf = new StringBuffer();

      // Fixed classid value; the codebase attribute of this element is the plug-in download
      // location, while the applet's own codebase goes into a PARAM.
      buf.append("<OBJECT classid=\\\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\\\"");

      if (width != null) {
        buf.append(" width=\\\"" + width + "\\\" ");
      }
      if (height != null) {
        buf.append(" height=\\\"" + height + "\\\" ");
      }

      if((javaClz = (String) params.get("iepluginurl")) != null) {
        iePluginUrl = javaClz;
      }

      buf.append(" codebase=\\\"" + iePluginUrl + "\\\">");

      compiler$Result.appendText(result, buf.toString() );
      buf.setLength(0);
      buf.append("<PARAM NAME=\\\"type\\\" VALUE=\\\"application/x-java-applet;");
      buf.append(version+ "\\\">");
      compiler$Result.appendText(result, buf.toString());
      compiler$Result.appendText(result, "<PARAM NAME=\\\"code\\\" VALUE=\\\"" + code + "\\\">");
      compiler$Result.appendText(result, "<PARAM NAME=\\\"codebase\\\" VALUE=\\\"" + codebase + "\\\">");
      
      // Every jsp:param becomes a PARAM element; the order follows Hashtable enumeration, not the
      // order in the page.
      Enumeration keys=params.keys();
      
      while(keys.hasMoreElements()){
        String param=(String)keys.nextElement();
        String value=(String)params.get(param);
        compiler$Result.appendText(result, "<PARAM NAME=\\\"" + param + "\\\" VALUE=\\\"" + value + "\\\">");  
      }     
      
      compiler$Result.appendText(result, fallbackClass);
      compiler$Result.appendText(result, "</OBJECT>");
    }
    compiler$Result.appendCode(result, "}");
    compiler$Result.appendCode(result, "}");
  }

  private String fallbackOf(String cnt, tagReader$sourceInfo info) throws IOException 
  {
    // Returns the text between the first "<jsp:fallback>" and the first "</jsp:fallback>", e.g.
    // "<jsp:fallback>none</jsp:fallback>" gives "none"; no start tag gives "", and a start tag
    // without an end tag throws IOException.
    int startPos = -1;
    int endPos = -1;
    final String startTag="<jsp:fallback>";

    if ((startPos = cnt.indexOf(startTag)) >= 0) 
    {
      if ((endPos = cnt.indexOf("</jsp:fallback>")) >= 0) 
      {
        return (cnt.substring(startPos + (startTag.length()), endPos));
      } else{ throw new IOException("can't find tag </jsp:fallback> "+ info); }
    }

    return "";
  }

  private String escapeForString(final String s) 
  {
    // Escapes CR, LF, double quote and backslash, like appendEscapedChar.
    final int SIZE=s.length();
    StringBuffer result = new StringBuffer(SIZE+64);
    for (int i = 0; i < SIZE; ++i) 
    {
      switch (s.charAt(i)) 
      {
        case '\r':
          result.append("\\r");

          break;
        case '\n':
          result.append("\\n");

          break;
        case '"':
          result.append("\\\"");

          break;
        case '\\':
          result.append("\\\\");

          break;
        default:
          result.append(s.charAt(i));

          break;
      }
    }

    return result.toString();
  }

  private void parseSetProperty(InputStream istrm, compiler$Result result) 
    throws IOException, ParseException 
  {
    // jsp:setProperty must be self-closing; a body or "%>" end is rejected.
    compiler$OrderedHashtable parms = new compiler$OrderedHashtable(3);
    char c = (char) parseAttrs(istrm, parms);

    if (c != '/') 
    {
      throw new ParseException("directive of type <jsp:setProperty can't end with "
       +c+", it must ends with />"+lineInfo(),0);
    }

    String beanName = (String) parms.get("name");
    String prop = (String) parms.get("property");
    String paramV = (String) parms.get("param");
    String valueV = (String) parms.get("value");

    if (beanName == null || prop == null)
      throw new ParseException("jsp:setProperty: name or property is null "+lineInfo(),0);

    // param and value are mutually exclusive.
    if ((paramV != null) && (valueV != null)) 
    {
      throw new ParseException("jsp:setProperty: can't use both param and value "+lineInfo(),0);
    }
    // Without param or value the request parameter of the same name is used, e.g. property="age"
    // reads request.getParameter("age").
    if((paramV == null) && (valueV == null)) 
    {
      paramV = prop;
    } else if (prop.equals("*")) {
      throw new ParseException("jsp:setProperty: can't have param or value for "+beanName+" "+prop+lineInfo(),0);
    }
    
    // gz:检测该bean是否存在
    Class cls;
    // The bean must have been declared by an earlier jsp:useBean in this compilation, since
    // parseUseBean fills beanClasses; the class found here drives setter lookup at compile time.
    if((cls = (Class) beanClasses.get(beanName)) == null) {
      throw new ParseException("jse:setProperty: class "+beanName+" not found"+lineInfo(),0);
    }

    compiler$Result.appendCode(result, "{");
    // Generated block: the bean is fetched by name from any scope; _jspArgType is declared here
    // because the reflection code emitted for "*" uses it.
    compiler$Result.appendCode(result, "  Object _jspBjTmpObj=pageContext.findAttribute(\""+beanName+"\");");
    compiler$Result.appendCode(result, "  Class [] _jspArgType=new Class[1];");

    // For "*", generated code loops over all request parameter names at run time and sets each
    // through reflection; a parameter with no matching String setter is logged and skipped instead
    // of failing the request.
    if (prop.equals("*")) 
    {
      compiler$Result.appendCode(result, "  {");
      compiler$Result.appendCode(result, "    Enumeration _jspBjEnu=request.getParameterNames();");
      compiler$Result.appendCode(result, "    if(_jspBjEnu != null) {");
      compiler$Result.appendCode(result, "      while(_jspBjEnu.hasMoreElements()) {");      
      compiler$Result.appendCode(result, "        String prop = (String) _jspBjEnu.nextElement();");
      compiler$Result.appendCode(result, "        String val = request.getParameter(prop);");
      compiler$Result.appendCode(result, "        try{");
      emitSetViaReflection(result, "_jspBjTmpObj", "prop", "val");
      compiler$Result.appendCode(result, "        }catch(Exception _jspBjEnuLoopE){");
      compiler$Result.appendCode(result, "            System.out.println(\"Can't map prop \"+prop);");
      compiler$Result.appendCode(result, "            continue;");
      compiler$Result.appendCode(result, "        }");
      compiler$Result.appendCode(result, "      }");
      compiler$Result.appendCode(result, "    }");
      compiler$Result.appendCode(result, "  }");
    } else {
      // Setter name from the property, e.g. "age" gives "setAge"; an empty property leaves just
      // "set".
      String methodName = "set";

      if (prop.length() > 0) 
      {
        char[] chrs = prop.toCharArray();

        chrs[0] = Character.toUpperCase(chrs[0]);
        methodName = methodName + new String(chrs);
      }

      // 到这里，这就是具体的属性设置
      if (valueV != null) 
      {
        // A value written as "<%=expr%>" passes the expression text directly to the setter, with
        // no conversion.
        if (valueV.startsWith("<%=") && valueV.endsWith("%>")) 
        {
          emitSetter(result, beanName, null, cls, methodName,
                         valueV.substring(3, valueV.length() - 2));
        } else {
          // A literal value is placed between quotes in a local String and then converted like a
          // request parameter, e.g. value="42" for setAge(int) gives
          // "setAge(Integer.parseInt(_jspSetVal))".
          compiler$Result.appendCode(result, "  String _jspSetVal=\""+escapeForString(valueV)+"\";");          
          emitSetter(result, beanName, "_jspSetVal", cls, methodName, null);
        }
      } else {
        compiler$Result.appendCode(result, "  String _jspSetVal=request.getParameter(\""+paramV+"\");");        
        emitSetter(result, beanName, "_jspSetVal", cls, methodName, null);
      }
    }

    compiler$Result.appendCode(result, "}");
  }

  private String capitalize(String str)
  {
    // Upper-cases the first char only, e.g. "name" gives "Name"; an empty string makes chrs[0]
    // throw ArrayIndexOutOfBoundsException.
    char[] chrs = str.toCharArray();

    chrs[0] = Character.toUpperCase(chrs[0]);

    return new String(chrs);
  }

  private void emitCapitalizeName(compiler$Result result, String name) 
  {
      // Emits run-time code that does the same upper-casing on the String variable named by name
      // and reassigns it, inside its own block so __jspBeanNameCnv does not clash with other
      // generated names.
      compiler$Result.appendCode(result, "  {");
      compiler$Result.appendCode(result, "      char[] __jspBeanNameCnv="+name+".toCharArray();");
      compiler$Result.appendCode(result, "      __jspBeanNameCnv[0]=Character.toUpperCase(__jspBeanNameCnv[0]);");
      compiler$Result.appendCode(result, "      "+name+"=new String(__jspBeanNameCnv);");      
      compiler$Result.appendCode(result, "  }");
  }

  private void emitSetViaReflection(compiler$Result result, String objName, String prop, String value)
    throws ParseException 
  {
      // Generated code looks up a public method "set"+Name taking exactly one String, declared on
      // the bean's run-time class or inherited, and invokes it; it relies on _jspArgType
      // from the block parseSetProperty opened, and the capitalisation must come before the lookup
      // so "age" finds "setAge".
      String idx="0";
      compiler$Result.appendCode(result, "    Object _jspBjTmpArg[]=new Object[1];");
      compiler$Result.appendCode(result, "    _jspArgType["+idx+"]=String.class;");
      compiler$Result.appendCode(result, "    java.lang.reflect.Method _jspTmpMed=null;");      
      emitCapitalizeName(result, prop);
      compiler$Result.appendCode(result, "      _jspTmpMed="+objName+".getClass().getMethod(\"set\"+"+prop+",_jspArgType);");      
      compiler$Result.appendCode(result, "      _jspBjTmpArg["+idx+"]="+value+";");      
      compiler$Result.appendCode(result, "    _jspTmpMed.invoke("+objName+",_jspBjTmpArg);");
  }

  private void emitSetter(compiler$Result result, String objName, String value, Class cls, String name, String expr)
    throws ParseException
  {
    boolean haveMethod = false;
    Class [] parms = new Class[1];
    String parm = value;
    
    // With a value variable, the first converter type for which cls declares the setter decides
    // the wrapping: setAge(int) gives "Integer.parseInt(_jspSetVal)", a String setter keeps
    // "_jspSetVal". getMethod also finds public setters inherited from superclasses.
    if(expr == null) 
    {
      for(int i = 0; i < typeConverters.length; i++) 
      {
        try {
          parms[0] = typeConverters[i].cls;

          if((cls.getMethod(name, parms) != null) 
              && (typeConverters[i].transFunc != null)) 
          {
            haveMethod = true;
            parm = typeConverters[i].transFunc + value+ typeConverters[i].tranEnd;

            break;
          }
        } catch(Exception e) {               
        }
      }
    } else {
      // With an expression, the setter is not checked by name; any declared method on cls counts,
      // and the expression is passed unconverted.
      try {
        Method[] methods;
        if(((methods = cls.getDeclaredMethods()) != null)&& (methods.length > 0)) {
          haveMethod = true;
        }
      } catch (Exception e) {}
    }

    // No usable setter found: compilation stops here rather than producing code that would not
    // compile.
    if(!haveMethod) {
      throw new ParseException("jse:setProperty: can't find method "+name
                +" for class  "+ cls+" "+lineInfo(),0);
    }

    String methodName = name.trim();    

    // 有value的情况，就做成 bktest.setData(v1)
    if(value != null) {
      // value set means parm holds the converted form; otherwise the raw expression is used.
      compiler$Result.appendCode(result, "      "+objName+"."+methodName+"("+parm+ ");");
    } else {
      compiler$Result.appendCode(result, "      "+objName+"."+methodName+"("+expr+ ");");
    }
  }  
  
  //gz:检测该bean是否存在
  private void parseGetProperty(InputStream istrm, compiler$Result result) throws IOException, ParseException
  {
    compiler$OrderedHashtable parms = new compiler$OrderedHashtable(3);
    // jsp:getProperty must be self-closing.
    char c = (char) parseAttrs(istrm, parms);

    if (c != '/') 
    {
      throw new ParseException("directive of type <jsp:getProperty can't end with "
        + c +lineInfo(),0);
    }

    String beanName = (String) parms.get("name");
    String prop = (String) parms.get("property");

    if (beanName == null || prop == null) {
      throw new ParseException("jsp:setProperty: name or property is null "+ lineInfo(),0);
    }
    compiler$Result.appendCode(result, "{");
    // Generated code finds the bean in any scope, fails with ServletException when missing, and
    // prints the result of its public no-argument getter; getMethod also finds inherited getters,
    // unlike the setter path. property "name" calls getName.
    compiler$Result.appendCode(result, "  Object _jspBgTmpObj=pageContext.findAttribute(\""+beanName+"\");");
    compiler$Result.appendCode(result, "  if(_jspBgTmpObj==null)throw new ServletException(\"can't find bean "+beanName+"\");");
    String funcName = capitalize(prop);
    compiler$Result.appendCode(result, "  java.lang.reflect.Method _jspBgTmpMd=_jspBgTmpObj.getClass().getMethod(\"get"+funcName+"\",null);");
    compiler$Result.appendCode(result, "  out.print(_jspBgTmpMd.invoke(_jspBgTmpObj,null));");
    compiler$Result.appendCode(result, "}");
  }

  private String scopeExpr(String scope) throws ParseException 
  {
    String scopeStr = null;

    // e.g. "session" yields "javax.servlet.jsp.PageContext.SESSION_SCOPE"; any other name is a
    // compile error.
    if ((scopeStr = (String) scopeNames.get(scope)) != null) { return scopeStr; }

    throw new ParseException("unknown scope "+scope+lineInfo(),0);
  }

  private void parseUseBean(String parentTagObj, InputStream istrm, compiler$Result result,
                               StringBuffer buf, int nestingLevel) throws IOException, ParseException 
  {
    compiler$OrderedHashtable parms = new compiler$OrderedHashtable(3);
    char c = (char) parseAttrs(istrm, parms);

    // '/' means no body; '>' means a body up to "</jsp:useBean>" follows.
    if ((c != '/') && (c != '>')) 
    {
      throw new ParseException("directive of type <jsp:useBean can't end with "+
                          c + lineInfo(),0);
    }

    String id = (String) parms.get("id");
    String scopeName = (String) parms.get("scope");
    String typeV = (String) parms.get("type");

    if (id == null) {
      throw new ParseException("jsp:useBean: id is null" + lineInfo(),0);
    }

    // Scope defaults to page when omitted.
    if (scopeName == null) { scopeName = "page"; }

    String scopeStr = scopeExpr(scopeName);
    String classNm = (String) parms.get("class");
    String beanName = (String) parms.get("beanName");

    if ((classNm != null) && (beanName != null)) 
    {
      throw new ParseException("both class name and bean name are present in jsp:useBean "+lineInfo(),0);
    }

    // class is resolved first without the class loader, then with it, in which case classNm is
    // replaced by the resolved name. beanName is resolved with the class loader and instantiated
    // through Beans.instantiate only to learn its class. A cls left null makes Hashtable.put throw
    // NullPointerException, which the catch turns into a ParseException, so an unresolvable class,
    // or neither class nor beanName, stops here.
    try {
      Class cls=null;
      if(classNm!=null){
        String resolved;
        if((resolved=result.resolveClassName(classNm,null))!=null) {
          cls = Class.forName(resolved);
        } else if((resolved = result.resolveClassName(classNm, classLoader)) != null){
          classNm = resolved;
          cls = classLoader.loadClass(classNm);
        }
      } else if(beanName!=null){
        String resolved;
        if((resolved=result.resolveClassName(beanName,classLoader))==null){
          throw new ParseException("useBean: can't allocate bean "+beanName + lineInfo(),0);
        }          
        beanName = resolved;
        Object o =Beans.instantiate(classLoader, beanName);
        if(o == null) {
          throw new ParseException("useBean: can't allocate bean "+beanName + lineInfo(),0);
        }
        
        cls = o.getClass();          
      }

      beanClasses.put(id, cls);
    } catch (Exception e) {
      if (beanName != null) 
      {
        throw new ParseException("useBean: can't allocate class name "+classNm+" or bean name "+
                              beanName+" "+e+lineInfo(),0);
      } 
      throw new ParseException("useBean: can't allocate class "+classNm+lineInfo(),0);
    }

    // Declared variable type: type if given, else class, else beanName.
    String className = typeV;

    if (typeV == null) { className = classNm; }
    if (className == null) { className = beanName; }
    if (className == null) 
    {
      throw new ParseException("useBean: need specify type, class or beanName"+lineInfo(),0);
    }

    // e.g. id "cart", type "Cart", scope session gives "Cart cart;" and
    // "cart=(Cart)pageContext.getAttribute(\"cart\",javax.servlet.jsp.PageContext.SESSION_SCOPE);".
    String decl = "  "+className+ " "+id+";";

    String assg = "  "+id+ "=("+className+")pageContext.getAttribute(\""+
          id+"\","+ scopeStr+");";
    compiler$Result.appendCode(result, decl);
    compiler$Result.appendCode(result, assg);

    // Both lines are also appended to the bean list in parsingExtras, the list parse replays
    // before a body.
    parsingExtras.getBeanList().addElement(decl);
    parsingExtras.getBeanList().addElement(assg);


    // Generated code creates the bean only when the scope has none; getDeclaredConstructor with
    // null looks up the no-argument constructor, and only a public one leads to "new", with the
    // new bean stored back in the same scope. Otherwise the generated code throws ServletException
    // at run time.
    compiler$Result.appendCode(result, "  if("+id+"==null){");
    Class cls = (Class) beanClasses.get(id);

    try {
      Constructor ctor = cls.getDeclaredConstructor(null);

      if (ctor != null) 
      {
        if (Modifier.isPublic(ctor.getModifiers())) 
        {
          // 可以实例化
          if (classNm != null) {
            compiler$Result.appendCode(result, "    "+id+"= ("+className+")new "+classNm+"();");
          } else if (beanName != null) {            
            compiler$Result.appendCode(result, "    "+id+"= ("+className+")new "+beanName+"();");
          }
          compiler$Result.appendCode(result, "    pageContext.setAttribute(\""+id+"\",");
          compiler$Result.appendCode(result, "            "+id+","+scopeStr+");");
        } else {
          compiler$Result.appendCode(result, "  throw new ServletException(\""+id+" is null and it's constructor is not public\");");
        }
      } else {
        compiler$Result.appendCode(result, "  throw new ServletException(\""+id+" is null and don't have public constructor \");");
      }
    } catch (NoSuchMethodException e) {
      compiler$Result.appendCode(result, "  throw new ServletException(\""+id+" is null and it don't have public constructor \""+e+");");
    } catch (SecurityException e) {
        compiler$Result.appendCode(result, "  throw new ServletException(\""+id+" is null and security prevent engine from using public constructor\""+e+");");
    }    

    compiler$Result.appendCode(result, "  }");
      
    // The body is parsed with the caller's own text buffer and endName "jsp:useBean", one nesting
    // level deeper.
    if (c != '/') 
    {
      parseBody(parentTagObj, istrm, result,buf,"jsp:useBean", nestingLevel + 1);
    }
  }

  private void parseForwardOrInclude(InputStream istrm, StringBuffer strBuf,
                                       compiler$Result result, String type)
    throws IOException, ParseException 
  {

    compiler$OrderedHashtable parms = new compiler$OrderedHashtable(3);
    // The action ends with "/>" or with '>' followed by jsp:param children.
    char c = (char) parseAttrs(istrm, parms);

    if ((c != '/') && (c != '>')) 
    {
      throw new ParseException("directive of type <jsp:"+type+
        " can't end with "+c+lineInfo(),0);
    }

    String parmStr = "";

    // Child params become a query string: name="a" value="1" and name="b" value="2" give "a=1&b=2"
    // in Hashtable order, each part passed through urlEncode.
    if (c == '>') 
    {
      String tagCnt = tagReader.getTagCnt(istrm,"</jsp:"+type+">", dbgSrcInf);

      // 设定 parms key value
      Hashtable params = new Hashtable(3);

      parseParams(tagCnt, params);

      Enumeration e = params.keys();

      while (e.hasMoreElements()) 
      {
        String key = (String) e.nextElement();
        String val = (String) params.get(key);
        String ue_k = urlEncode(key);
        String ue_v = urlEncode(val);

        if (parmStr != "") { parmStr = parmStr + "&"; }

        parmStr = parmStr + ue_k + "=" + ue_v;
      }
    }

    String page = (String) parms.get("page");

    if ((page == null) || (page.length() == 0)) 
    {
      throw new ParseException("jsp "+type+" with no include file"
        + lineInfo(),0);
    }

    // Leading whitespace of the page attribute is skipped; i then points at its first significant
    // char.
    int i = 0;

    for (; i < page.length(); i++) 
    {
      if (!(Character.isWhitespace(page.charAt(i)))) { break; }
    }

    char pc = page.charAt(i);
    
    // A page given as "<%= expr %>" is evaluated at run time: the expression text is cut at "%>",
    // a result not starting with "/" gets baseDir prefixed, and params are added after "&" when a
    // '?' occurs past index 0, else after "?". With baseDir "shop/" and expr "\"cart.jsp\"" plus
    // params "qty=2" the dispatcher gets "shop/cart.jsp?qty=2". A page starting with '<' but not
    // "<%=" emits nothing.
    if(pc == '<') 
    {
      try {
        if ((page.charAt(i + 1) != '%') || (page.charAt(i + 2) != '=')) 
        { return; }

        String exprStr = tagReader.getTagCnt(new ByteArrayInputStream(page.substring(i + 3).getBytes()),"%>", dbgSrcInf);

        compiler$Result.appendCode(result, "  {");
        compiler$Result.appendCode(result, "    String _gzBajieTmpStr="+exprStr+";");
        compiler$Result.appendCode(result, "    if(_gzBajieTmpStr.startsWith(\"/\")==false){");
        compiler$Result.appendCode(result, "      _gzBajieTmpStr=\""+baseDir+"\"+_gzBajieTmpStr;");
        compiler$Result.appendCode(result, "    }");
        if (parmStr != "")   {
          compiler$Result.appendCode(result, "    if(_gzBajieTmpStr.indexOf(\"?\")>0)");
          compiler$Result.appendCode(result, "      _gzBajieTmpStr+=\"&"+parmStr+"\";");
          compiler$Result.appendCode(result, "    else ");
          compiler$Result.appendCode(result, "      _gzBajieTmpStr+=\"?"+parmStr+"\";");
        }
        compiler$Result.appendCode(result, "    getServletContext().getRequestDispatcher(_gzBajieTmpStr)."+
              type+"(request,response);");
        if (type.equals("forward")) {
          compiler$Result.appendCode(result, "    if (true) return;");
        }
        compiler$Result.appendCode(result, "  }");
      } catch (Exception e) {
        throw new ParseException("Error eval jsp:"+type+" <%="+e+"%> "+lineInfo(),0);        
      }
    } else {
      // A literal page is resolved at compile time, e.g. "item.jsp" with baseDir "shop/" and
      // params "id=7" gives getRequestDispatcher("shop/item.jsp?id=7"); a leading "/" is kept as
      // is.
      String file = resolvePath(page.substring(i));
      if (parmStr != "") { file = file + "?" + parmStr;  }
      compiler$Result.appendCode(result, ("getServletContext().getRequestDispatcher(\""+
        file+"\")."+type+"(request,response);"));
      if (type.equals("forward")) {
        compiler$Result.appendCode(result, "  if (true) return;");
      }
    }
  }

  private void parseParams(String cnt, Hashtable params)
    throws IOException, ParseException 
  {
    int startPos = -1;
    String tagName="<jsp:param";
    
    // Content without any "<jsp:param" leaves params unchanged and only prints a warning.
    if ((startPos = cnt.indexOf(tagName)) < 0) {
      System.out.println("warning: <jsp:param not found "+lineInfo());
      return;
    }

    // Skips past the tag name so parseAttrs starts at the attribute list; the text after it is
    // re-wrapped as a byte stream.
    cnt = cnt.substring(startPos + tagName.length());

    ByteArrayInputStream inStr = new ByteArrayInputStream(cnt.getBytes());
    compiler$OrderedHashtable parms = new compiler$OrderedHashtable(2);
    int readCh;

    // Each param must end with "/>"; name and value are both required. For "<jsp:param name=\"a\"
    // value=\"1\"/><jsp:param name=\"b\" value=\"2\"/>" the loop stores a=1, then finds the next
    // "<jsp:param" in the text after the previous one and stores b=2, then returns.
    while ((readCh = parseAttrs(inStr, parms)) != -1)
    {
      if (readCh != '/') {
        throw new ParseException("param must ends with /> in "+lineInfo(),0);
      }

      String name = (String) parms.get("name");
      String value = (String) parms.get("value");

      if ((name == null) || (value == null))
        throw new ParseException( "name "+name+" value "+value+" is null in" +" jsp:param "+lineInfo(),0);

      // A repeated name replaces the earlier value.
      params.put(name, value);

      if ((startPos = cnt.indexOf(tagName)) < 0) 
      {
        return;
      }
      
      try {
        cnt = cnt.substring(startPos + tagName.length());
        inStr = new ByteArrayInputStream(cnt.getBytes());
      } catch (Exception igore) {
        return;  
      }
    }    
  }

  // state machine over the page text: plain text, '<', "<%", "<%-" and "<\"
  private void parseBody(String parentTagObj, InputStream istrm, compiler$Result result, StringBuffer str, String endName, int nestingLevel) throws IOException, ParseException 
  {
    // Each loop pass reads one byte; BODY hands it to readText, and the other states interpret the
    // byte following '<', "<%", "<%-" or "<\".
    int readCh;
    char ch;
    final int BODY=0;
    final int SEEN_LESS_THAN=1;
    final int SEEN_PERCENT=2;
    final int SEEN_BACKSLASH=3;
    final int SEEN_HYPHEN=4;
    int state = BODY;    

    for(;(readCh = tagReader.readOneByte(istrm, dbgSrcInf)) != -1;) 
    {
      ch = (char) readCh;

      switch(state) 
      {
        // readText consumes text up to the next '<', so the next byte read is the one after '<'.
        case BODY:
          readCh = readText(istrm, str, result, readCh);

          if (readCh != -1) { state = SEEN_LESS_THAN; }

          break;

        case SEEN_HYPHEN:

          // "<%--" opens a comment skipped up to "--%>" with nothing emitted; "<%-x" is kept as
          // the text "<%-x".
          if (ch == '-') {
            tagReader.getTagCnt(istrm, "--%>", dbgSrcInf);
          } else {
            str.append("<%-");
            str.append(ch);
          }

          state = BODY;

          break;

        case SEEN_PERCENT:

          // Pending text is flushed before any code so the generated output keeps page order.
          if (str.length() != 0) {
            compiler$Result.appendText(result, str.toString());
          }

          str.setLength(0);

          switch(ch) 
          {
            case '@':
              parseDirective(parentTagObj, istrm, result, nestingLevel);

              state = BODY;

              break;

            // "<%!" declaration content, unescaped, goes to appendDeclaration with a line break, the
            // same call jsp:declaration uses.
            case '!':
              String cnt = tagReader.getTagCnt(istrm, "%>", dbgSrcInf);
              cnt = unescapeJspEnd(cnt);
              compiler$Result.appendDeclaration(result, cnt+compiler$Result.CRLF);
              state = BODY;
              break;

            // Expressions are trimmed and stripped of trailing semicolons, e.g. "<%= total; %>"
            // gives "total"; an expression left empty is dropped.
            case '=':
              cnt = tagReader.getTagCnt(istrm, "%>", dbgSrcInf);
              cnt = unescapeJspEnd(cnt);
              cnt = cnt.trim();
              while(cnt.endsWith(";")) {
                cnt = cnt.substring(0, cnt.length() - 1);
              }

              if (cnt.length() > 0) {
                compiler$Result.appendExpression(result, cnt);
              }

              state = BODY;

              break;

            case '-':
              state = SEEN_HYPHEN;
              break;
            // Scriptlet: the first char was already consumed to pick this case, so it is put back
            // in front of the content.
            default: {
              cnt = tagReader.getTagCnt(istrm, "%>", dbgSrcInf);
              cnt = ""+ch+cnt;
              cnt = unescapeJspEnd(cnt);
              compiler$Result.appendCode(result, cnt+compiler$Result.CRLF);
              state = BODY;
              break;
            }
          }

          break;
        case SEEN_LESS_THAN:
          switch(ch) 
          {
            case '\\':

              state = SEEN_BACKSLASH;
              continue;
            case '%':
              state = SEEN_PERCENT;
              continue;
            // Inside a nested body "</" may close the current element; at nesting level 0 it is
            // copied as text and readText continues from the '/', leaving the state at
            // SEEN_LESS_THAN for the '<' it stops at.
            case '/':

              if (nestingLevel != 0) 
              {
                StringBuffer strBuf = new StringBuffer(16);

                readCh = tagReader.readWord(istrm, strBuf, dbgSrcInf);
                // A "</jsp:...>" must be exactly the expected end, e.g. "jsp:useBean"; returning
                // here leaves pending text in str, which for useBean is the caller's own buffer
                // and so carries on into the enclosing body.
                if (strBuf.toString().equals("jsp") && (readCh == ':')) 
                {
                  strBuf.append((char) readCh);

                  if((readCh = tagReader.readWord(istrm, strBuf, dbgSrcInf)) == '>') 
                  {
                    if (strBuf.toString().equals(endName)) { return; }
                  }

                  throw new ParseException("need <"+endName+"> but found <"+strBuf+(char)readCh+lineInfo(),0);
                }

                TagLibraryInfo info = null;

                // A closing tag of a known tag library must match endName, e.g. "c:if"; the buffer
                // is flushed first because tag bodies use their own buffer. Any other prefix is
                // copied back as "</"+word+delimiter.
                if ((info = (TagLibraryInfo) tagLibs.get(strBuf.toString())) != null && (readCh == ':')) 
                {
                  strBuf.append((char) readCh);
                  readCh = tagReader.readWord(istrm, strBuf, dbgSrcInf);
                  if (strBuf.toString().equals(endName) && (readCh == '>')) 
                  {
                    if (str.length() != 0) {
                      compiler$Result.appendText(result, str.toString());
                    }

                    str.setLength(0);

                    return;
                  }

                  throw new ParseException("need <" + endName + "> but found <"
                    + strBuf + (char) readCh + lineInfo(),0);
                }

                str.append("</"+strBuf.toString());
                str.append((char) readCh);
              } else {
                str.append('<');
                readCh = readText(istrm, str, result, readCh);
                break;
              }

              state = BODY;

              break;
            // "<<" appends one '<' and stays in this state so the second '<' can still start a
            // tag.
            case '<':
              str.append('<');
              break;
            // '<' followed by whitespace is never a tag; it is kept as text along with what
            // follows up to the next '<'.
            case ' ':
            case '\t':
            case '\n':
            case '\r':
              str.append('<');

              readCh = readText(istrm, str, result, readCh);

              if (readCh != -1) {
                state = SEEN_LESS_THAN;
              }

              continue;
            default:
              // Any other char starts a possible tag; handleTag either compiles it or puts it back
              // as text.
              if ((readCh = handleTag(parentTagObj, istrm, result,str, ch, nestingLevel)) != -1) {
                state = BODY;
              }

              break;
          }
          break;
        case SEEN_BACKSLASH:
          // "<\%" is an escaped "<%" and appears in the text as "<%"; "<\" before anything else is
          // kept unchanged, e.g. "<\b" stays "<\b".
          if (ch == '%') {
            str.append("<");            
          } else {
            str.append("<\\");
          }
          if ((readCh = readText(istrm,str,result,ch)) != -1) 
          {
            state = SEEN_LESS_THAN;
          }
          break;
      }
      if(readCh == -1) { break; }
    }

    // Text left at end of input is flushed.
    if (str.length() != 0) {
      compiler$Result.appendText(result, str.toString());
    }

    str.setLength(0);

    // End of input inside a nested body with an expected end tag is an error; included files pass
    // endName null and may end anywhere.
    if ((nestingLevel != 0) && (endName != null))
    {
      throw new ParseException("can't find end tag "+endName+
                          " at the end of file "+lineInfo(),0);
    }
  }

  private String lineInfo() {
    return dbgSrcInf.debugGetCurLineInfoStr();
  }

  private final int parseAttrs(InputStream istrm, compiler$OrderedHashtable parms) 
    throws IOException, ParseException 
  {
    StringBuffer strBuf = new StringBuffer();
    int readCh;
   

    // Reads name=value pairs until ">" (returns '>'), "/>" (returns '/'), "%>" (returns '%') or
    // end of input (returns -1). For " name=\"a\" value=\"1\"/>" parms gets name=a and value=1 and
    // '/' is returned.
    while((readCh = tagReader.readWord(istrm, strBuf, dbgSrcInf)) != -1) 
    {
      if (readCh == '%') 
      {        
        // '%' and '/' are accepted only when the next char is '>', so "%>" and "/>" are the only
        // two-char endings.
        if(tagReader.chkRead(istrm,dbgSrcInf) == '>') { return '%'; }
        throw new ParseException("bad char % "+lineInfo(),0);
      }
      if(readCh == '>') {   return '>'; }
      if (readCh == '/') 
      {
        if(tagReader.chkRead(istrm,dbgSrcInf) == '>') { return '/'; }
        throw new ParseException("debugdebug read / "+lineInfo(),0);
      }

      String name = strBuf.toString();

      if (name.length() == 0)
      {
        throw new ParseException("direcitve name is null need implement "+lineInfo(),0);
      }
      strBuf.setLength(0);
      
      // Skips whitespace and '=' up to the value's opening char; since (char)-1 is not whitespace,
      // end of input leaves the loop and is caught by the check below.
      while(true)
      {
        readCh = tagReader.chkRead(istrm, dbgSrcInf);
        if(!Character.isWhitespace((char)readCh)&&readCh!='=') break;
      }

      if(readCh == -1) {
        throw new IOException("unexpected end of file before parsing value in jsp:parm "+lineInfo());
      }

      // The opening char found above is passed to readQuotedString as its delimiter argument.
      tagReader.readQuotedString(istrm, (char) readCh, strBuf, dbgSrcInf);
      parms.put(name, strBuf.toString());
      strBuf.setLength(0);
    }

    return readCh;
  }

  final void parseDirective(String parentTagObj, InputStream istrm, compiler$Result result, int nestingLevel) throws IOException,ParseException {
    StringBuffer strBuf = new StringBuffer(16);
    // Directive name, e.g. "page", "include" or "taglib".
    int readCh = tagReader.readWord(istrm, strBuf, dbgSrcInf);

    if(readCh == -1) {
      throw new ParseException("unexpected end of file while parsing directive "+strBuf+" "+lineInfo(),0);
    }
    String str = strBuf.toString();
    compiler$OrderedHashtable parms = new compiler$OrderedHashtable(3);

    // The attribute list must end with "%>"; a "/>" or ">" ending is rejected.
    if (parseAttrs(istrm, parms) != '%')
    {
      throw new ParseException( "directive of type <% can't end with /> in "+lineInfo(),0);
    }
    if (str.equals("page"))
    {
      Enumeration e = parms.keys();
      while(e.hasMoreElements()) 
      {
        String key = (String) e.nextElement();
        String value = (String) parms.get(key);

        if("language".equals(key)) 
        {
          // Only java is accepted, in any letter case.
          if(!value.equalsIgnoreCase("java"))
          {
            throw new ParseException("language other then java not supported:"+value+lineInfo(),0);            
          }
        } else if("extends".equals(key)) {
          // 让jsp继承需要继承的类
          result.nonStandardExtend = value.trim();
        } else if(key.equals("session")) {
          if(value.equals("false")) {
            result.needsSession = false;
          }
        } else if(key.equals("buffer")) {
          // "none" gives 0, "8kb" gives 8<<10 = 8192, and "8192" is used as is; any other form
          // makes Integer.parseInt throw NumberFormatException rather than ParseException.
          if(value.equals("none")) {
            result.bufferSize = 0;
          } else if(value.endsWith("kb")) {
            result.bufferSize = (Integer.parseInt(value.substring(0,value.length()-2))<<10);
          } else {
            result.bufferSize = Integer.parseInt(value);
          }
        } else if(key.equals("autoFlush")) {
          // autoFlush, isThreadSafe and session only change when the value is exactly "false".
          if(value.equals("false")) {
            result.autoFlush = false;
          }
        } else if(key.equals("isThreadSafe")) {
          if(value.equals("false")) {
            result.isThreadSafe = false;
          }
        } else if(key.equals("info")) {
          result.servletInfo = value;
        }else if(key.equals("errorPage")){          
          // Stored with quotes added so it can be placed into generated code as a string literal.
          result.errorPage="\""+value+"\"";
        }else if(key.equals("isErrorPage")){
          // pass
        }else if(key.equals("import")) 
        {
          // Imports go both to the result and to the parsingExtras list.
          result.addImports(value);
          compiler$parsingExtras.getParentChunksOf(parsingExtras).addElement(value);
        } else if(key.equals("contentType")) {
          String ct = (String) parms.get(key);
          System.out.println("need implement: content type");
        } else {
          // Any page attribute not handled above stops compilation.
          throw new ParseException("unsupported directive "+key+lineInfo(),0);
        }
      }
    } else if (str.equals("include")) {
      String file = (String) parms.get("file");
      // The file name is resolved to a full path and opened; a null stream becomes
      // FileNotFoundException.
      String fn=fileResolver.getFullPath(file);
      InputStream fstrm=fileResolver.resolveFile(fn);
      if(fstrm==null)
      {
        throw new FileNotFoundException("Can't find include file "+fn+lineInfo());
      }

      // dbgSrcInf is swapped so errors inside the included file report its own name and lines; the
      // finally block restores it and closes the stream, even when parsing throws.
      compiler$srcLineInfo savedDbgSrcInf=this.dbgSrcInf;
      this.dbgSrcInf=new compiler$srcLineInfo(this, fn);
      
      // The included path is recorded as a dependency of the compiled page.
      result.getIncDep().put(fn, "");
      
      compiler$parsingExtras.setTopOf(parsingExtras, fn);
      try
      {
        compiler$parsingExtras.checkRecursionOf(parsingExtras, fn);
        try{
          // A failure here only logs a warning, with the nesting level, and the include still goes
          // ahead.
          compiler$parsingExtras.recordCompiledOf(parsingExtras, fn);
        }catch(Throwable ex){
          jzHttpSrv.errorLog("Warning: the staticly included file "+fn+" is not compiled correctly "+nestingLevel,ex);
        }
        try
        {
          // A fresh Hashtable is pushed for the duration of the include and popped in finally,
          // keeping the stack depth balanced when parsing throws.
          compiler$parsingExtras.getIncludeStackOf(parsingExtras).addElement(new Hashtable());
          // The included file is parsed into the same result, with endName null so its end of
          // input is normal, one nesting level deeper, with its own text buffer.
          parseBody(parentTagObj, fstrm,result,new StringBuffer(1024),null,nestingLevel + 1);
        }
        finally
        {
          compiler$parsingExtras.getIncludeStackOf(parsingExtras).removeElementAt(compiler$parsingExtras.getIncludeStackOf(parsingExtras).size()-1);
        }      
      }
      finally
      {
        this.dbgSrcInf=savedDbgSrcInf;
        if(fstrm!=null) fstrm.close();
      }      
    } else if(str.equals("taglib")) {
      // Loads the library named by uri and registers it under prefix so later tags with that
      // prefix are compiled.
      loadTaglib((String)parms.get("uri"),(String)parms.get("prefix"));
    } else {
      throw new ParseException( "only page directive supported",0);
    }
  }

  private final void loadTaglib(String uri, String prefix) throws IOException, ParseException 
  {
    String replace=null;
    InputStream istrm;
    if((replace=xmlConfig.getTLDMapping(uri))!=null)
    {
      istrm=classLoader.getResourceAsStream(replace);
    } else {
      istrm=classLoader.getResourceAsStream(uri);
    }

    if(istrm==null){
      if(replace!=null) uri=replace;
      if(uri.startsWith("http://"))
        istrm=new URL(uri).openStream();
      else if(uri.startsWith("file://"))
        istrm=new URL(uri).openStream();
      else{
        uri=uri.replace('\\','/');
        istrm=fileResolver.resolveTagLibTLD(uri);
      }      
    }

    // No source found: the error names the uri and, when present, its mapped value.
    if (istrm == null) 
    {      
      StringBuffer strBuf = new StringBuffer();

      strBuf.append("taglib uri " + uri);
      if (replace != null) {
        strBuf.append(" mapped uri=" + replace);
      }

      strBuf.append(" not found ");
      throw new IOException(strBuf.toString());
    }

    TagLibraryInfo tli = null;
    boolean isTldJar=false;    
    {
      String lstr = null; 
      if (replace != null) {
        lstr = replace.toLowerCase();
      } else {
        lstr = uri.toLowerCase();
      }

      // A name ending in ".jar", in any case, of the mapped uri or else the original, marks a jar
      // whose META-INF/taglib.tld is the descriptor.
      if (lstr.endsWith(".jar")) {
        isTldJar=true;
      } 
    }
    
    if(isTldJar)
    {      
      // The entry is read fully into memory and the jar stream closed; the TLD is then parsed from
      // the byte array.
      byte[] gzBytes=gzJarClassLoader.getNamedEntryContent(istrm, "META-INF/taglib.tld");
      istrm.close();
      if(gzBytes==null){        
        StringBuffer strBuf = new StringBuffer();
  
        strBuf.append("taglib uri " + uri);
        if (replace != null) {
          strBuf.append(" mapped uri=" + replace);
        }
  
        strBuf.append(": can't find META-INF/taglib.tld in jar");
        throw new IOException(strBuf.toString());
      }
      istrm=new ByteArrayInputStream(gzBytes);
    }   
    
    // The library is registered under the prefix it reports; a second taglib directive with the
    // same prefix replaces the first.
    compiler$gzTagLibInfo gzInfo=new compiler$gzTagLibInfo(this,prefix,uri);
    tli=gzInfo;
    gzInfo.loadTld(istrm,uri);
    tagLibs.put(tli.getPrefixString(),tli);
  }

  private final String resolvePath(String path) {
    // "/a.jsp" stays unchanged; "a.jsp" with baseDir "x/" becomes "x/a.jsp".
    if (!(path.startsWith("/"))) {
      path = baseDir + path;
    }

    return path;
  }

  // turns each escaped "%\>" back into "%>"
  private static final String unescapeJspEnd(String str) 
  {
    int pos = 0;
    int lastStrStart = 0;
    StringBuffer result = new StringBuffer();
    final String PCGT="%\\>";

    // Copies up to and including each '%', then resumes at the '>', dropping the backslash:
    // "a%\>b" copies "a%", skips to ">b" and yields "a%>b". Text without "%\>" is returned
    // unchanged.
    while ((pos = str.indexOf(PCGT, pos)) != -1) 
    {
      result.append(str.substring(lastStrStart, pos + 1));
      lastStrStart = pos + 2;
      pos += 2;
    }

    result.append(str.substring(lastStrStart));

    return result.toString();
  }

  // accessors used by the helper classes of this compiler
  static void appendEscaped(StringBuffer buf, char ch) {
    // Gives the helper classes of this compiler access to the private appendEscapedChar.
    appendEscapedChar(buf, ch);
  }

  static Class classForName(final String className){
	    try{
			// ClassNotFoundException becomes NoClassDefFoundError, which is unchecked, so this can
			// be used inside the static typeConverters initializer and the lazy Tag interface
			// lookups.
			return Class.forName(className);
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

  static ClassLoader getClassLoaderOf(compiler comp) {
    // Returns the class loader of the given compiler for its helper classes.
    return comp.classLoader;
  }

  // loaded lazily on first use
  static Class bodyTagClass; 
  /**
   * Filled on the first check in addTagLibTagCode, then reused for every later tag.
   */
  static Class iterationTagClass;   

  /**
   * Filled while typeConverters is built during static initialization; these fields have no
   * initializers, so nothing resets the stored values afterwards.
   */
  static Class stringClass; 
  static Class booleanWrapperClass;
  static Class characterWrapperClass;
  static Class byteWrapperClass;  
  static Class shortWrapperClass;
  static Class integerWrapperClass;
  static Class longWrapperClass;
  static Class floatWrapperClass;
  static Class doubleWrapperClass;
  static Class booleanArrayClass;
  static Class booleanWrapperArrayClass;
  static Class charArrayClass;
  static Class characterWrapperArrayClass;
  static Class byteArrayClass;
  static Class byteWrapperArrayClass;
  static Class shortArrayClass;
  static Class shortWrapperArrayClass;
  static Class intArrayClass;
  static Class integerWrapperArrayClass;
  static Class longArrayClass;
  static Class longWrapperArrayClass;
  static Class floatArrayClass;
  static Class floatWrapperArrayClass;
  static Class doubleArrayClass;
  static Class doubleWrapperArrayClass;
    
} // class compiler
