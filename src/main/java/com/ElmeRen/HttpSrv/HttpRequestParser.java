package com.ElmeRen.HttpSrv;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads an HTTP request from a stream into a RequestData instance.
 * <p>
 * Construct a HttpRequestParser instance using the no-args constructor. Then to
 * parse a request from a stream, use the readRequestLine method, or the parse
 * method for a request given as strings. To re-use the instance for the next
 * request, call reset.
 * <p>
 * The RequestData available via the getRequestData method holds the parsed
 * information of the request.
 */

final public class HttpRequestParser {
	final private BufferedServletInputStream inputBuffer;

	final private RequestData requestData;

	private boolean postParsed = false;

	private boolean headersParsed = false;

	private int methodLength;

	private int pathEnd;

	private static final boolean[] headerDelimiters = new boolean[256];

	private static final boolean[] requestLineDelimiters = new boolean[256];

	private static final Enumeration emptyEnumeration;

	static final String authorizationHeader = "Authorization";

	static final String acceptHeader = "Accept";

	static final String acceptLanguageHeader = "Accept-Language";

	static final String acceptEncodingHeader = "Accept-Encoding";

	static final String userAgentHeader = "User-Agent";

	static final String hostHeader = "Host";

	static final String connectionHeader = "Connection";

	static final String cookieHeader = "Cookie";

	static final String contentLengthHeader = "Content-Length";

	static final String contentTypeHeader = "Content-Type";

	static final String refererHeader = "Referer";

	static final String pragmaHeader = "Pragma";

	static final String ifModifiedSinceHeader = "If-Modified-Since";

	public static final String fileExtension(String requestedFile) {
		int dotPos = requestedFile.lastIndexOf('.');
		String res = "";
		if (dotPos != -1) {
			res = requestedFile.substring(dotPos + 1).toLowerCase();
			if (res.length() > 0) { // check for special charactors
									// at the end of the name
				switch (res.charAt(res.length() - 1)) {
				case 32: // space
				case 9: // tab
				case 0: // zero
					throw new ServerStateException(
							"Illegal charactor found on request: "
									+ requestedFile);
				}
			}

		}
		return res;
	}

	static {
		for (int i = 0; i < headerDelimiters.length; i++) {
			headerDelimiters[i] = false;
		}
		headerDelimiters[' '] = true;
		headerDelimiters[':'] = true;
		headerDelimiters[(int) '\r'] = true;
		headerDelimiters[(int) '\n'] = true;
		headerDelimiters[(int) '\t'] = true;
		for (int i = 0; i < requestLineDelimiters.length; i++) {
			requestLineDelimiters[i] = false;
		}
		requestLineDelimiters[0] = true;
		requestLineDelimiters[' '] = true;
		requestLineDelimiters[(int) '\r'] = true;
		requestLineDelimiters[(int) '\n'] = true;
		requestLineDelimiters[(int) '\t'] = true;
		emptyEnumeration = new EmptyEnumeration();
		authorizationBytes = getBytes(authorizationHeader);
		formUrlEncodedBytes = getBytes("application/x-www-form-urlencoded");
		acceptBytes = getBytes(acceptHeader);
		acceptLanguageBytes = getBytes(acceptLanguageHeader);
		acceptEncodingBytes = getBytes(acceptEncodingHeader);
		userAgentBytes = getBytes(userAgentHeader);
		hostBytes = getBytes(hostHeader);
		connectionBytes = getBytes(connectionHeader);
		contentLengthBytes = getBytes(contentLengthHeader);
		contentTypeBytes = getBytes(contentTypeHeader);
		refererBytes = getBytes(refererHeader);
		pragmaBytes = getBytes(pragmaHeader);
		ifModifiedSinceBytes = getBytes(ifModifiedSinceHeader);
	}

	public RequestData getRequestData() {
		return requestData;
	}

	private static void logError(String msg, Exception e) {
		ServerLogger.logError(msg, e);
	}

	private char[] charBuffer = new char[128];

	/**
	 * Resets the object for reuse. This method must be called when the object
	 * is to be reused.
	 */
	public void reset() {
		requestData.reset();
	}

	/**
	 * Construct an instance that can be reused for further requests after a
	 * call to reset().
	 */
	public HttpRequestParser() {
		inputBuffer = new BufferedServletInputStream();
		requestData = new RequestData(this, inputBuffer.getBuffer(), null);
	}

