package com.ElmeRen.HttpSrv.clsLdr;

/**
 * Provides timestamp for the given target object. 
 */
public interface TimestampProvider {
	/** 
	 * Returns timestamp in millisecond. 
	 */
	public long getTimestamp() ;
}
