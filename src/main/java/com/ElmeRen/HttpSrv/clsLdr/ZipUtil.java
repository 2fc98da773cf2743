package com.ElmeRen.HttpSrv.clsLdr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class to help read entries from ZipInputStream.
 */
public class ZipUtil {

	/*
	 * Reads each entry from a zip file, passing it to the handler.
	 */
	public static void readZipFile(File zipFile, ZipEntryHandler handler) throws IOException, FileNotFoundException {
		// Checked first so a missing file gives FileNotFoundException naming the path.
		if (!zipFile.exists()) {
			throw new FileNotFoundException("Can't find file " + zipFile);
		}
		InputStream bin = new FileInputStream(zipFile);
		try {
			readZipEntries(bin, handler);
		} finally {
			if (bin != null) {
				bin.close();
			}
		}
	}

	/**
	 * Reads all of entries from the zip stream, passing the contents to handler.
	 */
	private static void readZipEntries(InputStream zipStream, ZipEntryHandler handler) throws IOException {
		// Directory entries are never passed to the handler. Closing zin also closes the given
		// stream, which readZipFile then closes again.
		ZipInputStream zin = new ZipInputStream(zipStream);
		boolean continu = true;
		while (continu) {
			ZipEntry entry = zin.getNextEntry();
			if (entry == null) {
				break;
			} else {
				if (!entry.isDirectory()) {
					// The handler reads from the shared stream and must not close it, since
					// closeEntry is called on it next. Returning false stops the loop after this
					// entry.
					continu = handler.handleEntry(entry.getName(), zin);
				}
				zin.closeEntry();
			}
		}
		zin.close();
	}

	/**
	 * Returns the zip stream positioned at the requested entry, or null if not found.
	 */
	public final static InputStream findZipEntry(InputStream zipStream, String reqEntry) throws IOException {
		if ( reqEntry == null )
			return null ;
		
		// A leading "/" is dropped, so "/a/B.class" matches entry "a/B.class". Backslashes are
		// turned into "/" in entry names before comparing, but not in the request.
		if ( reqEntry.startsWith("/") )
			reqEntry = reqEntry.substring(1) ;

		InputStream ret = null;
		ZipInputStream zin = new ZipInputStream(zipStream);
		boolean continu = true;
		
		while (continu) {
			ZipEntry entry = zin.getNextEntry();
			if (entry == null) {
			    break ;
			}
			if ( !entry.isDirectory() ) {
				String name = entry.getName();
				//if the zip file is created under windows, then the name
				//includes "\\" then translate it.
				name = name.replace('\\', '/') ;
				if ( reqEntry.equals(name) ) {
					// On a match the ZipInputStream itself is returned, positioned at that entry,
					// and closing it closes zipStream. With no match the stream is closed and null
					// is returned.
					ret = zin;
					break; 
				}
			}
			zin.closeEntry();
		}
		
		if (ret==null) {
			zin.close();
		}
		
		return ret;
	}

}