	/**
	 * Construct an instance for a request forwarded from another request. The
	 * constructor parses the given URI and creates the state.
	 * 
	 * @param method
	 *            is method of the new request
	 * @param newUri
	 *            is the URI for the new request. The parsing of url is done by
	 *            parse(String....) method
	 * @param protocol
	 *            is the protocol of the new request
	 * @param oldRequestState
	 *            is the state object of the request to forward
	 */
	public HttpRequestParser(String method, String newUri, String protocol,
			RequestData oldRequestState) {
		inputBuffer = new BufferedServletInputStream();
		requestData = new RequestData(this, oldRequestState, null);
		requestData.setContentLength(oldRequestState.getContentLength()); // copy content
															// length.
		RequestData.copyParametersOf(requestData, oldRequestState);
		postParsed = true;
		parse(method, newUri, protocol, null);
	}

	/**
	 * Parse using just a uri string, as done when forwarding a request.
	 * readRequestLine is not used.
	 * 
	 * @param method
	 * @param uriExpr
	 * @param protocol
	 * @param in
	 *            input stream for the POST data, or null
	 */
	public final void parse(String method, String uriExpr, String protocol,
			InputStream in) {
		headersParsed = true;
		if (in != null) {
			postParsed = false;
		}
		inputBuffer.setSource(in); // set the stream from where more POST
									// data/content shall read
		inputBuffer.setReadLimit(requestData.getContentLength());
		requestData.setMethod(method);
		// the uri is copied into the input buffer
		byte[] buf = inputBuffer.getBuffer();
		int maxPos = uriExpr.length() - 1;
		int reqPathEndPos = -1;
		int pos = 0;
		for (int i = 0; i <= maxPos; i++) {
			char ch = uriExpr.charAt(i);
			if (pos >= buf.length) {
				throw new ArrayIndexOutOfBoundsException(
						"bj: Request header too long!!");
			}
			if (ch == 0 && reqPathEndPos == -1) { // uri sanity check
				requestData.setRequestUri(uriExpr);
				throw new ServerStateException("Illegal request " + uriExpr);
			}
			buf[pos++] = (byte) ch;
			if (ch > 255) {
				if (pos >= buf.length) {
					throw new ArrayIndexOutOfBoundsException(
							"bj: Request header too long!!");
				}
				buf[pos++] = (byte) (ch >> 8);
			} else if (ch == '?' && reqPathEndPos < 0) {
				requestData.setRequestUri(uriExpr.substring(0, i));
				reqPathEndPos = pos - 1;
				pathEnd = reqPathEndPos;
				if (i != maxPos) {
					requestData.setQueryString(uriExpr.substring(i + 1,
							maxPos + 1));
				}
			}
		}
		Hashtable nvpairs = RequestData.getParametersOf(requestData);
		if (reqPathEndPos > 0) {
			parseQueryString(buf, reqPathEndPos + 1, pos - 1, nvpairs);
		}
		if (reqPathEndPos < 0) {
			pathEnd = pos;
			requestData.setRequestUri(uriExpr);
		}
		requestData.setPathInContext(requestData.getRequestUri());
		buf[pos] = ' '; // terminate by space
		if (protocol != null) {
			requestData.appendProtocol(protocol);
		}
	}

	public final BufferedServletInputStream getInputBuffer() {
		return inputBuffer;
	}

	/**
	 * @return size of the HTTP method name
	 */
	public final int getMethodLength() {
		return methodLength;
	}

	/**
	 * @return position just after the decoded version of the request file
	 *         name, after call to readRequestLine()
	 */
	public final int getPathEnd() {
		return pathEnd;
	}

