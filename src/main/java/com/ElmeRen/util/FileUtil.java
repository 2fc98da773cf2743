package com.ElmeRen.util;

import java.io.File;

/**
 * Turns '/'-separated paths into Files. A relative path stays relative, so it is resolved against
 * the working folder the server was started in.
 */
public final class FileUtil{

	public final static File getFile(String file){
		return new File(file.replace('/',File.separatorChar));
	}

	public final static File getFile(String dir, String path){
		String dirPath= dir.replace('/',File.separatorChar);
		String subPath= path.replace('/',File.separatorChar);
		String joined= null;
		if(dirPath.endsWith(File.separator)&&subPath.startsWith(File.separator)) joined= dirPath.substring(0, dirPath.length()-1)+subPath;
		else if(dirPath.endsWith(File.separator)||subPath.startsWith(File.separator)) joined= dirPath+subPath;
		else joined= dirPath+File.separatorChar+subPath;
		return new File(joined);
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
