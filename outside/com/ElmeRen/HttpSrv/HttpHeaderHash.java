/*
 * Stores the headers of one HTTP request over a shared request byte buffer. Well-known headers
 * live in fixed slots chosen by calcHash and keep only an offset and length; their strings are
 * built and cached on first read. Other headers are parsed at once and stored in the inherited
 * Hashtable under lowercase keys. Enumerating through keys or elements first copies the filled
 * slots into the table. gzClear empties everything so the object can take the next header set.
 */
package com.ElmeRen.HttpSrv;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class HttpHeaderHash extends Hashtable {
	/**
	 * Scratch buffer for cookie parsing, shared by all items of this owner and grown to at least
	 * the end offset of the cookie being parsed.
	 */
	private char[] charBuf=new char[256];

	/**
	 * The second value of each pair is parsed with Integer.parseInt and passed as the item's
	 * maxLen argument.
	 */
	public static final String[][]
	HTTPHEADERKEYS={
			{"Authorization","64"},
			{"Accept","256"},
			{"Accept-Language","128"},
			{"Accept-Encoding","64"},
			{"User-Agent","64"},
			{"Host","64"},
			{"Connection","32"},
			{"Cookie","256"},
			{"Content-Length","16"},
			{"Content-Type","64"},
			{"Referer","128"},
			{"If-Modified-Since","16"},
			{"Pragma","64"}
	};

	/**
	 * Sixteen slots indexed by calcHash; each known header gets a distinct slot, slot 7 holds the
	 * charset, and slots 1 and 6 stay null.
	 */
	private final HttpHeaderItem[] headerItems;
	final Vector acceptLanguages=new Vector();
	private boolean committed;
	/**
	 * Every item views reqBuf, so the request bytes must stay in place while their headers are
	 * read.
	 */
	public HttpHeaderHash(byte[] reqBuf){
		headerItems =new HttpHeaderItem[16];
		this.committed=false;
		for(int i=0;i<HTTPHEADERKEYS.length;i++){
			int hash=calcHash(HTTPHEADERKEYS[i][0]);
			headerItems[hash]=new HttpHeaderItem(this,reqBuf,HTTPHEADERKEYS[i][0],
					Integer.parseInt(HTTPHEADERKEYS[i][1]));
		}
		// Content-Type's charset, kept in the otherwise unused slot 7
		headerItems[7]=new HttpHeaderItem(this,reqBuf,"charset",16);
	}
	
	/**
	 * Returns null when no charset was found in Content-Type.
	 */
	public String getCharEncoding() {
		return this.headerItems[7].toString();
	}
	
	public void gzClear() {
		for(int i=0;i<headerItems.length;i++) {
			int len=headerItems[i]==null?0:1;
			if(len>0) {
				headerItems[i].gzReset();
			}
		}
		this.committed=false;
		this.clear();
		this.acceptLanguages.removeAllElements();
	}

	/**
	 * Only a key equal to the slot's lowercase name reaches the slot; any other key, including
	 * "Host" in mixed case, is parsed now and stored in the table in lowercase.
	 */
	public void put(String key, byte[] buf, int start, int len) {
		HttpHeaderItem item=headerItems[calcHash(key)];
		if( item==null || !item.getKey().equals(key) ) {
			super.put( key.toLowerCase(), htmlRequestParser.htmlByteParser.parseBytes(buf, start, start+len-1 ) );
		} else {
			item.setBuf(buf,start,len);
		}
	}

	void putIfModifiedSince(byte[] buf,int start,int len) {
		this.headerItems[calcHash("If-Modified-Since")].setBuf(buf,start,len);
	}

	void putAccept(byte[] buf,int start,int len) {
		this.headerItems[calcHash("Accept")].setBuf(buf,start,len);
	}

	void putAcceptEncoding(byte[] buf,int start,int len){
		this.headerItems[calcHash("Accept-Encoding")].setBuf(buf,start,len);
	}
	void putConnection(byte[] buf,int start,int len){
		this.headerItems[calcHash("Connection")].setBuf(buf,start,len);
	}

	void putAuthroization(byte[] buf,int start,int len) {
		this.headerItems[calcHash("Authorization")].setBuf(buf,start,len);
	}

	HttpHeaderItem getContentTypeItem(){
		return this.headerItems[calcHash("Content-Type")];
	}
	
	/**
	 * For "text/html; charset=UTF-8" at start 0, length 24: the whole value goes to Content-Type,
	 * ';' is found at 9, "charset=" at 11, and the charset slot gets offset 19, length 5, giving
	 * "UTF-8".
	 */
	void putContentType(byte[] buf,int start,int len){
		HttpHeaderItem item=this.headerItems[calcHash("Content-Type")] ;
		int i=start, len1=len, end=len+start;
		for(;i<end;i++){
			if(buf[i]==';' ){
				len1=i-start;
				break;
			}
		}
		item.setBuf(buf,start,len);
		if(len1!=len){
			HttpHeaderItem item1= this.headerItems[7];
			for(;i<end;i++){
				if(buf[i]=='c' && buf[i+1]=='h' && buf[i+2]=='a'
						&& buf[i+3]=='r' && buf[i+4]=='s' && buf[i+5]=='e'
							&& buf[i+6]=='t' && buf[i+7]=='=' ){
				item1.setBuf(buf,i+8,end-i-8);
				return ;
				}
			}
		}
	}

	void putPragma(byte[] buf,int start,int len){
		this.headerItems[calcHash("Pragma")].setBuf(buf,start,len);
	}

	void putContentLength(byte[] buf,int start,int len){
		this.headerItems[calcHash("Content-Length")].setBuf(buf,start,len);
	}

	void putUserAgent(byte[] buf,int start,int len){
		this.headerItems[calcHash("User-Agent")].setBuf(buf,start,len);
	}
	void putReferer(byte[] buf,int start,int len){
		this.headerItems[calcHash("Referer")].setBuf(buf,start,len);
	}

	void putCookie(byte[] buf,int start,int len){
		this.headerItems[calcHash("Cookie")].setBuf(buf,start,len);
	}

	void putHost(byte[] buf,int start,int len){
		this.headerItems[calcHash("Host")].setBuf(buf,start,len);
	}

	/**
	 * Each call appends the parsed value, so repeated Accept-Language headers are all kept; get
	 * returns the first one.
	 */
	void putAcceptLanguage(byte[] buf,int start,int len){
		final HttpHeaderItem item=this.headerItems[calcHash("Accept-Language")];
		item.setBuf(buf, start, len);
		this.acceptLanguages.addElement(item.toString());
	}

	/**
	 * Returns null when no Cookie header has been recorded.
	 */
	String getCookieStr(){
		if(this.headerItems[calcHash("Cookie")].getSize()==0) return null;
		return this.headerItems[calcHash("Cookie")].toString();
	}

	/**
	 * Copies every slot with a nonzero length into the table under its lowercase key, including
	 * "charset".
	 */
	public void commitPut(){
		if(this.committed) return;
		this.committed=false;
		for(int i=0;i<headerItems.length;i++){
			HttpHeaderItem item = headerItems[i];
			int len= item==null?0:item.getSize();
			if(len>0){
				super.put(item.getKey(), item.toString());
			}
		}
	}

	/**
	 * Commits first so headers held only in slots show up in the enumeration.
	 */
	@Override
	public Enumeration keys() {
		commitPut();
		return super.keys();
	}
	@Override
	public Enumeration elements() {
		commitPut();
		return super.elements();
	}
	
	@Override
	public Object get(Object key) {
		return getAll(key, false);
	}

	/**
	 * Lowercases a String key and answers from its slot when the slot name matches;
	 * Accept-Language answers from the list, all of it when returnAll is set. Everything else,
	 * including "charset", which calcHash never maps to 7, falls through to the table.
	 */
	public Object getAll(Object reqKey,boolean returnAll) {
		if(reqKey instanceof String){
			final String key=((String)reqKey).toLowerCase();
			int hash=calcHash(key);
			HttpHeaderItem item=headerItems[hash];
			if(hash==calcHash("Accept-Language")){
				if(key.equals("accept-language") && !acceptLanguages.isEmpty()){
					if(returnAll) return acceptLanguages;
					else return acceptLanguages.firstElement();
				}
			} else if( item!=null && item.getKey().equals(key) ) {
				return item.toString();
			}
			return super.get(key);
		}else return super.get(reqKey);
	}

	/**
	 * Chooses a slot from only the first letter and the length, case-insensitively: "content-type"
	 * starts with 'c' and has 12 chars, so it gets 8. Other names can land on a taken slot, so
	 * callers compare the slot's key; unmatched names and "" get 6.
	 */
	public static final int calcHash(String key){
		if(key.length()>0){
			switch(key.charAt(0)){
			case 'a': case 'A':
				if(key.length()==6) return 0; //accept
				if(key.length()==15){
					switch(key.charAt(7)){
					case 'e': case 'E': return 2; //accept-encoding
					case 'l': case 'L': return 15; //accept-language
					}
					break;
				}
				if(key.length()==13) return 4; //authorization
				break;
			case 'c': case 'C':
				break;
			case 'H': case 'h': return 14; //host
			case 'i': case 'I': return 5; //if-modified-since
			case 'P': case 'p': return 9; //pragma
			case 'R': case 'r': return 12; //referer
			case 'U': case 'u': return 11; //user-agent
			default: return 6;
			}
			switch(key.length()){
			case 6: return 13; //cookie
			case 10: return 3; //connection
			case 12: return 8; //content-type
			case 14: return 10; //content-length
			}
		}
		return 6;
	}

	/**
	 * One header value given as offset and length into the request buffer, with its string cached
	 * after the first toString.
	 */
	static final class HttpHeaderItem {
		  private final byte[] buf;
		  private int len;
		  private int off;
		  private final String key;
		  private final boolean isCookie;
		  private String cached;
		  private final HttpHeaderHash owner;
	  
		  String getKey(){return this.key;}
	  
		  public HttpHeaderItem(HttpHeaderHash owner, byte[] buf, String key,int maxLen){
			  this.owner=owner;
			  this.cached=null;
			  // True only for the "Cookie" literal from HTTPHEADERKEYS, which as a Java string
			  // literal is the same interned object.
			  if(key=="Cookie"){
				  isCookie=true;
			  }else{
				  isCookie=false;
			  }
			  this.key=key.toLowerCase();
			  this.buf=buf;
		  }
	  
		  public void setLen(int len) {
			  this.len=len;
		  }
	  
		  /**
		   * Records where the value lies; the bytes are read from the buffer passed to the
		   * constructor.
		   */
		  public void setBuf(byte[] b,int off,int len){
			  this.cached=null;
			  this.off=off;
			  this.len=len;
		  }
	  
		  /**
		   * Returns null when the length is 0; cookies are parsed with pbCookieHdr through the
		   * owner's char buffer, and other values with parseBytes over the inclusive range off to
		   * off+len-1.
		   */
		  public String toString(){
			  if(len==0) return null;
			  if(cached!=null) return cached;
			  if(isCookie){
				  final int end=off+len;
				  if(this.owner.charBuf.length<end){ 
					  this.owner.charBuf=new char[end];
				  }
				  cached=htmlRequestParser.htmlByteParser.pbCookieHdr(this.owner.charBuf,this.buf,off,end-1);
			  }else{
				  cached=htmlRequestParser.htmlByteParser.parseBytes(buf,off,off+len-1);
			  }
			  return cached;
		  }
		  /**
		   * Marks the item empty and drops the cached string.
		   */
		  public void gzReset(){
			  this.len=0;
			  this.cached=null;
		  }
	  
		  public int getSize() {
			  return len;
		  }
	}

}
