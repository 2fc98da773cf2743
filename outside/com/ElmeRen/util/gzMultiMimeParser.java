/*
 * Reads a multipart MIME stream one part at a time through a 2048-byte buffer in which start and
 * end bound the unread bytes. parse resets the per-part state and reads header lines up to a blank
 * line, taking the delimiter from the first line of each part; WritePutFile then copies that
 * part's body to a stream until the delimiter is found. readLine and readPartChunk both refill the
 * buffer through fullRead, whose readState records end of input. Calls alternate parse then
 * WritePutFile, and after the closing delimiter parse returns false.
 */
package com.ElmeRen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class gzMultiMimeParser{
	private final Hashtable headers= new Hashtable();
	private final byte buf[]= new byte[2048];
	private InputStream in;
	private int start= 0, end= 0;
	private byte boundary[]=null;
	private String contentType= null;
	private String disposition= null;
	private boolean partEnd= false;
	private boolean finished= false;

	/**
	 * 0 while input is open; 1 once a read returned nothing, after which fullRead reports the
	 * buffered count end-start instead of reading.
	 */
	private byte readState= 0;

	public gzMultiMimeParser(InputStream in){
		this.in= in;
	}

	public final boolean parse() throws IOException{
		if(finished)
			return false;
		disposition= null;
		contentType= null;
		partEnd	= false;
		boundary= null;
		headers.clear();
		while(readHeaders());
		return true;
	}

	/**
	 * Appends into b at offset end until count bytes arrive or input ends, then advances end by
	 * the amount read.
	 */
	private final int fullRead(byte[]b,	int count) throws IOException{
		int cc = 0;
		if(count==0)
			throw new IOException("fullRead: reading 0 length");
		switch( readState ){
			case 1:
				return end-start;
			case 2:
				return -1;
		}
		while(true){
			int iii = in.read(b, cc + end, count - cc);
			if(iii <= 0){
				readState = 1;
				break;
			}

			cc += iii;
			if(cc >= count)
				break;
		}
		end += cc;
		return cc;
	}

	private final String readLine() throws IOException{
		int tries= 0;
		while(true){
			int i= 0;
			if(end<buf.length){
				i= fullRead(buf,buf.length-end);
			} else i= end-start;
			if(i<=0){
				throw new IOException("read line: client close connection");
			}
			// The returned line keeps its '\n' and start moves just past it.
			for(int cc= start; cc<end; cc++)
				if(buf[cc]== '\n'){
					cc++;
					String ss = new String(buf, start, cc-start);
					start= cc;
					return ss;
				}
			// Without a newline the unread bytes move to the front and the read is retried; a
			// third pass without one gives up.
			System.arraycopy(buf, start, buf, 0, i);
			tries++;
			if(tries>2){
				throw new IOException("mime header too long, exceed 2048");
			}
			end= i;
			start= 0;
		}
	}

	// a plain boundary line ends a part, one with a trailing "--" ends the whole message
	private final boolean matchBoundary(int	s, int e){
		// For boundary "\r\n--bnd" (7 bytes) the span "\r\n--bnd\r\n" has len 9 and len-2 is 7, a
		// part end; "\r\n--bnd--\r\n" has len 11, and len-4 is 7, which also sets finished.
		int len= e-s+1;
		if((boundary.length!= len-2)&&(boundary.length!= len-4))
			return false;
		for(int i=0;i<boundary.length;i++)
			if(boundary[i]!= buf[i+s])
				return false;
		if(boundary.length== len-4)
			finished= true;
		return true;
	}

	/**
	 * Returns the total bytes written; after each chunk the remaining bytes are moved to the
	 * buffer's front, and the loop stops at the part end or when no bytes can be written.
	 */
	public final long WritePutFile(OutputStream out) throws IOException{
		long cc= 0;
		while(true){
			int len= readPartChunk();
			if(len<=0) break;
			out.write(buf, start, len);
			cc+= len;
			start+= len;
			end-= start;
			System.arraycopy(buf, start, buf, 0, end);
			start= 0;
			if(partEnd)
				break;
		}
		return cc;
	}

	// returns how many buffered bytes can be written before a possible boundary
	private final int readPartChunk() throws IOException{
		if(partEnd){
			throw new IOException("multi-mine: part end");
		}
		int i= 0;
		if(end== buf.length)
			i= end-start;
		else i= fullRead(buf,buf.length-end);
		if(i<=0)
			throw new IOException("Client closed druing transfer");
		// Finds a CRLF as a candidate delimiter start, then the next CRLF; if the span between
		// matches the boundary the part ends at the candidate, otherwise the later CRLF becomes
		// the new candidate.
		int foundpos= -1;
		boolean nlf= false;
		int cc= start;
		while(true){
			if(foundpos<0)
				while(cc< end){
					if(buf[cc]== '\r'&& (cc!=(end-1))&& buf[cc+1]=='\n'){
						foundpos= cc;
						cc++;
						break;
					}
					cc++;
				}
			if(foundpos>=0){
				nlf= false;
				while(cc< end){
					if(buf[cc]== '\r' && (cc!=(end-1)) && buf[cc+1]=='\n'){
							nlf= true;
									cc++;
									break;
							}
							cc++;
				}
				if(nlf){
					if(matchBoundary(foundpos,cc)){
							partEnd=true;
							return foundpos-start;
					}
					foundpos=cc-1;
				}
	 		// A candidate this close to end could be a delimiter cut off by the buffer, so only
	 		// bytes before it are returned and the rest waits for a refill.
	 		if(foundpos>=(end-boundary.length-3))
								return foundpos-start;
			}
			if(cc!=end)
				continue;
			else if(buf[end-1]=='\r')
				return end-1-start;
			else return cc-start;
		}
	}

	public final String getContentType(){
		return contentType;
	}

	public final Enumeration getKeys(){
		return headers.keys();
	}

	public final String getValue(String	key){
		return(String)headers.get(key);
	}

	/**
	 * Content-Type and Content-Disposition go to their own fields, so getValue never returns them.
	 */
	private final void storeHeader(String key, String value){
		if(key.equals("Content-Type")){
			contentType = value;
		} else if(key.equals("Content-Disposition")){
			disposition = value;
		} else {
			headers.put(key, value);
		}
	}

	private final boolean readHeaders() throws IOException{
		String line = null;
		if(boundary==null){
			line= readLine();
			// A line of only CRLF is what the previous part's body left before its delimiter, so
			// the next line is read instead.
			if(line.length()== 2){
					line= readLine();
			}
			String ss= line.substring(0, line.length()-2);
			// Prefixing CRLF makes a match in the body include the line break that precedes the
			// delimiter.
			boundary= ("\r\n"+ss).getBytes();
		}
		line= readLine();
		if(line.length()<= 2){
			if(line.equals("\r\n"))
				return false;
			if(line.equals("\n"))
				return false;
		}
		// For "Content-Disposition: form-data; name=\"f\"" the first token stores "form-data" as
		// the disposition and the second stores key "name" with value "f" in headers.
		StringTokenizer st= new StringTokenizer(line,";");
		while(st.hasMoreTokens()){
			String line2=st.nextToken();
			StringTokenizer st2= new StringTokenizer(line2,"\r\n\t :=");
			String key = st2.nextToken();
			String value = st2.nextToken("=\";").trim();
			if(value.startsWith(":"))
				value= value.substring(1);
			storeHeader(key.trim(),	value.trim());
		}
		return true;
	}

}