	/**
	 * Read the request line from the stream. Headers and body are parsed
	 * lazily.
	 * 
	 * @param in
	 *            is the input to read from
	 * @throws IOException
	 * @throws ParseException
	 */
	protected void readRequestLine(InputStream in) throws IOException,
			ParseException {
		byte[] buf = inputBuffer.getBuffer();
		inputBuffer.setSource(in);
		postParsed = false;
		headersParsed = false;
		int newlinePos = inputBuffer.readToNewline();
		int count = 0;
		if (newlinePos < 5) {
			throw new HttpIOException();
		}
		switch (buf[0]) {
		case 'G':
			if (buf[1] == 'E' && buf[2] == 'T' && buf[3] == ' ') {
				requestData.setMethod("GET");
				count = 1;
				methodLength = 4;
			}
			break;
		case 'H':
			if (buf[1] == 'E' && buf[2] == 'A' && buf[3] == 'D' && buf[4] == ' ') {
				requestData.setMethod("HEAD");
				methodLength = 5;
				count = 1;
			}
			break;
		case 'P':
			if (buf[1] == 'O' && buf[2] == 'S' && buf[3] == 'T'
					&& buf[4] == ' ') {
				requestData.setMethod("POST");
				methodLength = 5;
				count = 1;
			}
			break;
		}
		if (count == 0) {
			throw new ParseException("Bad request "
					+ bytesToString(buf, 0, newlinePos, null), 0);
		}
		// parse uri within the request line
		// decode escape to the same byte array (can't overflow)
		newlinePos = decodeUrl(buf, methodLength, newlinePos, true);
		int pos = parseRequestUri(buf, methodLength, newlinePos, RequestData
				.getParametersOf(requestData));
		// scan to the end of the request line
		while (true) {
			switch (buf[pos]) {
			case ' ':
				++pos;
				// the protocol follows the space
				while (buf[pos] != '\r' && buf[pos] != '\n') {
					requestData.appendProtocolChar((char) buf[pos++]);
				}
				break;
			case '\r':
				// fall
			case '\n':
				pos = -1; // done with parsing the request line
				break;
			default:
				++pos;
				break;
			}
			if (pos == -1)
				break;
		}
	}

	/**
	 * Parse the request headers in the stream. May throw WrappedException.
	 */
	public void parseHeaders() {
		if (headersParsed)
			return;
		headersParsed = true;
		try {
			byte[] buf = inputBuffer.getBuffer();
			while (true) {
				int pos1 = inputBuffer.getPosition();
				int pos2 = inputBuffer.readToNewline();
				if (pos2 - pos1 + 1 <= 2) { // blank line ends the headers
					// reset read limit
					inputBuffer.setReadLimit(requestData.getContentLength());
					break;
				}
				pos2--;
				if (buf[pos2] != '\r') {
					pos2++;
				}
				parseHeaderLine(buf, pos1, pos2);
			}
		} catch (IOException e) { // exception is from refill of the
									// underlying inputstream
			throw new WrappedException(this, e);
		}
	}

	void parseBody() {
		if (postParsed)
			return;
		if (!headersParsed)
			parseHeaders();
		postParsed = true;
		try {
			// form url encoded POST data is parsed into the parameters.
			// If there are several same parameters, the values are stored
			// to a Vector pointed to by that parameter
			if (RequestData.isPostOf(requestData)
					&& requestData.getContentType() == "application/x-www-form-urlencoded") {
				int contentLength = requestData.getContentLength();

				if (contentLength > 0) {
					byte[] buf = inputBuffer.getBuffer();
					int pos1 = inputBuffer.getPosition();
					int alreadyRead = inputBuffer.getLimit() - pos1;
					if (contentLength + pos1 < buf.length) { // fits into the
																// input buffer
						int toRead = contentLength - alreadyRead;
						while (toRead > 0) {
							inputBuffer.fill();
							toRead = contentLength + pos1
									- inputBuffer.getLimit();
						}
						parseQueryString(buf, pos1, pos1 + contentLength - 1,
								RequestData.getParametersOf(requestData));
					} else { // the post data will go to temp buffer
						if (contentLength > 2 * 1024 * 1024) { // at most 2 MB
							contentLength = 2 * 1024 * 1024;
						}
						buf = new byte[contentLength];
						readFully(inputBuffer, buf, 0, contentLength);
						parseQueryString(buf, 0, contentLength - 1,
								RequestData.getParametersOf(requestData));
					}
				}
			}
		} catch (IOException e) {
			if (ServerLogger.isDebugMode()) {
				logError("can't parse post (might because servlet input stream "
						+ "is used) ", e);
			}
		}
	}

	/**
	 * Converts a Java String constant into a byte array, keeping the low byte
	 * of each char.
	 * 
	 * @param s
	 * @return
	 */
	public final static byte[] getBytes(String s) {
		byte[] res = new byte[s.length()];
		for (int i = 0; i < res.length; i++) {
			res[i] = (byte) (s.charAt(i) & 0xff);
		}
		return res;
	}

