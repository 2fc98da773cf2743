package com.ElmeRen.HttpSrv;

import java.io.FileNotFoundException;

/**
 * 这个类代表着文件不存在时的异常
 */
public class FileNotFoundHttpException extends gzHttpException
{
	/**
	 * 初始化文件不存在的情况
	 * @param file 文件路径
	 * @param log 是否记录这个异常
	 */
	public FileNotFoundHttpException(String file,boolean log)
	{		
		// Always status 404; the path is also carried by a FileNotFoundException.
		super(404, "File not found", file, "", new FileNotFoundException(file),log);
	}

}
