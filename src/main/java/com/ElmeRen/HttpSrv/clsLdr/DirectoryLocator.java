package com.ElmeRen.HttpSrv.clsLdr;

import com.ElmeRen.HttpSrv.JspCompiler;
import com.ElmeRen.HttpSrv.ServerContext;
import com.ElmeRen.HttpSrv.ServerLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Locates files from the local disk. A java source file newer than its class
 * file is compiled. Modified times are checked at most once a second.
 */
public final class DirectoryLocator extends ClassLocator {

	final ServerContext server;

	/**
	 * Starts at 0 so the first check always scans.
	 */
	private long lastScanTime = 0;

	/**
	 * Sticky: once set, needsRecompile returns true until reset.
	 */
	private boolean changed;
	/*
	 * Time of last successful compilation
	 */
	private long lastCompiledTime;

	/**
	 * Holds mapping between resource name and file name.
	 */
	private final Hashtable compiledFiles = new Hashtable();

	private final String rootPath;

	/**
	 * Clears the change state and the cached files.
	 */
	public final void reset(boolean log) {
		// Set 999 ms ahead so class files modified within about a second after reset are not
		// counted as outside changes.
		lastCompiledTime = System.currentTimeMillis() + 999;
		changed = false;
		compiledFiles.clear();
	}

	public final String getProtocolPrefix() {
		return "file:/";
	}

	public String toString() {
		return rootPath;
	}

	/**
	 * Loads class files from a directory.
	 * 
	 * @param classSourcePath
	 *            disk folder in which application classes reside.
	 */
	public DirectoryLocator(String classSourcePath, ServerContext server) {
		this.server = server;
		// An empty path means the working directory.
		if (classSourcePath.equals(""))
			classSourcePath = ".";
		// root directory name
		String clsPath = (new File(classSourcePath)).getAbsolutePath().replace('\\', '/');
		if (!clsPath.endsWith("/"))
			clsPath += "/";
		rootPath = clsPath;

		reset(true);
	}

	public String getRootPath() {
		return rootPath;
	}

	final String getPath() {
		return rootPath;
	}

	final boolean isModified(String name) {
		return needsRecompile(name);
	}

	final boolean contains(String name) {
		return fileExists(name);
	}

	final boolean fileExists(String name) {
		String newName = name;
		// rootPath is always set by the constructor, so names are always taken relative to it.
		if (rootPath != null)
			newName = rootPath + name;
		File f = new File(newName);
		return (f.exists() && f.isFile());
	}

	/**
	 * Return the bytes of the resource with fullName.
	 */
	public byte[] getResourceBytes(String name) {
		InputStream in = getResourceStream(name);
		try {
			if (in != null) {
				return StreamUtil.readAllBytes(in);
			} else {
				return null;
			}
		} catch (Exception fe) {
			return null;
		} finally {
			try {
				// Also runs when in is null, and the resulting exception is absorbed by the catch.
				in.close();
			} catch (Exception ig) {
			}
		}
	}

	/**
	 * Returns an input stream to read the specified resource.
	 */
	public InputStream getResourceStream(String name) {
		if (rootPath != null) {
			name = rootPath + name;
		}
		// A missing or unreadable file gives null rather than an exception.
		try {
			File file = new File(name);
			return new FileInputStream(file);
		} catch (Exception fileex) {
			return null;
		}
	}

	byte[] readResourceBytes(String name) throws IOException {
		// Runs first so a newer source is compiled before the bytes are read. A failed compile
		// throws IllegalArgumentException from here.
		// name is the class file ("a/b/C.class"); needsRecompile takes the class name ("a.b.C")
		needsRecompile(name.substring(0, name.length() - 6).replace('/', '.'));
		return super.readResourceBytes(name);
	}

