package com.ElmeRen.util;

import java.io.File;

/**
 * Turns '/'-separated paths into Files. A relative path stays relative, so it is resolved against
 * the working folder the server was started in.
 */
public final class FileUtil{

	public final static File getFile(String file){
		String cc= file.replace('/',File.separatorChar);
		File fl= new File(cc);
    	return fl;
	}

	public final static File getFile(String p, String fp){
		String ff= p.replace('/',File.separatorChar);
		String hh= fp.replace('/',File.separatorChar);
		String aa= null;
		if(ff.endsWith(File.separator)&&hh.startsWith(File.separator)) aa= ff.substring(0, ff.length()-1)+hh;
		else if(ff.endsWith(File.separator)||hh.startsWith(File.separator)) aa= ff+hh;
		else aa= ff+File.separatorChar+hh;
		File fl= new File(aa);
    	return fl;
	}

	public final static File getFile(File dir, String path){
		return getFile(dir.getPath(), path);
	}

	/**
	 * True when path begins with prefix. Where the file system ignores case ('\\' separator) the
	 * comparison does too, so "/web-inf" is caught like "/WEB-INF".
	 */
	public final static boolean startsWithPath(String path, String prefix){
		return path.regionMatches(File.separatorChar=='\\', 0, prefix, 0, prefix.length());
	}

}
