package com.ElmeRen.HttpSrv;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parameter storage and manipulation class.
 *
 *
 * can hold a hash based list of parameters with multiple values,
 * a list of headers with multiple values, and the protocol.
 * 
 *
 */
public final class RequestData {
    
    private String method;
    private String requestUri;
    private String pathInContext;
    private final StringBuffer protocol;
    private int contentLength;
    private String contentType;
    private Hashtable parameters;
    
    private final HttpHeaders headers;
    
    private String queryString;
    private String extension;

    private final HttpRequestParser parser;
    /**
     * sets the request path within its context
     */
    public final void setPathInContext(String value) {
        pathInContext = value;
    }
    
    /**
     * create a new parameter storage object
     */
    private RequestData(HttpRequestParser parser,RequestData resp) {
        // Shares resp's header table instead of copying it, and takes content length and content type
        // through its getters, which may first parse the headers of resp's request. Parameters start
        // empty; copyParameters fills them.
        this.parser=parser;
        method = null;
        requestUri = null;
        pathInContext = null;
        protocol = new StringBuffer(10);
        contentLength = (-1);
        contentType = "text/html";
        parameters = new Hashtable();
        
        queryString = null;
        extension = null;
        headers=resp.headers;
        contentLength=resp.getContentLength();
        contentType=resp.getContentType();
    }
    private final void copyParameters(RequestData from) {
        // Entries already present win: a displaced value is put back, so only missing names are
        // added. The value objects are shared with from, not copied.
        for(Enumeration e=from.parameters.keys();e.hasMoreElements();) {
            Object key=e.nextElement();
            Object prev=parameters.put(key,from.parameters.get(key));
            if(prev!=null) parameters.put(key,prev);
        }
    }
    private RequestData(HttpRequestParser parser,byte[] path) {
        this.parser=parser;
        method = null;
        requestUri = null;
        pathInContext = null;
        protocol = new StringBuffer(10);
        contentLength = (-1);
        contentType = "text/html";
        parameters = new Hashtable();
        
        queryString = null;
        extension = null;
        headers = new HttpHeaders(path);
    }
    
    /**
     * @return the request path within its context
     */
    public final String getPathInContext() {
        return pathInContext;
    }
    
    /**
     * @return the cookie header for this request
     */
    String getCookie() {
        // Headers, content length and content type are read only after the request headers are parsed,
        // and parsing happens on first use.
        if(!HttpRequestParser.isHeadersParsed(parser)) parser.parseHeaders();
        return headers.getCookie();
    }
    
    /**
     * reset this store
     */
    protected void reset() {
        contentLength = (-1);
        contentType = "text/html";
        headers.reset();
        method = null;
        parameters.clear();
        protocol.setLength(0);
        queryString = null;
        requestUri = null;
        pathInContext = null;
        // Unlike a newly built object, reset leaves extension as "" rather than null.
        extension = "";
    }
    
    public String getQueryString() { return queryString; }
    
    public String getExtension() {
        return extension;
    }
    
    /**
     * sets the query string
     */
    public void setQueryString(String query) {
        queryString = query;
    }
    
    public String getMethod() {
        return method;
    }
    
    public final void setMethod(String m) { method=m; }
    
    public String getProtocol() {
        return protocol.toString();
    }
    
    
    /**
     * append a string to the protocol of this request
     */
    
    void appendProtocol(String data) {
        protocol.append(data);
    }
    
    /**
     * append a single character to the protocol
     */
    void appendProtocolChar(char c) {
        protocol.append(c);
    }
    
    public String getContentType()  {
        if(!HttpRequestParser.isHeadersParsed(parser)) parser.parseHeaders();
        return contentType;
    }
    private final void setContentType(String type) { contentType = type; }
    
    
    
    
    public final void setContentTypeWithCharset(String t) {
        // For "text/html; charset=UTF-8", the charset becomes "UTF-8" and the type "text/html". A
        // ';' at index 0 is not treated as a separator, and everything after "charset=" is taken
        // as the charset.
        int semicolon=t.indexOf(';');
        if(semicolon>0) {
            String charset=t.substring(semicolon);
            int cPos=charset.indexOf("charset=");
            if(cPos>0) {
                String cset=charset.substring(cPos+"charset=".length());
                headers.setCharset(cset);
            }
            t=t.substring(0,semicolon).trim();
        }
        if(t.equals("application/x-www-form-urlencoded")) {
            // The form type is stored as the literal itself, so it is the same instance as that
            // constant.
            contentType="application/x-www-form-urlencoded";
        } else contentType=t;
    }
    
    
    public int getContentLength() {
        if(!HttpRequestParser.isHeadersParsed(parser)) parser.parseHeaders();
        return contentLength;
    }
    
