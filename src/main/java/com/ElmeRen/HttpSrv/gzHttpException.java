/*
 * Servlet exception that carries an HTTP error code along with a title, a description and details.
 * Those three texts, joined by newlines, form its message. It keeps its own cause and a logged
 * flag, so handlers can mark it as already logged. When a cause exists, every printStackTrace form
 * prints the cause's trace instead of its own.
 */
package com.ElmeRen.HttpSrv;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;

public class gzHttpException extends ServletException {

	private final String title;
	private final String desc;
	private final String details;
	private final int errCode;
	private final Throwable cause;
	private boolean logged;
	
	public final int getErrCode() {
		return errCode;
	}
	/**
	 * Once set, the flag cannot be cleared through this class.
	 */
	public final void setLogged() {
		logged=true;
	}
	public gzHttpException(int errCode, String title, String desc, String details, Throwable cause) {
		this(errCode,title,desc,details,cause,false);
	}
	public final String getTitle() {
		return title;
	}
	public final String getDesc() {
		return desc;
	}
	public final String getDetails() {
		return details;
	}
	public gzHttpException(int errCodes, String titles, String descs, String detailss, Throwable causes, boolean loggeds) {
		// Example: title "Not Found", desc "x", details "y" give the message "Not Found\nx\ny"; a
		// null part appears as "null".
		super(titles+"\n"+descs+"\n"+detailss);
		title=titles;		
		desc=descs;		
		details=detailss;
		errCode=errCodes;
		cause=causes;
		logged=loggeds;
	}
	public final boolean getLogged() {
		return logged;
	}
	public Throwable getException() {
		return cause;
	}
	public void printStackTrace(PrintWriter s){
		if (cause!=null) {
			cause.printStackTrace(s);
		} else {
			super.printStackTrace(s);
		}
	}
	public void printStackTrace(PrintStream s){
		if (cause!=null) {
			cause.printStackTrace(s);
		} else {
			super.printStackTrace(s);
		}
	}
	public void printStackTrace(){
		if (cause!=null) {
			cause.printStackTrace();
		} else {
			super.printStackTrace();
		}
	}
}
