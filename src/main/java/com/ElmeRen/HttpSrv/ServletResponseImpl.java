/*
 * Builds and sends one HTTP response over a raw output stream. initialize binds the stream and
 * resets all per-response state; servlet code then sets status, headers and cookies, and writes
 * body bytes into a buffered stream, either directly or through a writer chosen by the character
 * encoding. writeHeaders runs once until the state is reset. It either renders the status line,
 * headers and Set-Cookie lines as text straight onto the raw stream, or hands them one by one to a
 * TransportListener sink. finish writes any pending headers, flushes and closes the writer and
 * buffer, and closes the raw stream in a finally block. Date formatters and the cached Date value
 * are static and shared by every instance, and initDateFormats must run before any date is
 * formatted.
 */
package com.ElmeRen.HttpSrv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** HttpServletResponse 的實作, 負責組織並發送 HTTP 響應頭與內容.
  * 不使用headerSink時, 響應以 HTTP/1.0 狀態行開始, 預設帶有
  * Server 與 Connection: close 兩個 header, 之後以空行分開 header 與 body.
  */
public final class ServletResponseImpl implements HttpServletResponse
{
	//////////////////
	//初始化響應狀態
	//////////////////
	
		/** 實際的字元輸出流 */
			private Writer charWriter = null;

		/** BufferedServletOutputStream */
			private final BufferedServletOutputStream
				bufferedOutput = new BufferedServletOutputStream(this);

		/** 实际用于发送http response的OutputStream */
			private OutputStream rawOutput = null;

		/** 默認字元編碼 */
			private String characterEncoding = "ISO-8859-1";

		/**
		 * 持有上面的{@link #charWriter}字元流
		 */
		 	private final ResponseWriter2 writerWrapper = new ResponseWriter2(this);

		/** 持有服务器将发送给client(browser)端的http header */
			private final Hashtable headers = new Hashtable(8);

		/** 服務器臨時存放各類Cookie與一些其它的http response header field */
			private final StringBuffer headerBuffer = new StringBuffer();

		/** 由{@link #storeCookie(String,Cookie)}存入, 發送header時再寫出的Cookie */
			private final Hashtable pendingCookies = new Hashtable();

			/**
			 * Key for the content type in headers; flushHeaders removes it so that included output
			 * carries no Content-Type line.
			 */
			static final String CONTENT_TYPE = "Content-Type";

			public static final String
				DATE = "Date";

		/** 這是一個http response的響應狀態行 */
			static final byte []
				STATUS_LINE_BYTES = HttpRequestParser.getBytes( "HTTP/1.0 200 OK\r\n" ); 

		/** 與該response對應的request */
			private final HttpRequestImpl request;

		/** GMT 時區 */
			private static TimeZone gmtZone = null;

		/** Cookie expires 所用的日期格式 */
			private static SimpleDateFormat cookieDateFormat = null;

		/** http header 所用的日期格式 */
			private static SimpleDateFormat httpDateFormat = null;

			public static final String 
				DEFAULT_CONTENT_TYPE = "text/html";
	
			/**
			 * Set by flushHeaders; while true, writeHeaders omits the blank line that ends the
			 * header block. resetState clears it.
			 */
			private boolean includeMode = false;

			/**
			 * Set by writeHeaders before anything is written, or by markCommitted. While it is
			 * true, writeHeaders does nothing, and reset and resetBuffer may throw.
			 */
			private boolean committed = false;

		/** 實際用於組織 将發送到client端的http response header */
			private final AsciiBuffer headerWriter = new AsciiBuffer(this, 0);

		/** 如果在之前設定了HeaderSink, 那麼Header將向它發送 */
			private TransportListener headerSink;

			/**
			 * Set by the first finish call so later calls return at once; only resetState clears
			 * it.
			 */
			private boolean closed;

			private ServletResponse wrappedResponse;

		/** 提供包裝了的 ResponseWriter 實例 以便在調用getWriter() 方法時使用 */
			private final Writer byteWriter = new ResponseWriter (this);
		
			/**
			 * Set by getOutputStream. Once it is true, getWriter refuses to run, and only
			 * resetState clears it.
			 */
			private boolean oSUsed = false;
		
		/** 設定了headerSink時, 暫存待發送的Cookie */
			private final Vector pendingSetCookies = new Vector();
		
		/** 上次更新日期時間的毫秒 [new Date(lastDateUpdate)] */
			private static long lastDateUpdate = System.currentTimeMillis();
		
		/** 最後由格式化類對象SimpleDateFormat 生成的 'Date' Header Value */
			private static String cachedDateHeader = null;
		
		/** 狀態碼字串 */
			private String statusCodeString = "200";
		
			/**
			 * Number used by the sink path; the text status line prints statusCodeString instead.
			 * setStatus(int) sets both.
			 */
			private int statusCode = 200;
			
			/**
			 * Reason phrase after the code, such as OK in HTTP/1.0 200 OK.
			 */
			private String statusMessage = "OK";
		
			private Locale locale = null;
		
		/** 由addHeader等方法加入的header, 名稱與值交替存放 */
			private final Vector extraHeaders = new Vector();
		
			/**
			 * True only while resetBuffer flushes a writer into the disabled buffered stream;
			 * isFlushingOf exposes it.
			 */
			private boolean flushing = false;

		/** 行分隔符, 取自 {@link ServerLogger} */
			static final String LINE_SEPARATOR = ServerLogger.lineSeparator;
		
