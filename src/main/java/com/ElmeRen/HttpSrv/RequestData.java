package com.ElmeRen.HttpSrv;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parameter storage and manipulation class.
 *
 *
 * can hold a hash based list of parameters with multiple values,
 * a list of headers with multiple values, and a body.
 * 
 *
 */
public final class RequestData {
    
    private String method;
    private String requestUri;
    private String contentEncoding;
    private final StringBuffer body;
    private int status;
    private String contentType;
    private Hashtable headers;
    
    private final HttpHeaders params;
    
    private String forwardUri;
    private String decodedPath;

    private final HttpRequestParser request;
    /**
     * set the charset of the body data
     */
    public final void setContentEncoding(String value) {
        contentEncoding = value;
    }
    
    /**
     * create a new parameter storage object
     */
    private RequestData(HttpRequestParser request,RequestData resp) {
        // Shares resp's parameter store instead of copying it, and takes status and content type
        // through its getters, which may first parse the headers of resp's request. Headers start
        // empty; copyHeaders fills them.
        this.request=request;
        method = null;
        requestUri = null;
        contentEncoding = null;
        body = new StringBuffer(10);
        status = (-1);
        contentType = "text/html";
        headers = new Hashtable();
        
        forwardUri = null;
        decodedPath = null;
        params=resp.params;
        status=resp.getStatus();
        contentType=resp.getContentType();
    }
    private final void copyHeaders(RequestData from) {
        // Entries already present win: a displaced value is put back, so only missing names are
        // added. The value objects are shared with from, not copied.
        for(Enumeration e=from.headers.keys();e.hasMoreElements();) {
            Object key=e.nextElement();
            Object prev=headers.put(key,from.headers.get(key));
            if(prev!=null) headers.put(key,prev);
        }
    }
    private RequestData(HttpRequestParser request,byte[] path) {
        this.request=request;
        method = null;
        requestUri = null;
        contentEncoding = null;
        body = new StringBuffer(10);
        status = (-1);
        contentType = "text/html";
        headers = new Hashtable();
        
        forwardUri = null;
        decodedPath = null;
        params = new HttpHeaders(path);
    }
    
    /**
     * @return the charset for the body
     */
    public final String getContentEncoding() {
        return contentEncoding;
    }
    
    /**
     * @return the cookie header for this request
     */
    String getCookie() {
        // Parameters, status and content type are read only after the request headers are parsed,
        // and parsing happens on first use.
        if(!HttpRequestParser.isHeadersParsed(request)) request.parseHeaders();
        return params.getCookie();
    }
    
    /**
     * reset this store
     */
    protected void reset() {
        status = (-1);
        contentType = "text/html";
        params.reset();
        method = null;
        headers.clear();
        body.setLength(0);
        forwardUri = null;
        requestUri = null;
        contentEncoding = null;
        // Unlike a newly built object, reset leaves decodedPath as "" rather than null.
        decodedPath = "";
    }
    
    public String getForwardUri() { return forwardUri; }
    
    public String getDecodedPath() {
        return decodedPath;
    }
    
    /**
     * sets the path to forward this request to
     */
    public void setForwardUri(String uri) {
        forwardUri = uri;
    }
    
    public String getMethod() {
        return method;
    }
    
    public final void setMethod(String m) { method=m; }
    
    public String getBody() {
        return body.toString();
    }
    
    
    /**
     * append a string to the body of this request
     */
    
    void appendBody(String data) {
        body.append(data);
    }
    
    /**
     * append a single character to the body
     */
    void writeChar(char c) {
        body.append(c);
    }
    
    public String getContentType()  {
        if(!HttpRequestParser.isHeadersParsed(request)) request.parseHeaders();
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
                params.setCharset(cset);
            }
            t=t.substring(0,semicolon).trim();
        }
        if(t.equals("application/x-www-form-urlencoded")) {
            // The form type is stored as the literal itself, so it is the same instance as that
            // constant.
            contentType="application/x-www-form-urlencoded";
        } else contentType=t;
    }
    
    
    public int getStatus() {
        if(!HttpRequestParser.isHeadersParsed(request)) request.parseHeaders();
        return status;
    }
    
    public final void setStatus(int s) { status=s; }
    
    protected void writeBytes(String codes,byte[] bytes,int offset,int len) {
        params.putHeader(codes,bytes,offset,len);
    }
    
    public String getParameter(String key) {
        if(!HttpRequestParser.isHeadersParsed(request)) request.parseHeaders();
        return (String) params.getValue(key,false);
    }
    
    public final void setParameter(String name,String value) {
        params.put(name,value);
    }
    public String getBodyString() {
        if(!HttpRequestParser.isHeadersParsed(request)) request.parseHeaders();
        return params.getCharset();
    }
    
    /**
     * return an enumeration of all values matching the specified
     * key
     */
    public Enumeration getParameterValues(String key) {
        if(!HttpRequestParser.isHeadersParsed(request)) request.parseHeaders();
        
        Object val=params.getValue( key, true );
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
    
    private final HttpHeaders getStore() { return params; }
    
    /**
     * return an enumeration of all parameter names
     */
    public Enumeration getParameterNames() {
        if(!HttpRequestParser.isHeadersParsed(request)) request.parseHeaders();
        return params.keys();
    }
    
    public Enumeration getHeaderNames() {
        request.parseBody();
        return headers.keys();
    }
    
    public String getHeader(String name) {
        // Headers are read after request.parseBody(). An absent name gives null, and a name with
        // no values gives "".
        request.parseBody();
        Vector all=(Vector) headers.get(name);
        if(all==null) return null;
        if(all.size()==0) return "";
        return  (String) all.firstElement();
    }
    private Hashtable getHeaders() { return headers; }
    
    public String[] getHeaderValues(String name) {
        request.parseBody();
        Vector all=(Vector) headers.get(name);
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

        // decodedPath is recomputed whenever the URI is set.
        decodedPath = HttpRequestParser.fileExtension(requestUri);
    }
    
    RequestData(HttpRequestParser request,byte[] path,EmptyEnumeration marker)
    {
        this(request,path);
    }
    
    RequestData(HttpRequestParser request,RequestData resp,EmptyEnumeration marker) {
        this(request,resp);
    }
    
    static void copyHeadersOf(RequestData h,RequestData other) {
        
        h.copyHeaders(other);
    }
    
    static Hashtable getHeadersOf(RequestData h) {
        return h.getHeaders();
        
    }
    
    static boolean isPostOf(RequestData h) { return h.isPost(); }
    
    static HttpHeaders getStoreOf(RequestData h) { return h.getStore(); }
    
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
