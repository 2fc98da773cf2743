package com.ElmeRen.HttpSrv.clsLdr;

import java.io.IOException;
import java.io.InputStream;
import java.security.ProtectionDomain;

/**
 * One class path element (a class directory or a jar) searched by PathClassLoader. The loader
 * calls the short names below; each subclass supplies the work under its own names.
 */
public abstract class ClassLocator {

	/**
	 * Bytes of the named resource, or null when this element does not hold it.
	 */
	public abstract byte[] getResourceBytes(String name);

	/**
	 * A stream over the named resource, or null when this element does not hold it.
	 */
	public abstract InputStream getResourceStream(String name);

	/**
	 * URL scheme put in front of getPath() when a resource URL is built.
	 */
	public abstract String getProtocolPrefix();

	/**
	 * The place of this element inside a resource URL, ending with the separator that comes
	 * before a resource name.
	 */
	abstract String getPath();

	/**
	 * True when name (or, for null, anything here) changed since it was loaded.
	 */
	abstract boolean isModified(String name);

	abstract boolean contains(String name);

	/**
	 * Forgets what was read, so the next lookups read again.
	 */
	abstract void reset(boolean force);

	/**
	 * Reads the bytes a class is defined from. A missing resource gives null.
	 */
	byte[] readResourceBytes(String name) throws IOException {
		return getResourceBytes(name);
	}

	/**
	 * Unsigned elements define their classes in the default domain, shown by null.
	 */
	ProtectionDomain getProtectionDomain(String fileName) {
		return null;
	}

	final byte[] readBytes(String name) throws IOException {
		return readResourceBytes(name);
	}

	final byte[] getBytes(String name) {
		return getResourceBytes(name);
	}

	final InputStream openStream(String name) {
		return getResourceStream(name);
	}

	final String getUrlPrefix() {
		return getProtocolPrefix();
	}
}