		/** 与response整理、发送有关的缓存用的空间 */
			private final byte [] byteBuffer = new byte [2048];

		/** 与response整理、发送有关的缓存用的空间 */
			private final char [] charBuffer = new char [2048];
	
	////////////////
	//訪問法 +++++
	////////////////
	
		/** 將給定的Writer (為null時使用{@link #charWriter}) 放入包裝器
		 * @param _c nullable
		 * @return the passed/created Writer */
			public final synchronized Writer wrapWriter(Writer _c){
				// With null, the current charWriter, which may itself be null, goes into the
				// wrapper; swapWriter's result is returned.
				return _c==null ? writerWrapper .swapWriter(charWriter) : writerWrapper .swapWriter(_c);
			}
			
			public final Writer getCharWriter(){
				// Returns whatever writer the wrapper holds now, which need not be charWriter.
				return writerWrapper .getWriter();
			}
		
		/** Stores the given cookie in the internal hashtable, so that
		 * the cookie can be written out when we will be sending headers.*/
			final void storeCookie(String name, Cookie cookie){
				// Keyed by name, so a later cookie with the same key replaces the earlier one.
				pendingCookies .put(name, cookie);
			}

		/** this method init all DateFormat with Zone by {@link TimeZone#getTimeZone('GMT')} */
			protected static void initDateFormats(){
				// The GMT zone doubles as the flag that the formats exist, so only the first call
				// builds them.
				if (ServletResponseImpl.gmtZone != null){
					return;
				}
				ServletResponseImpl.gmtZone = TimeZone.getTimeZone("GMT");
				// Both formats use Locale.US so day and month names stay English; a cookie date
				// looks like Thu 01-Jan-1970 00:00:00 GMT.
				ServletResponseImpl.cookieDateFormat = new SimpleDateFormat("E dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
				ServletResponseImpl.httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				ServletResponseImpl.httpDateFormat .setTimeZone(ServletResponseImpl.gmtZone);
				ServletResponseImpl.cookieDateFormat .setTimeZone(ServletResponseImpl.gmtZone);
				// Seeds the cached Date value from lastDateUpdate, which was taken when the class
				// was loaded.
				ServletResponseImpl.cachedDateHeader = ServletResponseImpl.httpDateFormat.format(new Date(ServletResponseImpl.lastDateUpdate));
			}

		/** restore private member to default value */
			private void resetState(){
				closed = false;
				headerBuffer .setLength(0);
				pendingCookies.clear();
	    	writerWrapper.reset(); 
				extraHeaders .removeAllElements();
				// Drops header text already built for a previous response.
				AsciiBuffer.resetBuffer(headerWriter);
				committed = false;
				headers.clear();
				locale = null;
				charWriter = null;
				bufferedOutput.reset();
				oSUsed = false;
				characterEncoding = "ISO-8859-1";
				// A configured server encoding replaces the default only outside the ISO-8859
				// family: UTF-8 is taken, while ISO-8859-15 leaves ISO-8859-1.
				if ((jzHttpSrv .encoding != null) && (! jzHttpSrv .encoding.startsWith("ISO-8859"))){
					characterEncoding = jzHttpSrv .encoding;
				}
				includeMode = false;
				headerSink = null;
				wrappedResponse = null;
				statusCode = 200;
				statusCodeString = "200";
				statusMessage = "OK";
			}

		/** 以include模式寫出header, 不寫出Content-Type與結尾空行 */
			final void flushHeaders() throws IOException{
				// With include mode set and Content-Type removed, the written block has no
				// Content-Type line and no closing blank line. writeHeaders still does nothing if
				// already committed.
				includeMode = true;
				headers.remove(ServletResponseImpl.CONTENT_TYPE);
				writeHeaders();
			}

		/** @param request 與該response對應的request */
			public ServletResponseImpl(HttpRequestImpl request){
				this.request = request;
				this.buildDefaultHeaders();
			}

		/** initialize this instance */
			public void initialize(OutputStream rawoutput){
				this.rawOutput = rawoutput;
				this.bufferedOutput.setOutputStream(this.rawOutput);
				// Must run after the stream is bound and before the default headers are added,
				// because it clears headers.
				this.resetState();		
				this.headers.put("Server", jzHttpSrv.getVersion());
				this.headers.put("Connection", "close");
				// Adds Date, reusing the shared formatted value while it is under a second old.
				this.updateDateHeader();
			}

			protected void markCommitted(){
				this.committed = true;
			}

			public boolean isCommitted(){
				return this.committed;
			}

		/** Append Session Header Cookie */
			private final void appendSessionCookie(String sessionId){
				// Produces JSESSIONID=<id>; path=<context>/, so an empty context path gives path=/
				// and /app gives path=/app/.
				this.headerBuffer.append("JSESSIONID").append("=").append(sessionId);
				this.headerBuffer.append("; path=");
				String contextPath = this.request.getContextPath();
				this.headerBuffer.append(contextPath).append("/");
			}

			final void setHeaderSink(TransportListener sink){
				this.headerSink = sink;
				// Drops cookies queued for an earlier sink so they are not sent with this one.
				this.pendingSetCookies.removeAllElements();
			}

		/** 寫出狀態行、header與Cookie; 設定了headerSink時改為送往headerSink */
			private final void writeHeaders() throws IOException{
				// Headers go out only once; committed stays set until resetState.
				if (this.committed){
					return;
				}
				// Stored cookies pass through addCookie first, so in sink mode they join
				// pendingSetCookies before the header count below is taken.
				if (this.pendingCookies.size() != 0){
					Enumeration cookieNames = this.pendingCookies.keys();
					while (cookieNames.hasMoreElements()){
						Cookie cur = (Cookie) (this.pendingCookies.get(cookieNames.nextElement()));
						this.addCookie(cur);
					}
				}
				// No session may be created after this point, since its cookie could no longer be
				// sent.
				this.request.disableSessionCreation();
				// Marked before anything is written, so a failed write is not retried by a later
				// call.
				this.committed = true;
				String sessionid = null;
				String myid = this.request.getSessionKey();
				// The session cookie is sent only when the request has a session key and the
				// session was created during this request.
				if( (myid != null) && this.request.isSessionCreated()){
					this.headerBuffer .append("Set-Cookie: ");
					// In sink mode the buffer is emptied, including the prefix just added, and
					// sessionid keeps only JSESSIONID=...; the text path keeps the prefix and the
					// cookie together in headerBuffer.
					if (this.headerSink != null){
						this.headerBuffer.setLength(0);
						this.appendSessionCookie(myid);
						sessionid = this.headerBuffer.toString();	
					} else{
						this.appendSessionCookie(myid);
					}
					this.headerBuffer.append(";\r\n");
				}
				if (this.headerSink != null){
					// The sink is told the count in advance. For example, 3 headers, 4 extra
					// entries, 1 queued cookie and a session give 3 + 2 + 1 + 1 = 7.
					int numHeaders = this.headers.size() + (this.extraHeaders.size() / 2) + this.pendingSetCookies.size();
					if (sessionid != null){
						numHeaders++;
					}
					this.headerSink .connect (this.statusCode, this.statusMessage, numHeaders);
					Enumeration mynames = this.headers.keys();
					while (mynames.hasMoreElements()){
						String name = (String)mynames.nextElement();
						// CR and LF are removed from names and values so each header stays on one
						// line.
						String value = stripLineBreaks((String)this.headers.get(name));
						name = stripLineBreaks(name);
						this.headerSink.sendHeader(name, value);
					}
					if (!this.extraHeaders.isEmpty()){
						for(int i = 0; i < this.extraHeaders.size(); i += 2){
							String name = stripLineBreaks((String)this.extraHeaders.elementAt(i));
							String value = stripLineBreaks((String)this.extraHeaders.elementAt(i + 1));
							this.headerSink .sendHeader (name, value);
						}
					}
					if (this.pendingSetCookies.size() != 0){
						for(int i = 0; i < this.pendingSetCookies.size(); i++){
							// headerBuffer is reused as scratch space, so it is emptied before
							// each cookie is formatted.
							this.headerBuffer .setLength(0);
							this.writeCookie((Cookie)this.pendingSetCookies .elementAt(i));
							this.headerSink .sendHeader ("Set-Cookie", this.headerBuffer.toString());
						}
					}
					if (sessionid != null){
						this.headerSink .sendHeader ("Set-Cookie", sessionid);
					}
					this.headerSink .flushOutput();
				} else{
					// Builds a status line such as HTTP/1.0 404 File Not Found; the number comes
					// from statusCodeString.
					AsciiBuffer.appendTo (
							AsciiBuffer.appendTo (
									AsciiBuffer.appendTo (
											AsciiBuffer.appendTo (
													AsciiBuffer.appendTo (
															AsciiBuffer.appendTo (
																	this.headerWriter, 
																	"HTTP/1.0"), 
															" "), 
													this.statusCodeString), 
											" "), 
									this.statusMessage), 
							"\r\n");
					// Single-valued headers come from a Hashtable, so their order on the wire is
					// not fixed.
					Enumeration mynames = this.headers.keys();
					while (mynames.hasMoreElements()){
						String name = (String)mynames.nextElement();
						String value = stripLineBreaks((String)this.headers.get(name));
						name = stripLineBreaks(name);
						AsciiBuffer.appendTo (
								AsciiBuffer.appendTo (
										AsciiBuffer.appendTo (
												AsciiBuffer.appendTo (this.headerWriter, name), 
												": "), 
										value), 
								"\r\n");
					}
					if (!this.extraHeaders.isEmpty()){
						for (int i = 0; i < this.extraHeaders.size(); i += 2){
							String name = stripLineBreaks((String)this.extraHeaders.elementAt(i));
							String value = stripLineBreaks((String)this.extraHeaders.elementAt(i + 1));
							AsciiBuffer.appendTo (
									AsciiBuffer.appendTo (
											AsciiBuffer.appendTo (
													AsciiBuffer.appendTo (this.headerWriter, name), 
													": "), 
											value), 
									"\r\n");
						}
					}
					// Set-Cookie lines collected here already end in CRLF and follow all other
					// headers.
					if (this.headerBuffer.length() != 0){
						AsciiBuffer.appendTo (this.headerWriter, this.headerBuffer.toString());
					}
					if (!this.includeMode){
						//若不是 include
						AsciiBuffer.appendTo (this.headerWriter, "\r\n"); 
					}
					// The header block bypasses bufferedOutput and goes straight to rawOutput.
					AsciiBuffer.writeTo (this.headerWriter, this.rawOutput);
				}
			}

			public final boolean isClosed(){
				return this.closed;
			}

		/** Commit this response by writing all outstanding data */
			public void finish() throws IOException{
				// Only the first call does work.
				if (this.closed){
					return;
				}
				this.closed = true;
				try{
					// Headers are written before the buffered body is flushed so they precede it.
					this.writeHeaders();
					this.flushBuffer();
			    // The wrapper and the underlying charWriter are each closed when present, then the
			    // byte buffer.
			    if (this.writerWrapper.hasWriter()){
			      this.writerWrapper .close();
			    }
			    if (this.charWriter != null){
						this.charWriter .close();
			    }
					this.charWriter = null;
					this.bufferedOutput .close();
				} finally {
					// Tolerate any errors closing the socket
					try{
			  	 	// Runs even when the steps above throw; their exception still propagates after
			  	 	// this.
			  	 	this.rawOutput .close();
					} catch (Throwable t){}
				}
			}

			void setWrappedResponse(ServletResponse response){
				this.wrappedResponse = response;
			}

			ServletResponse getWrappedResponse(){
				return this.wrappedResponse;
			}

			public String getCharacterEncoding(){
				// Starts as ISO-8859-1 or the server encoding; setContentType and
				// setCharacterEncoding change it.
				return this.characterEncoding;
			}

			protected boolean isOutputStreamUsed(){
				return this.oSUsed;
			}

			protected boolean isWriterUsed(){
				// Counts as used once getWriter has created charWriter, until finish or resetState
				// clears it.
				return this.charWriter != null;
			}

		/** @exception IllegalStateException 如果getWriter方法已被呼叫 */
			public synchronized ServletOutputStream getOutputStream(){
				// Checked only when checkIllegalStates is on, whereas getWriter's check has no
				// such switch.
				if((this.charWriter != null) && jzHttpSrv .checkIllegalStates){
					throw new IllegalStateException("getOutputStream: print writer already allocated");
				}
				// Every call returns the same buffered stream and marks it used.
				this.oSUsed = true;
				return this.bufferedOutput;
			}

			public synchronized PrintWriter getWriter() throws IOException {
				if (this.isOutputStreamUsed()){
					throw new IllegalStateException("OutputStream already allocated");
				}
				// Repeated calls return the same wrapper once it holds a writer.
				if (this.writerWrapper.hasWriter()){
					return this.writerWrapper; 
				}
				// When characterEncoding is not the ISO-8859-1 default string, an
				// OutputStreamWriter for it is made. Otherwise forceUnicode selects the byte-level
				// ResponseWriter, and failing that the platform default charset is used.
				if (this.charWriter == null){
					if (this.characterEncoding != "ISO-8859-1"){
						this.charWriter = new OutputStreamWriter(this.bufferedOutput, this.characterEncoding);
					} else if (jzHttpSrv .forceUnicode){
						this.charWriter = this.byteWriter;
					} else {
						this.charWriter = new OutputStreamWriter(this.bufferedOutput);
					}
				}
				this.writerWrapper .swapWriter(this.charWriter);
				return this.writerWrapper;
			}

			final OutputStream getBufferedOutput(){
				// Pending characters are flushed first so bytes written to the returned stream
				// follow earlier writer output.
				if(this.writerWrapper.hasWriter()){
					this.writerWrapper.flush();
				} 
				return this.bufferedOutput;
			}

		/** 設定 'Content-Length' header, include時不變更 */
			public void setContentLength( int length ){
				if (this.request.includeDepth > 0){
					return;
				}
				// A negative length removes the header; 1024 stores the text 1024.
				if (length < 0){
					this.headers.remove("Content-Length");
					return;
				}
				String lengthStr = Integer.toString(length);
				this.headers.put("Content-Length", lengthStr);
			}

			public final void setCharacterEncoding( String encoding ) {
				this.characterEncoding = encoding;
			}

			public final String getContentType() {
				return (String) this.headers.get(ServletResponseImpl .CONTENT_TYPE);
			}

		/** 從content-type中取出字元编码;
		 * include時若已設定content-type則不覆蓋 */
			public void setContentType( String _type ) {
				// A null type is ignored entirely.
				if(_type != null ) {
				//** 假设包含字元编码
					if ( _type.indexOf(";") > 0 ){
						int lastEqualIndex = _type.lastIndexOf("=");
						if (lastEqualIndex > 0){
							String encoding = _type.substring(lastEqualIndex+1);
							if ((encoding != null) && (encoding.length() > 0)){
								if (encoding.startsWith("ISO-8859")){
									this.characterEncoding = "ISO-8859-1";
								} else {
									this.characterEncoding = encoding;
								}
							}
						}
					}
					// Inside an include an existing Content-Type is kept, though the encoding
					// above was already updated.
					if ((this.request.includeDepth > 0) && (this.headers.get(ServletResponseImpl.CONTENT_TYPE) != null)){
						return;
					}
					this.headers .put ( ServletResponseImpl.CONTENT_TYPE, _type );
				}
			}

		/** 沒有headerSink時直接寫入headerBuffer, 否則暫存起來 */
			public void addCookie( Cookie cookie ) {
				// Cookies with a null or empty name are dropped silently.
				if ( cookie.getName() == null || cookie.getName().length() == 0 ){
					return;
				}
				// Without a sink the whole Set-Cookie line goes into headerBuffer now; with a sink
				// the cookie is queued and formatted in writeHeaders.
				if (this.headerSink == null){
					this.headerBuffer.append("Set-Cookie: ");
					this.writeCookie (cookie);
					this.headerBuffer.append("\r\n");
				} else {
					this.pendingSetCookies.addElement(cookie);
				}
			}

			/**
			 * Appends name=value plus optional ;Comment=, ;Domain=, ;Path=, ; Secure and ;expires=
			 * to headerBuffer, with no prefix or line end. For example, name id, value 42 and path
			 * / give id=42;Path=/.
			 */
			private final void writeCookie(Cookie cookie){
				StringBuffer buf = this.headerBuffer;
				// The name only has line breaks removed and is never quoted, unlike the value and
				// attributes.
				buf .append(stripLineBreaks(cookie .getName()));
				buf .append("=");
				this.appendCookieValue( cookie.getValue());
				if (cookie.getComment() != null && cookie.getComment().length() != 0){
					buf .append(";Comment=");
					this.appendCookieValue(cookie.getComment());
				}
				if (cookie.getDomain() != null && cookie.getDomain().length() != 0){
					buf .append(";Domain=");
					this.appendCookieValue(cookie.getDomain());
				}
				if (cookie.getPath() != null && cookie.getPath().length() != 0){
					buf .append(";Path=");
					this.appendCookieValue(cookie.getPath());
				}
				if( cookie.getSecure() ){
					buf .append("; Secure");
				}
				// A negative max age writes no expires, so the cookie lasts for the browser
				// session. Zero expires at Thu 01-Jan-1970 00:00:00 GMT. A positive value is
				// scaled with 1000L to stay in long, so 3600 means one hour from now.
				if (cookie .getMaxAge() >= 0 ){
					long expires = 0;
					if (cookie.getMaxAge() != 0){
						expires = System.currentTimeMillis() + (cookie.getMaxAge() * 1000L);
					}
					java.lang.String edate = formatWith(ServletResponseImpl.cookieDateFormat, new Date(expires));
					buf .append(";expires=").append(edate);
				}
			}

			/**
			 * Strips line breaks, then wraps the value in double quotes if isTokenSafe rejects it:
			 * a b becomes "a b", while abc stays abc.
			 */
			private final void appendCookieValue(String value){
				//RFC2068 allows to send quoted string as cookie value.
				/* 若含有怪字元，需要在前後加"" */
				value = stripLineBreaks(value);
				if (! isTokenSafe(value)){
					this.headerBuffer .append('"');
					this.headerBuffer .append(value);
					this.headerBuffer .append('"');
				} else {
					this.headerBuffer .append(value);
				}
			}

			/**
			 * Rejects space, control characters, DEL and above, commas and semicolons; null counts
			 * as safe.
			 */
			private static final boolean isTokenSafe( String _s ){
				if( _s == null ){
					return true;
				}
				int len = _s.length();
				for ( int i=0 ; i<len ; i++ ){
					char ch = _s.charAt( i );
					if( ch <= ' ' || ch >= 127 || ch == ',' || ch == ';' ){ 
						return false;
					}
				}
				return true;
			}

			/**
			 * Returns the same string when it has no CR or LF; otherwise copies it without them,
			 * so a\r\nb becomes ab.
			 */
			private static String stripLineBreaks(String _s){
				if (_s == null || (_s.indexOf('\r') < 0 && _s.indexOf('\n') < 0)){
					return _s;
				}
				StringBuffer b = new StringBuffer(_s.length());
				for (int i = 0; i < _s.length(); i++){
					char ch = _s.charAt(i);
					if (ch != '\r' && ch != '\n'){
						b.append(ch);
					}
				}
				return b.toString();
			}

			/**
			 * Escapes the five HTML-special characters for the redirect page; null returns null.
			 */
			private static String escapeHtml(String _s){
				if (_s == null){
					return null;
				}
				StringBuffer b = new StringBuffer(_s.length() + 16);
				for (int i = 0; i < _s.length(); i++){
					char ch = _s.charAt(i);
					switch (ch){
						case '&': b.append("&amp;"); break;
						case '<': b.append("&lt;"); break;
						case '>': b.append("&gt;"); break;
						case '"': b.append("&quot;"); break;
						case '\'': b.append("&#39;"); break;
						default: b.append(ch);
					}
				}
				return b.toString();
			}

		    public boolean containsHeader(String key)
		    {
			    	// Sees only single-valued headers, not those added with addHeader.
			    	return this.headers .containsKey(key);
		    }

		/** 由{@link #encodeURL(String)}呼叫, 判斷是否需要在URL中加上session id */
		    private final boolean needsSessionId(String _url)
		    {
		        // The id is needed only when a session exists and its id did not come from a
		        // cookie. The URL must also be absolute and target this scheme, host and port, lie
		        // under the context path, and not already carry jsessionid.
		        if (_url == null)
		        	return false;
			 	  // A fragment-only link stays on the current page.
			 	  if (_url.startsWith("#"))
			 	  	return false;
			 	  HttpRequestImpl hreq = this.request;
			 	  HttpSession session = hreq.getSession(false);
			 	  if (session == null)
			 	  	return false;
			 	  if (hreq .isRequestedSessionIdFromCookie())
			 	  	return false;
				URL url = null;
				try{
					// Relative URLs fail here and count as not needing the id, which is why
					// encodeURL resolves first.
					url = new URL(_url);
				} 
				catch(MalformedURLException _e){
				    return false;
				}
				java.lang.String scheme = url.getProtocol();
				if (! hreq.getScheme().equalsIgnoreCase(scheme))
					return false;
				String host = url.getHost();
				if (! hreq.getServerName().equalsIgnoreCase(host))
					return false;
				// A missing port (-1) on either side becomes the scheme's configured default
				// before the ports are compared.
				int tport = hreq.getServerPort();
				if (tport == -1)
					if ("https".equals(hreq.getScheme()))
						tport = ServerConfig.DEFAULT_HTTPS_PORT;
					else
						tport = ServerConfig.DEFAULT_HTTP_PORT;
				int uport = url.getPort();
				if (uport == -1)
					if ("https".equals(url.getProtocol()))
						uport = ServerConfig.DEFAULT_HTTPS_PORT;
					else
						uport = ServerConfig.DEFAULT_HTTP_PORT;
				if (tport != uport)
				    return false;
			    // With an empty context path any path on this host qualifies. Otherwise the path
			    // must start with it, and an existing ?jsessionid= or &jsessionid= for this
			    // session means nothing is added.
			    String cpath = hreq.getContextPath();
					if (cpath != null && cpath.length() > 0)
					{
				    String uri = url.getFile();
				    if (uri != null && uri.startsWith(cpath))
				    {
				    	String ssid = "jsessionid=" + session.getId();
						if (uri.indexOf('&' + ssid) >= 0)
							return false;
						if (uri.indexOf('?' + ssid) >= 0)
							return false;
				    }
				    else
						return false;
				}
			    return true;
		    }

		    private final String resolveUrl(String _url)
		    {
				if (_url == null)
				    return null;
				URL url = null;
				try {
				    // Only text not starting with / and holding a colon after its first character
				    // is tried as absolute; anything else, or a parse failure, is resolved against
				    // the request URL.
				    if (!_url.startsWith("/") && _url.indexOf(":") > 0)
						url = new URL(_url);
				} 
				catch (MalformedURLException _e)
				{}
				if (url == null)
				{
					String requestUrl = this.request .getRequestURL().toString();
					try {
						url = new URL(new URL(requestUrl), _url);
					} 
					catch (MalformedURLException _e){
						throw new IllegalArgumentException(_url);
					}
				}
				return url.toExternalForm();
		    }

		    public String encodeURL(String url)
		    {
		        // The check uses the absolute form, but the input is returned as given unless it
		        // was empty, in which case the absolute form is used.
		        String resolved = this.resolveUrl(url);
		        if (! needsSessionId(resolved))
		         	return url;
		        if(url.equals(""))
		        	url = resolved;
		        HttpSessionImpl session = (HttpSessionImpl)this.request .getSession(false);
		        if (session == null)
		        	return url;
		        if (session.getId() == null)
		          	return url;
		        // page.jsp becomes page.jsp?jsessionid=ABC; page.jsp?x=1 becomes
		        // page.jsp?x=1&jsessionid=ABC.
		        if (url.indexOf("?") < 0)
		        	url += "?jsessionid=" + session.getId();
		        else
		          url +=  "&jsessionid=" + session.getId();
		        return url;
		    }

		    public String encodeRedirectURL(String url)
		    {
		        // Resolving first means a non-null redirect target always comes back absolute.
		        return encodeURL(this.resolveUrl(url));
		    }

		    public String encodeUrl(String url)
		    {
		        return this.encodeURL(url);
		    }

		    public String encodeRedirectUrl(String url){
		        return this.encodeRedirectURL(url);
		    }

			public void sendError(int _code, String field) throws IOException
			{
				// reportError runs with the new status already set; writeHeaders afterwards sends
				// headers only if they are still uncommitted.
				this.setStatus(_code);
				((WebApp) this.request.getRequestState()).reportError(null, _code, field, this.request, this.request, this);
				this.writeHeaders();
			}

			public void sendError(int _code) throws IOException
			{
				this.sendError(_code, "An Error has occured");
			}

			public void sendRedirect(String location) throws IOException{
				// Throws only when already committed and checkIllegalStates is on.
				if ( this.isCommitted() && jzHttpSrv .checkIllegalStates){
					throw new IllegalStateException("Can't send redirect, already commited");
				}
				this.setStatus(SC_MOVED_TEMPORARILY);
				// The location becomes absolute and may gain jsessionid before it is stored as
				// Location.
				location = this.encodeRedirectURL(location);
				this.setHeader("Location", location);
				// Headers are sent immediately, so the HTML body below follows them.
				this.writeHeaders();
				StringBuffer buf = new StringBuffer(1024);
				// The escaped URL serves as both the link text and the href.
				String htmlUrl = escapeHtml(location);
				buf .append("<HTML><HEAD><TITLE>Redirect to ") .append(htmlUrl) .append("</TITLE></HEAD><BODY>")
				    .append("<a href=\"") .append(htmlUrl) .append("\">") .append (htmlUrl) .append("</a>")
				    .append("</BODY></HTML>");
				this.writePadded (buf);
			}

			private final void writePadded (StringBuffer buffer) throws IOException{
				/**
				 *	Padding to at least 512 characters for MS error pages.
				 */
				buffer .append("<!-- 512 extra space for MS error page patch -->");
				// The 48-character marker comes first, then spaces up to 512 characters, so a
				// 300-character page gets 164 spaces. getBytes uses the platform default charset.
				while (buffer .length() < 512){
					buffer .append(" ");
				}
				this .writeBytes (buffer .toString() .getBytes());
			}

			public void setDateHeader(String name, long date){
				// Replaces any earlier value; date 0 gives Thu, 01 Jan 1970 00:00:00 GMT.
				String dateString = formatWith(ServletResponseImpl.httpDateFormat, new Date(date));
				this.headers .put(name, dateString);
			}
			
			final void putHeader(String name, String value){
				this.headers .put(name, value);
			}

		/** @see {@link #httpDateFormat} */
			final String formatDate(long time){
				return formatWith(ServletResponseImpl.httpDateFormat, new Date(time));
			}

			private static String formatWith(SimpleDateFormat f, Date d){
				// The formatters are shared statically and SimpleDateFormat is not thread-safe, so
				// each use locks the formatter.
				synchronized (f){
					return f.format(d);
				}
			}

		/** @see {@link #httpDateFormat} */
			private void updateDateHeader(){
				// The shared Date value is refreshed only after more than 1000 ms: a response 800
				// ms after the last refresh reuses it, while one at 1500 ms reformats.
				if (System.currentTimeMillis() - ServletResponseImpl.lastDateUpdate > 1000){
				//** 若超過1秒則更新 lastDateUpdate 與 cachedDateHeader
					ServletResponseImpl.lastDateUpdate = System.currentTimeMillis();
					ServletResponseImpl.cachedDateHeader = formatWith(ServletResponseImpl.httpDateFormat, new Date (ServletResponseImpl.lastDateUpdate));
				}    
				this.headers .put(ServletResponseImpl.DATE, ServletResponseImpl.cachedDateHeader);
			}

			private final String buildDefaultHeaders(){
					return "HTTP/1.0 200 OK\r\nServer: " + jzHttpSrv.getVersion() + "\r\nConnection: close\r\n";
			}

			public void setHeader( String name, String value ){
				this .headers .put (name, value);
			}

			public void setIntHeader( String name, int value ){
				this .headers .put (name, Integer.toString(value));
			}

		/**
		 * {@link #statusCode} 设定與statuscode对应的message */
			public void setStatus( int _code ) {
				// Known codes get a fixed phrase, and any other code uses its own digits, so 418
				// gives HTTP/1.0 418 418.
				switch( _code ){
					case SC_OK:
						this.statusCodeString = "200";
						this.setStatusLine(_code, "OK");
	
						break;
					case SC_MOVED_TEMPORARILY:
						this.statusCodeString = "302";
						this.setStatusLine(_code, "Moved Temporarily");
						break;
					case SC_BAD_REQUEST:
						this.statusCodeString = "400";
						this.setStatusLine(_code, "Bad Request");
						break;
					case SC_UNAUTHORIZED:
						this.statusCodeString = "401";
						this.setStatusLine(_code, "UNAUTHORIZED");
						break;
					case SC_FORBIDDEN:
						this.statusCodeString = "403";
						this.setStatusLine(_code, "Forbidden");
						break;
					case SC_NOT_FOUND:
						this.statusCodeString = "404";
					//** 此錯誤代碼通常的解釋為「找不到網頁文件」
						this.setStatusLine(_code, "File Not Found");
						break;
					case SC_INTERNAL_SERVER_ERROR:
						this.statusCodeString = "500";
						this.setStatusLine(_code, "Internal Server Error");
						break;
					default:
						this.statusCodeString = Integer.toString( _code );
						this.setStatusLine( _code, this.statusCodeString );
				}
			}

			public void setStatus( int _errorcode, String _msg ){
				this.setStatusLine( _errorcode, _msg );
			}

			private final void setStatusLine(int code, String msg){
				this.statusCode = code;
				this.statusMessage = msg;
			}

		public void flushBuffer() throws IOException {
				// Flushes only the outermost layer in use: the wrapper, else charWriter, else the
				// buffered stream. Headers are not written here.
				if (this .writerWrapper .hasWriter()){
					this .writerWrapper .flush();
				} else if (this .charWriter != null){
					this .charWriter .flush();
				} else { 
					this .bufferedOutput .flush();
				}
			}

		public void setBufferSize( int size ){
				this .bufferedOutput .setBufferSize( size );
			}

		public int getBufferSize(){
				return (this .bufferedOutput .getBufferSize());
			}

		public void setLocale( Locale _locale ){
				this .locale = _locale;
				// Each call adds another Content-Language header; zh with TW gives zh-TW.
				this .addHeader("Content-Language", _locale .getLanguage() + '-' + _locale .getCountry());
			}

		public Locale getLocale(){ 
				return this .locale;
			}

		/** Clears the buffered header output and the content that is
		 *  accumulated in the buffer. */
			public void reset(){
				// Checked only when checkIllegalStates is on. Headers in headers and extraHeaders
				// stay; only built header text and the body buffer are dropped.
				if (this.isCommitted() && jzHttpSrv .checkIllegalStates){
					throw new IllegalStateException();
				}
				AsciiBuffer.resetBuffer (this.headerWriter);
				this.resetBuffer();
			}

		/** Reset the data buffer (but not the headers)
		 *  {@link #oSUsed}將不被變更 */
			public void resetBuffer() {
				if (this.isCommitted() && jzHttpSrv .checkIllegalStates) {
					throw new IllegalStateException();
				}
				if((bufferedOutput == null )) {
					return;
				}
				Writer writer = writerWrapper .getWriter();
				if (writer != null) {
			//** 在停用输出时flush writer, 使其內容不寫入bufferedOutput
					bufferedOutput .setEnabled( false );
					// flushing is visible through isFlushingOf during the discarding flush. The
					// finally block re-enables the stream even if flush throws, and the error is
					// only logged.
					flushing = true;
					try { 
						writer.flush(); 
					} catch (Exception e) {
						ServerLogger.log("warning: resetBuffer error flush writer ", e);
					} finally {
						flushing = false;
						bufferedOutput .setEnabled( true );
					}
				}
				// Discards buffered body bytes; oSUsed and headers are left as they are.
				bufferedOutput .clearBuffer();
			}

			public void addDateHeader(String name, long date){
				String dateString = formatWith(ServletResponseImpl.httpDateFormat, new Date(date));
				// Added headers accumulate as name, value pairs, so one name may appear several
				// times.
				this.extraHeaders .addElement (name);
				this.extraHeaders .addElement (dateString);
			}

			public void addHeader(String name, String value){
				this.extraHeaders .addElement (name);
				this.extraHeaders .addElement (value);
			}

			public void addIntHeader(String name, int value){
				this.extraHeaders .addElement (name);
				this.extraHeaders .addElement (Integer.toString(value));
			}

			protected void writeFile(File file) throws IOException{
				// With a writer in use the file is read as characters in the platform default
				// charset; otherwise its bytes are copied into the buffered stream.
				if( this.isWriterUsed() ) {
					this.copyFileToWriter(file, getWriter());
				} else {
					InputStream fis = new FileInputStream (file);
					try {
						this.copyStream (fis, this.bufferedOutput);
					} finally {
						fis.close();
					}
				}
			}

			/** {@link #sendFileBytes(ServletResponse,File)} 出問題時就是呼叫該方法 */
				private final void copyFileToWriter(File file, Writer w) throws IOException { 
					// Fills the shared charBuffer until read returns -1, so it must not overlap
					// another use of that buffer on this response.
					FileReader fis = new FileReader(file); 
					try{
						int lenght;
						while( (lenght=fis .read(this.charBuffer)) > 0 ){
							w .write (this.charBuffer, 0, lenght);
						}}
					finally {
						fis.close(); 
					}
				}

				protected final void sendFileBytes (ServletResponse response, File file ) throws IOException
				{
			 	try { 
			 			// getOutputStream is called before the file is opened, so when it throws
			 			// IllegalStateException no file stream is open and the copy falls back to
			 			// the writer.
			 			OutputStream os = response.getOutputStream();
						InputStream fis = new FileInputStream(file);
			 			int bytesRead;
				    	try
				    	{
								while(((bytesRead=fis.read(this.byteBuffer)) > 0))
				 		    	{
				  	    		os.write( this.byteBuffer, 0, bytesRead );
				     		}
				    	}
				    	finally
				    	{
				    		fis.close();
				    	}
			 		}
					catch (IllegalStateException e) 
					{ // getOutputStream() not allowed.
							copyFileToWriter(file, response.getWriter());
					}
				}

				protected final void writeBytesTo (ServletResponse response, byte [] cont) 
					throws IOException
				{
					try
					{ 
						// If the target's writer is already taken, the bytes go through it as
						// chars instead.
						response.getOutputStream().write( cont , 0, cont.length );
					}
					catch(IllegalStateException _e)
					{ // getOutputStream() not allowed.
						writeBytesAsChars(response.getWriter(), cont);
					}
				}

				private final void writeBytesAsChars (PrintWriter writer, byte [] bytes)
				{
					// Each byte maps to the char with the same 0-255 value, in chunks of up to
					// 2048. For example, 5000 bytes go as 2048, 2048 and 904, and byte 0xE9
					// becomes U+00E9.
					char [] buffer = this.charBuffer;
					int rest = bytes.length;
					int cur = 0;
					while(rest > 0){
						int len = (buffer.length > rest)? rest:buffer.length;
						for (int i=0 ; i<len; i++){
							buffer [i] = (char)(bytes [cur++] & 0xFF);
						}
						rest -= len;
						writer .write(buffer, 0, len);
					}
				}

				private void copyStream (InputStream is, OutputStream os) throws IOException
				{
					// Copies through the shared byteBuffer until read returns -1; neither stream
					// is closed here.
					byte[] buffer = this.byteBuffer;
					int amount;
					while((amount = is.read(buffer)) > 0)
					{
						os.write( buffer, 0, amount );
					}
				}

			protected void writeBytes (byte [] bytes) throws IOException{
				int offset = 0;
				int length = bytes.length;
				// Once a writer exists, bytes go through it widened to chars so they stay in order
				// with earlier text.
				if (isWriterUsed()){
					writeBytesAsChars(getWriter(), bytes);
				} else{
					bufferedOutput .write(bytes, offset, length);
				}
			}

		//————————————————————————————————————————————————————————————————————————————
		//靜態接口
		//——————————————————————————————————————————————————————————————————————————————

			static BufferedServletOutputStream getStreamOf(ServletResponseImpl res){
				// These static accessors let same-package code reach a given response's private
				// state.
				return res.bufferedOutput;
			}

			static boolean isCommittedOf (ServletResponseImpl _res){
				return _res.committed;
			}

			static void writeHeadersOf (ServletResponseImpl _res) throws IOException {
				// Same guarded call, so it does nothing once the response is committed.
				_res.writeHeaders();
			}

			static boolean isFlushingOf (ServletResponseImpl res){
				return res.flushing;
			}
			
			static boolean setFlushingOf(ServletResponseImpl res, boolean flushing){
				// Assigns the flag and returns the value just set.
				return res.flushing=flushing;
			}

}