	/**
	 * @param srcBuf
	 * @param pattern
	 * @param start
	 * @param index
	 * @return
	 */
	private final boolean matchBytes(byte[] srcBuf, byte[] pattern, int start,
			int index) {
		int pos = start;
		int i;
		if (pos < 0 || pos + (pattern.length - index) > srcBuf.length) {
			return false;
		}
		for (i = index; i < pattern.length; i++) {
			if (srcBuf[pos++] != pattern[i])
				return false;
		}
		return true;
	}

	private final boolean matchHeaderName(byte[] srcBuf, byte[] pattern,
			int start, int index) {
		int pos = start;
		int i;
		if (pos < 0 || pos + (pattern.length - index) >= srcBuf.length) {
			return false;
		}
		for (i = index; i < pattern.length; i++) {
			if (srcBuf[pos++] != pattern[i])
				return false;
		}
		return headerDelimiters[srcBuf[pos] & 255];
	}

	private void parseHeaderLine(byte[] buf, int begin, int end) {
		int pos = begin;
		int len = end - begin; // len is useful for fail-early
		// optimization
		switch (buf[pos++]) {
		case 'a':
			// fall
		case 'A':
			switch (buf[pos]) {
			case 'C':
				// fall
			case 'c':
				if (len >= acceptBytes.length + 1
						&& matchBytes(buf, acceptBytes, pos, 1)) {
					int endPos = begin + acceptBytes.length;
					switch (buf[endPos]) {
					case ':':
						int valueBegin = findValueStart(buf, begin, end,
								acceptHeader);
						RequestData.getHeadersOf(requestData).setAccept(
								valueBegin, end - valueBegin);
						return;
					case '-':
						endPos++; // skip '-'
						if (len > acceptLanguageBytes.length + 1) {
							switch (buf[endPos++]) {
							case 'L':
								// fall
							case 'l':
								if (matchHeaderName(buf, acceptLanguageBytes,
										endPos, 8)) {
									valueBegin = findValueStart(buf, begin,
											end, acceptLanguageHeader);
									RequestData.getHeadersOf(requestData)
											.addAcceptLanguage(valueBegin,
													end - valueBegin);
									return;
								}
								break;
							case 'e':
							case 'E':
								if (matchHeaderName(buf, acceptEncodingBytes,
										endPos, 8)) {
									valueBegin = findValueStart(buf, begin,
											end, acceptEncodingHeader);
									RequestData.getHeadersOf(requestData)
											.setAcceptEncoding(valueBegin,
													end - valueBegin);
									return;
								}
								break;
							}
						}
					default:
						break;
					}
				}
				break;
			case 'u':
				// Authorization: Basic....
			case 'U':
				if (len > authorizationBytes.length
						&& matchHeaderName(buf, authorizationBytes, pos, 1)) {
					int valueStart = findValueStart(buf, begin, end,
							authorizationHeader);
					RequestData.getHeadersOf(requestData).setAuthorization(
							valueStart, end - valueStart);
					return;
				}
				break;
			default:
				// fall
			}
			break;
		case 'c':
			// fall
		case 'C':
			// fall Cookie or Connection or Content-Length or Content-type
			if (len >= 7 && buf[begin + 1] == 'o') {
				if (buf[begin + 2] == 'o' && buf[begin + 3] == 'k'
						&& buf[begin + 4] == 'i' && buf[begin + 5] == 'e'
						&& headerDelimiters[buf[begin + 6] & 255]) {
					int valueStart = findValueStart(buf, begin, end,
							cookieHeader);
					RequestData.getHeadersOf(requestData).setCookie(valueStart,
							end - valueStart);
					return;
				} else if (buf[begin + 2] != 'n')
					break;
				switch (buf[begin + 3]) {
				case 'n':
					// Connection
					if (matchHeaderName(buf, connectionBytes, begin + 3, 3)) {
						int valueStart = findValueStart(buf, begin, end,
								connectionHeader);
						RequestData.getHeadersOf(requestData).setConnection(
								valueStart, end - valueStart);
						return;
					}
					break;
				case 't':
					if (buf[begin + 4] == 'e' && buf[begin + 5] == 'n'
							&& buf[begin + 6] == 't'
							&& len > contentTypeBytes.length
							&& buf[begin + 7] == '-') {
						switch (buf[begin + 8]) {
						case 'L':
							// fall
						case 'l':
							if (len > contentLengthBytes.length
									&& matchHeaderName(buf, contentLengthBytes,
											begin + 9, 9)) {
								int pos1 = findValueStart(buf, begin, end,
										contentLengthHeader);
								RequestData.getHeadersOf(requestData)
										.setContentLength(pos1, end - pos1);
								int contentLength = -1;
								for (int i = pos1; i < end; i++) {
									if (buf[i] >= '0' && buf[i] <= '9') {
										if (contentLength == -1) {
											contentLength = buf[i] - 48;
										} else {
											contentLength = contentLength * 10
													+ (buf[i] - 48);
										}
									} else {
										if (contentLength != -1)
											break;
									}
								}
								requestData.setContentLength(contentLength);

								return;
							}
							break;
						case 'T':
							// fall
						case 't':
							if (buf[begin + 9] == 'y' && buf[begin + 10] == 'p'
									&& buf[begin + 11] == 'e') {
								int valueStart = findValueStart(buf, begin,
										end, contentTypeHeader);
								RequestData.getHeadersOf(requestData)
										.setContentType(buf, valueStart,
												end - valueStart);
								// check if the request is
								// application/x-www-form-urlencoded, so that
								// the constant string can be used
								int pos1 = 0;
								ByteSegment contentType = RequestData.getHeadersOf(
										requestData).getContentType();
								if (contentType.getLength() == formUrlEncodedBytes.length) {
									while (pos1 < contentType.getLength()
											&& formUrlEncodedBytes[pos1] == buf[pos1
													+ valueStart]) {
										pos1++;
									}
								}
								String contentTypeStr;
								if (pos1 != formUrlEncodedBytes.length) {
									contentTypeStr = contentType.toString();
								} else {
									contentTypeStr = "application/x-www-form-urlencoded";
								}
								// the charset of "type; charset=X" decodes the parameters; a form
								// with a charset is still a form; other types keep their parameters
								requestData.setContentTypeWithCharset(contentTypeStr);
								if (requestData.getContentType() != "application/x-www-form-urlencoded")
								RequestData.setContentTypeOf(requestData,
										contentTypeStr);
								return;
							}
							break;
						default:
							break;

						}
					}
				default:
					break;
				}
			}
			break;
		case 'H':
			// fall
		case 'h':
			// Host:
			if (len > hostBytes.length
					&& matchHeaderName(buf, hostBytes,
							pos, 1)) {
				int valueStart = findValueStart(buf, begin, end, hostHeader);
				RequestData.getHeadersOf(requestData).setHost(valueStart,
						end - valueStart);
				return;
			}
			break;
		case 'r':
		case 'R':
			// Referer:
			if (len > refererBytes.length
					&& matchHeaderName(buf, refererBytes,
							pos, 1)) {
				int valueStart = findValueStart(buf, begin, end, refererHeader);
				RequestData.getHeadersOf(requestData).setReferer(valueStart,
						end - valueStart);
				return;
			}
			break;
		case 'P':
			// fall
		case 'p':
			// Pragma:
			if (len > pragmaBytes.length
					&& matchHeaderName(buf, pragmaBytes,
							pos, 1)) {
				int valueStart = findValueStart(buf, begin, end, pragmaHeader);
				RequestData.getHeadersOf(requestData).setPragma(valueStart,
						end - valueStart);

				return;
			}
			break;
		case 'u':
		case 'U':
			// User-Agent:
			if (len > userAgentBytes.length
					&& matchHeaderName(buf, userAgentBytes,
							pos, 1)) {
				int valueStart = findValueStart(buf, begin, end,
						userAgentHeader);
				RequestData.getHeadersOf(requestData).setUserAgent(valueStart,
						end - valueStart);
				return;
			}
			break;
		case 'i':
		case 'I':
			int slen = ifModifiedSinceBytes.length;
			if (len > slen
					&& matchHeaderName(buf, ifModifiedSinceBytes,
							pos, 1)) {
				int valueStart = findValueStart(buf, begin, end,
						ifModifiedSinceHeader);
				RequestData.getHeadersOf(requestData).setIfModifiedSince(
						valueStart, end - valueStart);
				return;
			}
			break;
		default:
			// fall
		}

		// Any other header is stored by its name
		for (int i = begin; i < end; i++) {
			if (buf[i] == ':') {
				String headerName = bytesToString(buf, begin, i - begin,
						requestData.getCharset());
				int valueStart = findValueStart(buf, begin, end, headerName);
				RequestData.getHeadersOf(requestData).putHeader(headerName, buf,
						valueStart, end - valueStart);
				return;
			}
		}
	}

