/*
 * Declares one accessor through which implementers expose their ServletContextImpl web
 * application.
 */
package com.ElmeRen.HttpSrv;

public interface WebAppProvider
{
	public ServletContextImpl getWebApp();
}
