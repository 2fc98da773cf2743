package com.ElmeRen.HttpSrv;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import com.ElmeRen.HttpSrv.util.FilterMapping;

/**
This class is the implementation of the chaining logic for servlet filters.
An object of this type should be created per thread, as it uses internal members that store per doFilter() invocation chain status.
<p>
 Its role is to invoke one of the following in chain, based on the current state of the chain:
  <ol>
  <li>If there are more filters in the chain: Pick the next filter in the chain, and call its filter object's
  doFilter() method, passing itself.
  <li>If there are no more filters in the chain, dispatch to the target servlet directly.
  </ol>

 */
public final class FilterChainImpl implements javax.servlet.FilterChain{
/**
 * Position of the next filter to run. Shared state, so one instance must not serve two chains at
 * once.
 */
private int index ;
private FilterMapping[] filters;
private HttpRequestImpl finalConfig;
private ServletRequestDispatcher target;

    public final void init( ServletRequestDispatcher s,FilterMapping[] fc, HttpRequestImpl r ){
        filters = fc;
        finalConfig = r;
        target = s;
        // Must be reset before each request, or a reused chain would skip filters.
        index = 0; //init counter for this invocation
    }
    public final void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        boolean more = index < filters.length;
        if(more){
            // The index is advanced before the call, so a filter calling back into doFilter
            // reaches the next filter. With an empty array the target is dispatched at once.
            filters[index++].getFilter().doFilter(request , response, this );  //picks up where it left regarding the chain
        }else{
            target.dispatch( request , response, finalConfig );  //no more filters, dispatch to the target servlet
        }
    }
}
