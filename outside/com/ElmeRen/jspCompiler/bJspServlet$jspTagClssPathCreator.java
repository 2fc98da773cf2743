/*
 * Prepares a per-application temporary directory for compiling tag libraries. The constructor
 * creates desdir/contextPath, load copies the application's WEB-INF/lib archives and
 * WEB-INF/classes class files from its class loader's zip entries into it and builds a class path,
 * and delete removes the whole tree. Until load completes, getWapBeanClassPath falls back to the
 * class loader's own include path.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.clsLdr.wapClassLoader;
import com.ElmeRen.HttpSrv.jzHttpSrv;
import com.ElmeRen.util.gzFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

final class bJspServlet$jspTagClssPathCreator {
	private wapClassLoader classLoader;
	private File dir;
	private String canonicalPath;
	private String classPath = null;

	public String getPath() {
		return canonicalPath;
	}

	public bJspServlet$jspTagClssPathCreator(wapClassLoader wapClLder, String contextPath, String desdir)  throws IOException {
		classLoader = wapClLder;
		dir = gzFile.getFile(desdir);
		// create dir name based on name of application
		dir = gzFile.getFile(dir, contextPath);
		// mkdirs also returns false when the directory already exists, so only a directory that is
		// still missing is an error.
		if(!dir.mkdirs()) {
			if (!dir.exists()) {
				throw new IOException("Can't create directory "+dir+" for jsp");
			}
		}    
		// This cached canonical form is the base that every extracted entry is checked against.
		canonicalPath = dir.getCanonicalPath();
	}
	
	public String getWapBeanClassPath() {
		if(classPath!=null) return classPath; 
		return classLoader.getClassPathInclude();
	}

	/**
	 * extracts jars and zips from WEB-INF/lib and classes from WEB-INF/classes
	 * of the wap into the temp dir and builds the class path from them
	 */
	public void load () throws IOException {
		int i;
		File f;
		FileOutputStream fos;
		StringBuffer sb=new StringBuffer(256);
		
		// and make this directory for all operations
		f = gzFile.getFile(dir,"WEB-INF/classes/");
		f.mkdirs();
		try {
			// The class path starts with the extracted classes directory; if its canonical path
			// cannot be read, it is left out and logged only in debug mode.
			sb.append(f.getCanonicalPath());
		} catch(Exception e) {
			if(jzHttpSrv.getDebugMode()) jzHttpSrv.errorLog("Warning: unable to make tmp dir " + f, e);
		}
		for(Enumeration e=classLoader.getZipEntryNames(); e.hasMoreElements(); ) {
			String zipEntryName;
			byte buf[]=classLoader.getZipEntryBuffer(zipEntryName=(String)e.nextElement());
			if(zipEntryName.startsWith("WEB-INF/lib/")) {
				// exract all jar&zips in wap from location wap/WEB-INF/lib
				if(!zipEntryName.toLowerCase().endsWith(".jar") && !zipEntryName.toLowerCase().endsWith(".zip")) continue;
				sb.append(File.pathSeparator).append(gzFile.getFile(dir, zipEntryName));
			} else if(zipEntryName.startsWith("WEB-INF/classes/")) {
				// exract all classes in wap from location wap/WEB-INF/classes
				if(!zipEntryName.toLowerCase().endsWith(".class")) continue;
			} else {
				continue;
			}		

			// i becomes the last separator of either kind, marking where the entry's directory
			// part ends.
			i=zipEntryName.lastIndexOf('/');
			int j = zipEntryName.lastIndexOf('\\');
			if(i<j) i=j;
			File fileOutput = gzFile.getFile(dir,zipEntryName);
			// Entries whose canonical target leaves the temp dir, such as names with '..'
			// segments, are rejected before any directory or file is written.
			if(!isInsideDir(fileOutput)) {
				throw new IOException("taglib: entry '"+zipEntryName+"' is outside of dir "+dir);
			}
			// check if directory specified for output exists
			// try create it
			File fp;
			String dirName;
			if(i>0) {
				dirName = zipEntryName.substring(0, i);
				fp = gzFile.getFile(dir,  dirName);
			} else if(fileOutput.getParent()!=null) {
				fp = gzFile.getFile(fileOutput.getParent());
			} else {
				fp = fileOutput;
			}
			try {
				fp.mkdirs();
				if(!fp.exists()) {
					throw new Exception("taglib: failed to create dir "+fp);
				}
			} catch(Exception e2) {
				if(fileOutput.getParent()!=null) {
					throw new IOException("Can't create dir '"+fileOutput.getParent()+"'"+e2);
				} else {
					throw new IOException("Can't create dir '"+fileOutput+"'"+e2+" getParent() is null");
				}
			}
			//
			// write file to taglib
			fos=new FileOutputStream(fileOutput);
			try {
				fos.write(buf);
			} finally {
				fos.close();
			}
		}
		// classPath is set only after every entry is written, so an exception leaves it unchanged
		// and getWapBeanClassPath keeps its previous answer.
		classPath=sb.toString();
	}

	private boolean isInsideDir(File f) throws IOException {
		// A trailing separator is forced so that a sibling such as "/tmp/app2/x" does not pass as
		// inside "/tmp/app".
		String base = canonicalPath.endsWith(File.separator) ? canonicalPath : canonicalPath + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	public void delete() throws IOException {
		if(!deleteDir(dir)) {
			System.out.println("Warning: can't delete dir "+dir+" for jsp");
		}
	}

	/**
	 * Deletes depth first and keeps going after failures, returning false if any file or directory
	 * could not be removed.
	 */
	private boolean deleteDir(File dir) {
		boolean ret = true;
		File f;
		String [] s=dir.list();
		for(int i=0; i<s.length; i++) {
			f=gzFile.getFile(dir,s[i]);
			if(f.isDirectory())
			{
				if(!deleteDir(f)) ret=false; 
			}
			else
			{
				if(!f.delete()) ret = false;
			}
		}
		if(!dir.delete()) ret = false;
		return ret;
	}

}
