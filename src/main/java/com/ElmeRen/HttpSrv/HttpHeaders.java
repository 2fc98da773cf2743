/*
 * Holds one request's headers over a shared request buffer. The thirteen well-known names get
 * ByteSegment slots that only record a value range, and headers that match no slot are stored as
 * Strings in the inherited hashtable under their lowercase name. headerIndex picks a slot from the
 * first letter and the length, and callers confirm the guess by comparing the slot's lowercase
 * name. get reads the slot first and then the table, while keys and elements first copy non-empty
 * slots into the table. reset clears both stores so the object can serve the next request.
 */
package com.ElmeRen.HttpSrv;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Request header table. Well-known headers are kept as byte ranges of the
 * request buffer and copied into the table only when it is enumerated.
 */
public final class HttpHeaders extends Hashtable
{
	/**
	 * Set by setContentType from a charset= parameter, or through setCharset; null until then and
	 * after reset.
	 */
	private String charset = null;

	final public static String[] HEADER_NAMES =
		{ "Authorization", "Accept", "Accept-Language",
		"Accept-Encoding", "User-Agent", "Host", "Connection",
		"Cookie", "Content-Length",
		"Content-Type", "Referer", "If-Modified-Since", "Pragma" };

	/**
	 * Sixteen slots indexed by headerIndex. The constructor fills all but 1 and 6, and 6 is the
	 * fallback index, so unknown names find no slot and go to the hashtable.
	 */
	private final ByteSegment[] headers = new ByteSegment[HEADER_NAMES.length + 3];
	/**
	 * Every Accept-Language value in arrival order; slot 15 keeps only the most recent range.
	 */
	final Vector acceptLanguages = new Vector();
	private boolean parsed = false;


	public HttpHeaders(byte[] buf)
	{
		super();

		for (int i = 0; i < HEADER_NAMES.length; i++)
		{
			String name = HEADER_NAMES[i];
			int idx = headerIndex(name);
			headers[idx] = new ByteSegment(this, buf, name);
		}
		// No header name maps to index 7, so that slot holds the charset range cut out of
		// Content-Type.
		headers[7] = new ByteSegment(this, buf, "charset");
	}


	final void setCharset(String charset)
	{
		this.charset = charset;
	}


	public String getCharset()
	{
		return charset;
	}


	public void reset()
	{
		charset = null;

		for (int i = 0; i < headers.length; i++)
		{
			if (headers[i] != null)
			{
				headers[i].reset();
			}
		}
		parsed = false;
		super.clear();
		acceptLanguages.removeAllElements();
	}


	public void putHeader(String name, byte[] headerBuf, int valueStart,
		int valueLen)
	{
		ByteSegment header = headers[headerIndex(name)];

		// Slot names are lowercase, so only a lowercase name can match; any other name has its
		// value copied out of the buffer into the table.
		if ( (header != null)
			&& (header.getLowerName().equals(name)))
		{
			//overwrite if exactly same
			header.setRange(valueStart, valueLen);
		}
		else
		{
			//else add into HashTable
			Object name1 = (name.toLowerCase());
			Object value =
				new String(headerBuf, valueStart, valueLen);

			super.put(name1, value);
		}
	}


	void setIfModifiedSince(int pos, int len)
	{
		headers[5].setRange(pos, len);
	}


	void setAccept(int pos, int len)
	{
		headers[0].setRange(pos, len);
	}


	void setAcceptEncoding(int pos, int len)
	{
		headers[2].setRange(pos, len);
	}


	void setConnection(int pos, int len)
	{
		headers[3].setRange(pos, len);
	}


	void setAuthorization(int pos, int len)
	{
		headers[4].setRange(pos, len);
	}


	ByteSegment getContentType()
	{
		return headers[8];
	}


	void setContentType(byte[] data, int rawOffset, int rawLen)
	{
		ByteSegment contentType = headers[8];
		int len = rawLen;
		int limit = rawLen + rawOffset;
		int rawOffset0 = rawOffset;

		// Finds the first ';', making len the media-type length; len equal to rawLen means there
		// are no parameters.
		for (; rawOffset0 < limit; rawOffset0++)
		{
			if (data[rawOffset0] == ';')
			{
				len = rawOffset0 - rawOffset;
				break;
			}
		}

		// The slot keeps the whole raw value, parameters included.
		contentType.setRange(rawOffset, rawLen);

		// look for a "charset=" parameter after the ';'
		if (len != rawLen)
		{
			ByteSegment mime = headers[7];
			for (; rawOffset0 < limit; rawOffset0++)
			{
				boolean found = true;
				// Case-sensitive match of the eight bytes of "charset=" starting at the current
				// position.
				for (int i = 0; i < 8; i++)
				{
					if (data[rawOffset0 + i] != "charset=".charAt(i))
					{
						found = false;
						break;
					}
				}
				if (found)
				{
					// Example: for "text/html; charset=UTF-8" the ';' is at 9 and the match at 11,
					// so the range starts at 19 with length 24 - 11 - 8 = 5, giving "UTF-8";
					// everything to the end of the value is taken.
					mime.setRange(rawOffset0 + 8, limit - rawOffset0 - 8);
					charset = mime.toString();

					return;
				}
			}
		}
	}