	/**
	 * End of headers line (exclusive) is already known. But the value start
	 * point is to calculate.
	 * 
	 * @param buf
	 *            buffer holding the byte
	 * @param lowbound
	 *            line start
	 * @param highbound
	 *            where newline was encountered
	 * @param headerName
	 *            name of the header
	 * @return start of the value in the buf
	 */
	private int findValueStart(byte[] buf, int lowbound, int highbound,
			String headerName) {
		int begin = lowbound;
		begin += headerName.length() - 1;
		int bound = highbound;

		while (bound > begin && buf[begin++] != ':') {
		}
		// skip past the spaces and control chars that follow ':';
		// a LF ends the skip
		for (; begin < bound && buf[begin] <= ' '; begin++) {
			if (buf[begin] == 10) { // LF
				begin++;
				break;
			}
		}
		return begin;
	}

	/**
	 * Parse the request path in the request line and the query string
	 * following it.
	 * 
	 * @param buf
	 *            buffer holding the byte
	 * @param begin
	 *            start of the decoded request path
	 * @param end
	 *            end of the decoded request path
	 * @param nvpairs
	 *            a hashtable to contain the name-value pairs
	 * @return position of the delimiter after the request uri
	 */
	private int parseRequestUri(byte[] buf, int begin, int end, Hashtable nvpairs) {
		int pos = end;
		this.pathEnd = pos;
		while (!requestLineDelimiters[buf[pos] & 255]) {
			pos++;
		}
		// headers are parsed first when the server is configured so
		if (jzHttpSrv.useContentEncoding) {
			parseHeaders();
		}
		// convert to string for easy handling
		String file = bytesToString(buf, begin, pos - begin, requestData
				.getCharset());
		if (file.indexOf(0) >= 0) {
			requestData.setRequestUri(file);
			throw new ServerStateException(
					"Illegal charactor found on request: " + file);
		}
		if (pos != end) { // There is a query string
			int forwardBegin = file.indexOf((char) buf[end]);
			requestData.setRequestUri(file.substring(0, forwardBegin));
			requestData.setQueryString(file.substring(forwardBegin + 1, file
					.length()));
			parseQueryString(buf, end + 1, pos - 1, nvpairs);
		} else {
			requestData.setRequestUri(file);
		}
		return pos;
	}

