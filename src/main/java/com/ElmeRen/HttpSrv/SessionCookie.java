package com.ElmeRen.HttpSrv;

/** subclass of cookie, overriding setMaxAge to auto-store itself
  * in the response cookie cache.
  */

final class SessionCookie extends javax.servlet.http.Cookie
{
	private final HttpRequestImpl request;

	SessionCookie(HttpRequestImpl req,String name,String value)
	{
		super(name,value);
		request = req;
	}

	/**
	 * overridden Cookie method
	 */
	public void setMaxAge(int age)
	{
		super.setMaxAge(age);
		request.getResponse().storeCookie(getName(),this);
	}
}
