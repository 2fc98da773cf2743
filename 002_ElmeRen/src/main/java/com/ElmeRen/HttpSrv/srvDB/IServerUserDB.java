/*
 * User store contract: init loads it, getUser looks up a user by name, destroy releases it.
 */
package com.ElmeRen.HttpSrv.srvDB;

public interface IServerUserDB {
	void init() throws Exception;
	ServerUser getUser(String userName);
	void destroy() throws Exception;
}
