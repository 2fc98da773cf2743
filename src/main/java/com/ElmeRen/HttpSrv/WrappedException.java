/*
 * Unchecked exception that carries a throwable and the parser it came from. It answers every
 * message, string and stack-trace query from that throwable, so it reports as its cause.
 */
package com.ElmeRen.HttpSrv;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Runtime exception that delegates everything to the wrapped throwable.
 */
final class WrappedException extends RuntimeException
{
	private final Throwable cause;
	private final HttpRequestParser request;


	public WrappedException(HttpRequestParser request, Throwable cause)
	{
		this.request = request;
		this.cause = cause;
	}


	public final Throwable fillInStackTrace()
	{
		// The Throwable constructor calls this before cause is assigned, so that first call
		// returns null; later calls refill the cause's trace. The other methods need a non-null
		// cause.
		return (cause == null ? null : cause.fillInStackTrace());
	}


	public final String getLocalizedMessage()
	{
		return (cause.getLocalizedMessage());
	}


	public final String getMessage()
	{
		return (cause.getMessage());
	}


	public final Throwable getCause()
	{
		return (cause);
	}


	public final StackTraceElement[] getStackTrace()
	{
		return (cause.getStackTrace());
	}


	public final void printStackTrace()
	{
		cause.printStackTrace();
	}


	public final void printStackTrace(PrintStream s)
	{
		cause.printStackTrace(s);
	}


	public final void printStackTrace(PrintWriter w)
	{
		cause.printStackTrace(w);
	}


	public final String toString()
	{
		return (cause.toString());
	}
}
