/*
 * Declares two methods by which a page returns an array of times and an array of names.
 */
package com.ElmeRen.jspCompiler;

public interface JspDependencies {

  public long[] _bjSrvGetJspTimes();

  public String[] _bjSrvGetJspDepNames();
}
