/*
 * Serves resources from a single zip or jar file through a ZipSource cache that the constructor
 * builds and probes at once. Staleness compares the file's current modified time with the one
 * recorded at construction or by refresh(true); refresh and invalidate both clear cached entries,
 * but only refresh(true) records the new time. getProtectionDomain opens the file separately with
 * JarFile to read signer certificates. readEntryBytes is a static helper that works on any zip
 * stream and closes it.
 */
package com.ElmeRen.HttpSrv.clsLdr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Locates resources from JAR or ZIP files.
 */
public final class JarLocator extends ClassLocator {

	/**
	 * The Jar file.
	 */
	private File jarFile = null;
	/** 
	 * Last modified time of the file.
	 */
	private long lastModifiedTime;
	private final ZipSource jarCache;
	/**
	 * Absolute path of the zip file followed by "!/".
	 */
	private final String jarPrefix;

	/**
	 * With reload true the current file time is stored first, so isStale reports false until the
	 * file changes again.
	 */
	void refresh(boolean reload) {
		if (reload) {
			lastModifiedTime = jarFile.lastModified();
		}
		jarCache.clearEntries(reload);
	}

	/**
	 * Clears the cached entries but keeps the old time, so isStale still reports a changed file as
	 * stale.
	 */
	void invalidate() {
		jarCache.clearEntries(true);
	}

	final void reset(boolean reload) {
		refresh(reload);
	}

	final String getPath() {
		return jarPrefix;
	}

	final boolean isModified(String name) {
		return isStale(name);
	}

	final boolean contains(String name) {
		return hasResource(name);
	}

	public String toString() {
		return "ResourceLocator" + jarFile;
	}

	public String getJarPrefix() {
		return jarPrefix;
	}

	public String getProtocolPrefix() {
		return "jar:file:/";
	}

	public JarLocator(File f) throws IOException {
		jarFile = f;
		lastModifiedTime = f.lastModified();
		jarPrefix = f.getAbsolutePath() + "!/";

		// The empty-name probe that follows runs inside the constructor, so an IOException from
		// the first read of the file propagates out of here rather than being swallowed later by
		// hasResource.
		jarCache = new ZipSource(jarFile);
		//loads the file
		jarCache.containsEntry("");
	}

	final boolean hasResource(String name) {
		try {
			return jarCache.containsEntry(name);
		} catch (IOException x) {
			//fail to read this file
			return false;
		}
	}

	public final byte[] getResourceBytes(String name) {
		return jarCache.getEntryBytes(name);
	}

	public InputStream getResourceStream(String name) {
		byte[] data = jarCache.getEntryBytes(name);
		if (data != null) {
			return new ByteArrayInputStream(data);
		} else {
			return null;
		}
	}

	public final Enumeration listResources() {
		return jarCache.entryNames();
	}

	public boolean isStale(String resource) {
		if (jarFile == null)
			return false;

		// A missing file, or any difference in time (older as well as newer), counts as stale. The
		// resource name is not used.
		if (!jarFile.exists() || jarFile.lastModified() != lastModifiedTime) {
			return true;
		}
		return false;
	}

	final ProtectionDomain getProtectionDomain(String fileName) {
		ProtectionDomain pd = null;
		JarFile jf = null;
		if (LoaderSettings.jarAvailable)
			try {
				jf = new JarFile(jarFile);
				JarEntry je = jf.getJarEntry(fileName);
				// The entry is read to its end before asking for certificates, because
				// JarEntry.getCertificates only reports them once the entry's data has been fully
				// read.
				StreamUtil.readAllBytes(jf.getInputStream(je));
				Certificate certificate[] = je.getCertificates();
				// Unsigned entries, and any failure above, leave the domain null; signed entries
				// get a domain that grants AllPermission.
				if (certificate != null) {
					CodeSource codeSource = new CodeSource(new URL("jar:" + jarFile.toURL().toString() + "!/" + fileName), certificate);
					Permissions permissions = new Permissions();
					permissions.add(new AllPermission());
					pd = new ProtectionDomain(codeSource, permissions);
				}
			} catch (Exception e) {
			} finally {
				if (jf != null)
					try {
						jf.close();
					} catch (IOException e) {
					}
			}
		return pd;
	}

	public static final byte[] readEntryBytes(InputStream jarStream, String entry) throws IOException {
		byte[] result = null;
		try {
			InputStream target = ZipUtil.findZipEntry(jarStream, entry);
			if (target != null) {
				result = StreamUtil.readAllBytes(target);
			}
		} finally {
			// The caller's stream is closed here even when the entry was found or reading failed.
			jarStream.close();
		}

		return result;
	}

}
