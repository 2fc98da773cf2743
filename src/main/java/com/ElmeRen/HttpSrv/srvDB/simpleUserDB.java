/*
 * Loads user accounts from a properties file into an in-memory table and serves lookups by user
 * name, so init must run before getUser can find anyone. Each entry becomes a
 * ServerUserImpl holding the trimmed name and the password and role parsed from the
 * value.
 */
package com.ElmeRen.HttpSrv.srvDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * simple users database stored in properties file
 * in users.properties file are key=value entry
 * where
 * key is user name
 * value is passwd,role
 * passwd - optional field, missing password matches only a missing or empty credential
 * role - optional role name, further roles follow after more commas
 */
public class simpleUserDB implements IServerUserDB {
	/**
	 * hashTable of all users, user name is hashTable index
	 */
	private Hashtable users = new Hashtable();
	
	/**
	 * load all users from config file
	 */
	public void init() throws IOException, FileNotFoundException {
		File f;
		FileInputStream fis = null;
		String name, val, role, passwd;
		Properties properties = new Properties();
		try {
			// The path is relative to the working directory, and a missing file fails init before
			// anything is loaded.
			f=new File("config/users.properties");
			if(!f.exists()) {
	                throw new FileNotFoundException("Can't find config file "+f);
	            }
	            fis = new FileInputStream(f);
	        properties.load(fis);
	        // enumerate all entries in properties file
	        for(Enumeration e = properties.keys(); e.hasMoreElements(); ) {
	        	// read and trim user name
	        	name=((String)e.nextElement()).trim();
	        	// get username/value in config file
	        	val = properties.getProperty(name);
	        	// parse username value to get passwd and role
				StringTokenizer st = new StringTokenizer(val,",");
				passwd = ""; role = null;
				// When tokens run out, nextElement throws and the empty catch keeps the defaults.
				// An empty value gives password "" and role null, while "secret,admin" gives
				// password "secret" and role "admin".
				try {
					passwd=(String)st.nextElement();
					passwd = passwd.trim();
				} catch(Exception ef) {}
				try {
					role=(String)st.nextElement();
				} catch(Exception eg) {}
				// add entry to hashtable
				users.put(name, new ServerUserImpl(this, name, passwd, role));
				// Roles after the first, as save writes them for a user with several roles.
				while (st.hasMoreTokens()) {
					((ServerUserImpl)users.get(name)).addRole((String)st.nextElement());
				}
	        }
        } finally {
        	if(fis != null) fis.close();
        }
	}

	/**
	 * implemented only as interface requirement, no any special action taken by current implementation
	 */
	public void destroy() {
	}

	/**
	 * Matches the name exactly and case-sensitively, and returns null for unknown names or before
	 * init.
	 */
	public ServerUser getUser(String userName) {
		return (ServerUser)users.get(userName);
	}

	/**
	 * BASIC check: the user, if the password matches the stored one.
	 */
	public ServerUser authUser(String userName, String password) {
		ServerUser user = getUser(userName);
		if (user != null && user.getUserPrincipal(password) != null) {
			return user;
		}
		return null;
	}

	/**
	 * DIGEST check over the fields HttpRequestImpl collects: username, realm, response and bja1.
	 */
	public ServerUser digestUser(Hashtable fields) throws java.security.NoSuchAlgorithmException {
		ServerUserImpl user = (ServerUserImpl)users.get(fields.get("username"));
		if (user != null && user.digestMatches((String)fields.get("realm"), (String)fields.get("bja1"),
				(String)fields.get("response"))) {
			return user;
		}
		return null;
	}

	/**
	 * A user of that name already there is replaced, roles and all.
	 */
	public void addUser(String userName, String password) {
		users.put(userName, new ServerUserImpl(this, userName, password, null));
	}

	/**
	 * Ignored for an unknown user.
	 */
	public void addUserRole(String userName, String role) {
		ServerUserImpl user = (ServerUserImpl)users.get(userName);
		if (user != null) {
			user.addRole(role.trim());
		}
	}

	public void removeUser(String userName) {
		users.remove(userName);
	}

	public Enumeration getUserNames() {
		return users.keys();
	}

	public Enumeration getUserRoles(String userName) {
		ServerUserImpl user = (ServerUserImpl)users.get(userName);
		if (user == null) {
			return new Vector().elements();
		}
		return user.getRoles();
	}

	/**
	 * Writes every user back to config/users.properties in the format init reads.
	 */
	public void save() throws IOException {
		Properties properties = new Properties();
		for (Enumeration e = users.keys(); e.hasMoreElements(); ) {
			String name = (String)e.nextElement();
			properties.put(name, ((ServerUserImpl)users.get(name)).toPropertyValue());
		}
		FileOutputStream fos = new FileOutputStream("config/users.properties");
		try {
			properties.store(fos, "user=password,role,...");
		} finally {
			fos.close();
		}
	}

}
