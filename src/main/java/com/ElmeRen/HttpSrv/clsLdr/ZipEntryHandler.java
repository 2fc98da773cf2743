package com.ElmeRen.HttpSrv.clsLdr;

import java.util.zip.ZipInputStream;

/**
 * Handles one entry from a zip file.
 */
public interface ZipEntryHandler {
	/**
	 * Handle one entry from a zip file. Returns false to stop
	 * reading further entries.
	 */
	public boolean handleEntry(String entryName, ZipInputStream resource);
}
