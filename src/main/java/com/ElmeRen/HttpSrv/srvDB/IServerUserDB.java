/*
 * User store contract: init loads it, getUser looks up a user by name, destroy releases it.
 * authUser and digestUser check BASIC and DIGEST credentials; the rest edits and saves the store.
 */
package com.ElmeRen.HttpSrv.srvDB;

import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

public interface IServerUserDB {
	void init() throws Exception;
	ServerUser getUser(String userName);
	void destroy() throws Exception;

	/**
	 * returns the user if name and password match, null otherwise
	 */
	ServerUser authUser(String userName, String password);

	/**
	 * returns the user if the digest response in fields (username, realm, response and bja1, the
	 * part of the RFC 2617 response string that follows H(A1)) matches, null otherwise
	 */
	ServerUser digestUser(Hashtable fields) throws NoSuchAlgorithmException;

	void addUser(String userName, String password);
	void addUserRole(String userName, String role);
	void removeUser(String userName);
	void save() throws Exception;
	Enumeration getUserNames();
	Enumeration getUserRoles(String userName);
}
