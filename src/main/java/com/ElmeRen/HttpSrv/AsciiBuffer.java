/*
 * Collects ASCII text as bytes and copies it to an output stream, with the private append, reset
 * and writeTo reached through the static helpers. reset moves the write position back to the
 * length given at construction rather than to zero, so bytes stored below that mark survive and
 * later appends overwrite what followed.
 */
package com.ElmeRen.HttpSrv;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Growable byte buffer for ASCII text; reset keeps the first bytes.
 */
final class AsciiBuffer
{
	private byte[] buffer;
	private int length;
	private final int resetLength;
	private final ServletResponseImpl owner;


	public AsciiBuffer(ServletResponseImpl owner, int initLength)
	{
		this.owner = owner;
		buffer = new byte[512];
		length = 0;
		resetLength = initLength;
	}


	private final AsciiBuffer append(String str)
	{
		if ( (length + str.length()) > buffer.length)
		{
			// Grows 128 bytes past the need: a full 512-byte buffer plus a 10-char string becomes
			// 650.
			byte[] tmp = new byte[buffer.length + str.length() + 128];
			System.arraycopy(buffer, 0, tmp, 0, buffer.length);
			buffer = tmp;
		}
		for (int i = 0; i < str.length(); i++)
		{
			// Each char is narrowed to its low eight bits.
			buffer[length] = (byte) str.charAt(i);
			length++;
		}
		return this;
	}


	private final void writeTo(OutputStream os) throws IOException
	{
		os.write(buffer, 0, length);
	}


	private final void reset()
	{
		length = resetLength;
	}


	static void resetBuffer(AsciiBuffer f)
	{
		f.reset();
	}


	static AsciiBuffer appendTo(AsciiBuffer f, String str)
	{
		return f.append(str);
	}


	static void writeTo(AsciiBuffer f, OutputStream os) throws IOException
	{
		f.writeTo(os);
	}
}
