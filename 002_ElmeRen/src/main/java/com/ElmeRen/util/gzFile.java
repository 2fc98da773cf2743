package com.ElmeRen.util;

import java.io.File;

public final class gzFile{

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

}
