package com.ElmeRen.HttpSrv.clsLdr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains utility methods to read and copy streams.  
 */
public class StreamUtil {
	
	/**
	 * Read buffered input stream into an array of bytes. Returns how much bytes read.   
	 */
	public static int readFully(InputStream in, byte[] array) throws IOException {
		int offset = 0;
		int chunk;
		// Stops when the array is full or read returns 0 or -1, so a short stream returns less
		// than array.length.
		while (offset != array.length && (chunk = in.read(array, offset, array.length - offset)) > 0) {
			offset += chunk;
		}
		return offset;
	}

	/** Reads all bytes from input stream to out put stream. Returns how many bytes copied.  */
	public static int copyStream(InputStream in, byte[] array, OutputStream out) throws IOException {
		return copyStreamLimited(in, array, out, -1);
	}

	/** 
	 * Reads all bytes from input stream to out put stream, but not more than specified max
	 * (-1 for no limit). Returns how many bytes copied; throws an IOException once max is reached. 
	 */
	public static int copyStreamLimited(InputStream in, byte[] array, OutputStream out, int max) throws IOException {
		int total = 0;
		int len ;
		// A read of 0 bytes ends the copy just like end of stream.
		while ((len = in.read(array, 0, array.length)) > 0) {
			out.write(array, 0, len);
			total += len;
			// Checked after writing, so output can pass max. With max 1000 and a 512-byte buffer,
			// 1024 bytes are written before the throw. A stream of exactly max bytes also throws.
			if (max != -1 && total >= max)
			{
				throw new IOException("read size exceed limit");
			}
		}
		return total;
	}

	/**
	 * Reads all bytes in the stream.
	 */
	public final static byte[] readAllBytes(InputStream in) throws IOException {
		byte[] buffer = new byte[512];
		ByteArrayOutputStream bufout = new ByteArrayOutputStream(4096);
		// The input stream is not closed here.
		StreamUtil.copyStream(in, buffer, bufout);
		byte[] ret = bufout.toByteArray();
		bufout.close();
		return ret;
	}

}
