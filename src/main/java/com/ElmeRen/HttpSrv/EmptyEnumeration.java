/*
 * Enumeration that never yields: hasMoreElements reports false and nextElement throws
 * NoSuchElementException.
 */
package com.ElmeRen.HttpSrv;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration without elements.
 */
class EmptyEnumeration implements Enumeration
{
	public Object nextElement() throws NoSuchElementException
	{
		throw new NoSuchElementException();
	}


	public boolean hasMoreElements()
	{
		return false;
	}
}
