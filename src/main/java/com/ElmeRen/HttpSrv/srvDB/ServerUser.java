/*
 * One stored user, who checks a credential and returns a Principal only on a match, and answers
 * role membership queries.
 */
package com.ElmeRen.HttpSrv.srvDB;

import java.security.Principal;

public interface ServerUser {
    /**
     * returns Principal object of user, for a user already authenticated
     */
    public Principal getUserPrincipal();

    /**
     * returns Principal object of user if credential matches, null otherwise
     */
    public Principal getUserPrincipal(String credential);

    /**
     * returns true if user is in given role
     */
    public boolean isUserInRole(String role);
}