	/**
	 * Returns true if any compiled file is changed or stale. Uses resource name as
	 * the key.
	 */
	private boolean isAnyStale() {
		// check changes of those compiled files under scanning directory
		Enumeration e = compiledFiles.keys();
		// Stops at the first stale class.
		while (e.hasMoreElements()) {
			String resourceName = (String) e.nextElement();
			if (needsRecompile(resourceName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines whether the specified class is stale or not, compiling its
	 * source file if that is newer than the class file.
	 */
	public boolean needsRecompile(String className) {
		if (changed) {
			return true;
		}

		long now = System.currentTimeMillis();
		// check after every one second; a class asked for by name (as it is loaded) is always
		// looked at, so that it is cached and its later changes are seen
		if (className == null && now - lastScanTime <= 1000) {
			return false;
		} else {
			lastScanTime = now;
		}

		// Examines those in this directory.
		if (className == null) {
			return isAnyStale();
		}
		// "a.b.C" becomes "a/b/C", resolved under the root as a/b/C.class and a/b/C.java.
		String resName = className.replace('.', '/');

		// taken from cache if present
		File classFile = null;
		File sourceFile = null;

		// Cached pair: index 0 is the source file and index 1 the class file.
		File[] fs = (File[]) compiledFiles.get(className);
		if (fs != null) {
			sourceFile = fs[0];
			classFile = fs[1];
		} else // fs==null
		{
			classFile = com.ElmeRen.util.FileUtil.getFile(getRootPath(), resName + ".class");
			sourceFile = com.ElmeRen.util.FileUtil.getFile(getRootPath(), resName + ".java");
		}

		boolean sourceFileExists = sourceFile.exists();
		boolean classFileExists = classFile.exists();

		// Adds these two files into cache.
		if (sourceFileExists || classFileExists) {
			if (fs == null) {
				fs = new File[2];
				compiledFiles.put(className, fs);
			}
			fs[0] = sourceFile;
			fs[1] = classFile;
		}
		boolean targetFileExists = (compiledFiles.get(className) != null);

		// double checks file exists and cached.
		if (!sourceFileExists && !classFileExists) {
			// both files gone but still cached
			if (targetFileExists) {
				// Both files vanishing after being cached counts as stale.
				return true;
			}
			return false;
		}

		// not cached yet, leave it alone
		if (!targetFileExists) {
			return false;
		}

		// ------------------------------------------------------
		// Compiles java source file if modified or stale .
		// compares two files' timestamp
		// ------------------------------------------------------
		// Gets class file timestamp.
		long classLastModified = -1;
		if (classFile.exists()) {
			classLastModified = classFile.lastModified();
		}
		// class file changed since the last compilation
		if (classLastModified > lastCompiledTime) {
			// check steps of small change and big change
			if (classLastModified - now > 1000) {
				ServerLogger.logServer("Warning: file " + classFile + " got timestamp in future");
				return false;
			}
			changed = true;
			return true;
		}

		// check to see which is modified earlier.
		if (sourceFile.exists()) {
			long sourceLastModified = sourceFile.lastModified();
			// The source gets the same one-second tolerance for future timestamps.
			if (sourceLastModified > now && sourceLastModified - now > 1000) {
				ServerLogger.logServer("Warning: file " + sourceFile + " got timestamp in future" + sourceLastModified);
				return false;
			}
			// source is not newer than the class file
			if (sourceLastModified <= classLastModified) {
				// changed is false at this point, so this reports not stale.
				return changed;
			}

			// Set before compiling, so the locator stays flagged even when compilation fails.
			changed = true;
			// Attempts to compile, and logs the error if any.

			boolean success = false;
			Exception error = null;
			ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
			try {
				success = JspCompiler.compile(server.getCompiledCache(), server.getServletsDir(), sourceFile
						.getAbsolutePath(), errorStream, null);
				// The new class file time becomes the baseline so the freshly compiled class is
				// not seen as an outside change. A missing class file yields 0.
				lastCompiledTime = classFile.lastModified();
			} catch (Exception fe) {
				error = fe;
				LoaderSettings.logError(fe.toString(), fe);
			}

			// Compiler output collected in errorStream goes into the message.
			if (!success) {
				throw new IllegalArgumentException("Error compiling " + sourceFile.getAbsolutePath() + " "
						+ (error == null ? "" : error.toString()) + " " + errorStream.toString());
			}
			// If no class file existed before compiling, this returns false now, but changed is
			// already set, so the next call returns true.
			if (classLastModified == -1) {
				// not compiled class yet!!
				return false;
			}

			// Changed to be true after sucessful compiled.
			changed = true;
		}
		return changed;
	}

}