	/**
	 * Parse the query string in the request line as well as the POST form url
	 * encoded parameter in the post
	 * 
	 * @param toParse
	 *            is an array to parse
	 * @param lowBound
	 *            is the first position to parse
	 * @param highBound
	 *            is the last position to parse (inclusive)
	 */
	private final void parseQueryString(byte[] toParse, int lowBound,
			int highBound, Hashtable nvpairs) {
		int startPos = lowBound;
		String charset = getRequestData().getCharset();
		for (int i = lowBound; i <= highBound; i++) {
			if (toParse[i] == '&') {
				parseParameter(toParse, startPos, i - 1, nvpairs, charset);
				startPos = i + 1;
			} else if (i == highBound) { // last value string
				parseParameter(toParse, startPos, i, nvpairs, charset);
			}
		}
	}

	private int readFully(InputStream in, byte[] buf, int boundary, int len)
			throws IOException {
		int pos = boundary, bytesRead;
		int alreadyRead = 0;
		while (alreadyRead < len) {
			bytesRead = in.read(buf, pos, buf.length - pos);
			if (bytesRead <= 0) {
				break;
			}
			alreadyRead += bytesRead;
			pos += bytesRead;
		}
		return alreadyRead; // is returned for fail-early upon EOS
	}

	/**
	 * Parse a single parameter in the query string or in the POST part.
	 * 
	 * @param buf
	 *            the buffer containing the charactors
	 * @param begin
	 *            start of the parameter string is the buffer
	 * @param end
	 *            end is the end of the oarameter string
	 * @param nvpairs
	 *            is the data structure to contain the results
	 * @param charEncoding
	 *            is the character encoding used to decode any
	 *            percent-encoded URL
	 */
	private final void parseParameter(byte[] buf, int begin, int end,
			Hashtable nvpairs, String charEncoding) {
		for (int i = begin; i <= end; i++) {
			if (buf[i] != '=')
				continue;
			// charEncoding=null => use the default
			String key = decodeString(buf, begin, i - 1, charEncoding);
			String val = decodeString(buf, i + 1, end, charEncoding);
			Vector vec = (Vector) nvpairs.get(key);
			if (vec == null) {
				vec = new Vector();
				nvpairs.put(key, vec);
			}
			vec.addElement(val);
			return;
		}
		// no '=': the parameter gets an empty value list
		nvpairs.put(decodeString(buf, begin, end, charEncoding), new Vector());
	}

