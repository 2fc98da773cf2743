package com.ElmeRen.HttpSrv.util;

import java.io.File;

import com.ElmeRen.HttpSrv.clsLdr.TimestampProvider;

/**
 * The modification time of the file a ResourceEntry was read from.
 */
final class FileTimestampProvider implements TimestampProvider {
	private final ResourceEntry entry;
	private final File file;

	FileTimestampProvider(ResourceEntry entry, File file) {
		this.entry = entry;
		this.file = file;
	}

	/**
	 * 0 once the file is gone, so a cached copy of a deleted file is never current.
	 */
	public long getTimestamp() {
		return file.lastModified();
	}
}