    public final void setContentLength(int length) { contentLength=length; }
    
    protected void putHeader(String name,byte[] bytes,int offset,int len) {
        headers.putHeader(name,bytes,offset,len);
    }
    
    public String getHeader(String key) {
        if(!HttpRequestParser.isHeadersParsed(parser)) parser.parseHeaders();
        return (String) headers.getValue(key,false);
    }
    
    public final void setHeader(String name,String value) {
        headers.put(name,value);
    }
    public String getCharset() {
        if(!HttpRequestParser.isHeadersParsed(parser)) parser.parseHeaders();
        return headers.getCharset();
    }
    
    /**
     * return an enumeration of all values matching the specified
     * key
     */
    public Enumeration getHeaders(String key) {
        if(!HttpRequestParser.isHeadersParsed(parser)) parser.parseHeaders();
        
        Object val=headers.getValue( key, true );
        // Never null: an absent key gives an empty enumeration, and a single value is wrapped in a
        // one-element Vector.
        if(val==null) return HttpRequestParser.getEmptyEnumeration();
        else if( val instanceof Vector ) return ((Vector) val).elements();
        else {
            Vector d=new Vector();
            d.addElement( val );
            return d.elements();
        }
    }
    
    private final HttpHeaders getHeaderTable() { return headers; }
    
    /**
     * return an enumeration of all header names
     */
    public Enumeration getHeaderNames() {
        if(!HttpRequestParser.isHeadersParsed(parser)) parser.parseHeaders();
        return headers.keys();
    }
    
    public Enumeration getParameterNames() {
        parser.parseBody();
        return parameters.keys();
    }
    
    public String getParameter(String name) {
        // Parameters are read after parser.parseBody(). An absent name gives null, and a name with
        // no values gives "".
        parser.parseBody();
        Vector all=(Vector) parameters.get(name);
        if(all==null) return null;
        if(all.size()==0) return "";
        return  (String) all.firstElement();
    }
    private Hashtable getParameters() { return parameters; }
    
    public String[] getParameterValues(String name) {
        parser.parseBody();
        Vector all=(Vector) parameters.get(name);
        // Both an absent name and an empty value list give null here.
        if(all==null) return null;
        if(all.size()==0) return null;
        int size=all.size();
        String[] result=new String[size];
        Enumeration e=all.elements();
        try {
            for(int i=0;i<size;++i) {
                result[i]=(String) e.nextElement();
            }
        } catch (Exception ignore) {
        }
        return result;
    }
    
    
    public String getRequestUri() {
        return requestUri;
    }
    
    public final void setRequestUri(String value) {
        requestUri = value;

        // extension is recomputed whenever the URI is set.
        extension = HttpRequestParser.fileExtension(requestUri);
    }
    
    RequestData(HttpRequestParser parser,byte[] path,EmptyEnumeration marker)
    {
        this(parser,path);
    }
    
    RequestData(HttpRequestParser parser,RequestData resp,EmptyEnumeration marker) {
        this(parser,resp);
    }
    
    static void copyParametersOf(RequestData h,RequestData other) {
        
        h.copyParameters(other);
    }
    
    static Hashtable getParametersOf(RequestData h) {
        return h.getParameters();
        
    }
    
    static boolean isPostOf(RequestData h) { return h.isPost(); }
    
    static HttpHeaders getHeadersOf(RequestData h) { return h.getHeaderTable(); }
    
    static void setContentTypeOf(RequestData response,String type) {
        response.setContentType(type);
    }
    
    private boolean isPost()
    {
        // This compares references, so it is true only when method is the same String instance as
        // the literal; isHead below works the same way.
        return method=="POST";
    }
    
    /**
     * @return true if method is HEAD
     */
    boolean isHead()
    {
        return method=="HEAD";
    }
}