	/**
	 * Decodes the url escapes in place. If stopAtDelimiter is true, decoding
	 * stops at SPACE, CR, LF or '?'.
	 * 
	 * @param pos
	 *            is the starting position in buf[]
	 * @param w
	 *            is the last position to decode
	 * @param stopAtDelimiter
	 *            if true, we will stop on the first space, newline or '?'
	 * @return updated write position in buf[]
	 */
	private static final int decodeUrl(byte[] buf, int pos, int w,
			boolean stopAtDelimiter) {
		int r = pos;
		loop: while (r <= w) {
			switch (buf[r]) {
			case 32: // ' '
			case 10: // \n
			case 13: // \r
			case '?':
				buf[pos] = buf[r];
				if (stopAtDelimiter) {
					System.arraycopy(buf, r, buf, pos, w - r + 1);
					break loop;
				}
				break;
			case '+':
				buf[pos] = ' ';
				break;
			case '%':
				if (r + 2 > w) {
					// percent encode should be at least 3 bytes long
					buf[pos] = buf[r];
					break;
				}
				byte ch1 = buf[r + 1];
				byte ch2 = buf[r + 2];
				buf[pos] = (byte) ((hexDigitValue(ch1 & 255) * 16 + hexDigitValue(ch2 & 255)) & 255);
				r += 2;
				break;
			default:
				buf[pos] = buf[r];
				break;
			}
			pos++;
			r++;
		}
		return pos;
	}

	public final String decodeString(byte[] buf, int begin, int end,
			String contentEncoding) {
		if (end >= buf.length) {
			logError("parseBytes end is " + end + " buf len " + buf.length,
					null);
			end = buf.length - 1;
		}
		if (begin > end) { // empty string
			return "";
		}
		end = decodeUrl(buf, begin, end, false);
		return bytesToString(buf, begin, end - begin, contentEncoding);
	}

	private static int hexDigitValue(int ch) {
		if (ch >= 'a') {
			ch -= 'a' - 10;
		} else if (ch >= 'A') {
			ch -= 'A' - 10;
		} else {
			ch -= '0';
		}
		return ch;
	}

	private final String bytesToString(byte[] buf, int begin, int len,
			String contentEncoding) {
		String enc = null;
		if (contentEncoding != null) { // we use contentEncoding if
										// given at first
			enc = contentEncoding;
		} else if (jzHttpSrv.encoding != null) {
			enc = jzHttpSrv.encoding;
		}
		if (enc != null) {
			try {
				return new String(buf, begin, len, enc);
			} catch (UnsupportedEncodingException e) {
				ServerLogger.logError("Warning: the encoding used in url is "
						+ "not supported " + e, null);
				return new String(buf, begin, len);
			}
		} else if (!jzHttpSrv.forceUnicode) {
			return new String(buf, begin, len);
		} else { // force unicode: copy [] to char[]
			if (charBuffer.length < len) {
				charBuffer = new char[len];
			}
			int pos1 = 0;
			for (int i = begin; i < begin + len; i++) {
				charBuffer[pos1++] = (char) (buf[i] & 0xff);
			}
			return new String(charBuffer, 0, len);
		}
	}

	static boolean isHeadersParsed(HttpRequestParser parser) {
		return parser.headersParsed;
	}

	static Enumeration getEmptyEnumeration() {
		return emptyEnumeration;
	}

	private static final byte[] authorizationBytes;

	private static final byte[] formUrlEncodedBytes;

	private static final byte[] acceptBytes;

	private static final byte[] acceptLanguageBytes;

	private static final byte[] acceptEncodingBytes;

	private static final byte[] userAgentBytes;

	private static final byte[] hostBytes;

	private static final byte[] connectionBytes;

	private static final byte[] contentLengthBytes;

	private static final byte[] contentTypeBytes;

	private static final byte[] refererBytes;

	private static final byte[] pragmaBytes;

	private static final byte[] ifModifiedSinceBytes;

}
