/*
 * One user entry for simpleUserDB, holding a name, a password and a single optional role. It hands
 * out the same principal object every time a credential matches.
 */
package com.ElmeRen.HttpSrv.srvDB;

import java.security.Principal;

class simpleUserDB$ServerUserImpl
  implements ServerUser
{
  String name;
  private String role;
  private transient String password;
  simpleUserDB$ServerUserImpl$PrincipalImpl principal;
  private final simpleUserDB owner;

  public simpleUserDB$ServerUserImpl(simpleUserDB owner, String name, String password, String role)
  {
    this.owner = owner;

    this.principal = new simpleUserDB$ServerUserImpl$PrincipalImpl(this);

    this.name = name;
    this.password = password;
    this.role = role;
  }

  public Principal getUserPrincipal(String credential)
  {
    // A null credential matches only a null or empty password. With any other password it falls
    // through to equals(null), which is false, so the result is null.
    if (credential == null) {
      if (this.password == null) return this.principal;
      if (this.password.length() == 0) return this.principal;
    }
    if (this.password.equals(credential)) {
      return this.principal;
    }
    return null;
  }

  public boolean isUserInRole(String role)
  {
    if (this.role == null) return false;
    return this.role.equalsIgnoreCase(role);
  }
}
