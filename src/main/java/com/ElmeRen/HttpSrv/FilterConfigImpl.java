/*
 * FilterConfig that answers from the name, init-parameter table and context passed at
 * construction, looking parameters up in that Hashtable.
 */
package com.ElmeRen.HttpSrv;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

public final class FilterConfigImpl implements FilterConfig{


  public FilterConfigImpl( String fname,  Hashtable inits,  ServletContext ctx ){
    filterName=fname;
    initParameters=inits;
    servletContext=ctx;
  }

  public final String getFilterName(){
    return filterName;
  }
  private final String filterName;

  /**
   * An unknown name returns null; a null name makes Hashtable throw NullPointerException, and a
   * non-String value fails the cast.
   */
  public final String getInitParameter(String name){
    return (String)initParameters.get(name);
  }
  private final Hashtable initParameters;

  public final Enumeration getInitParameterNames(){
    return initParameters.keys();
  }

  public final ServletContext getServletContext(){
    return servletContext;
  }

  private final ServletContext servletContext;
}
