package com.ElmeRen.HttpSrv;

import java.io.IOException;

/**
 * Interface to anchor point at the start and end of the
 * request/reply cycle.
 */
public interface RequestHook {
	
	/**
	 * called when request enter the handler @param event is the
	 * request object from which parameters may be obtained
     * @throws IOException 
	 */
	
	void preProcess(HttpRequestImpl event) throws IOException;
	/**
	 * called when a request is about to leave the handler
	 * 
     * @throws IOException 
	 */
	void postProcess(HttpRequestImpl resp) throws IOException;
}