	void setPragma(int pos, int len)
	{
		headers[9].setRange(pos, len);
	}


	void setContentLength(int pos, int len)
	{
		headers[10].setRange(pos, len);
	}


	void setUserAgent(int pos, int len)
	{
		headers[11].setRange(pos, len);
	}


	void setReferer(int pos, int len)
	{
		headers[12].setRange(pos, len);
	}


	void setCookie(int pos, int len)
	{
		headers[13].setRange(pos, len);
	}


	void setHost(int pos, int len)
	{
		headers[14].setRange(pos, len);
	}


	void addAcceptLanguage(int pos, int len)
	{
		ByteSegment lang = headers[15];
		lang.setRange(pos, len);
		// Each call reuses slot 15, so the string is captured now, before the next call moves the
		// range.
		acceptLanguages.addElement(lang.toString());
	}


	String getCookie()
	{
		// An empty cookie range is reported as null rather than an empty string.
		if (headers[13].getLength() == 0)
		{
			return null;
		}
		return headers[13].toString();
	}


	public void parseHeaders()
	{
		if (parsed)
		{
			return;
		}
		parsed = false;
		// Puts each slot with a non-empty range into the table under its lowercase name, including
		// slot 7 and only the last Accept-Language value.
		for (int i = 0; i < headers.length; i++)
		{
			ByteSegment bs = headers[i];
			if (bs != null)
			{
				if (bs.getLength() > 0)
				{
					super.put(bs.getLowerName(), bs.toString());
				}
			}
		}
	}


	public Enumeration keys()
	{
		// Copies slot values in first so the enumeration also covers headers held only as ranges.
		parseHeaders();
		return super.keys();
	}


	public Enumeration elements()
	{
		parseHeaders();
		return super.elements();
	}


	public Object get(Object k)
	{
		return getValue(k, false);
	}


	public Object getValue(Object k, boolean check)
	{
		Object value;
		if (k instanceof String)
		{

			String lowerK = ( (String) k).toLowerCase();
			int idx = headerIndex(lowerK);
			ByteSegment header = headers[idx];

			// Index 15 is shared by any 15-letter name starting with 'a' with 'l' at position 7,
			// so the full name is checked. With check set, all collected values come back as the
			// Vector; otherwise only the first does. An empty list falls through to the table.
			if (idx == 15)
			{
				//special case for accept-language
				//may have multiple values
				if (lowerK.equals("accept-language"))
				{
					if (! (acceptLanguages.isEmpty()))
					{
						if (check)
						{
							return acceptLanguages;
						}
						return acceptLanguages.firstElement();
					}
				}
			}
			else
			{
				// A slot answers only when its name matches; otherwise the lookup falls through to
				// the table.
				if ( (header != null)
					&& (header.getLowerName().equals(lowerK)))
				{
					value = header.toString();
					if (value != null)
					{
						return value;
					}
				}
			}
			return super.get(lowerK);
		}
		else
		{
			return super.get(k);
		}
	}


	/**
	 * Example: "Content-Type" starts with 'c', so the first switch breaks and length 12 gives 8;
	 * "Accept-Encoding" has length 15 and 'E' at position 7, giving 2. Unmatched 'a' and 'c'
	 * names, names with other first letters and the empty string all end at 6, which has no slot.
	 */
	public final static int headerIndex(String key)
	{
		if (key.length() > 0)
		{
			switch (key.charAt(0))
			{
				case 'a':
				case 'A':
					if (key.length() == 6)
					{
						return 0;
					}
					else if (key.length() == 15)
					{
						switch (key.charAt(7))
						{
							case 'L':
							case 'l':
								return 15;
							case 'e':
							case 'E':
								return 2;
							default:
								break;
						}
						break;
					}
					else if (key.length() == 13)
					{
						return 4;
					}
					break;
				case 'u':
				case 'U':
					return 11;
				case 'h':
				case 'H':
					return 14;
				case 'i':
				case 'I':
					return 5;
				case 'p':
				case 'P':
					return 9;
				case 'r':
				case 'R':
					return 12;
				case 'c':
				case 'C':
					break;
				default:
					return 6;
			}
			switch (key.length())
			{
				case 10:
					return 3;
				case 14:
					return 10;
				case 12:
					return 8;
				case 6:
					return 13;
				default:
					break;
			}
		}
		return 6;
	}
}
