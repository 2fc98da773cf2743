package com.ElmeRen.HttpSrv;

/**
 * Maps a request URI to the user and war name serving it.
 */
public interface  UserWarMap
{
/**
Returns the user and war name for the given request URI.

@param uriWithSlash - the URI of the request

@return the user and war name for the URI
*/
public String getUserFromUri(String uriWithSlash);
}
