/*
 * One user entry for simpleUserDB, holding a name, a password and its roles. It hands out the same
 * principal object every time a credential matches.
 */
package com.ElmeRen.HttpSrv.srvDB;

import com.ElmeRen.util.ByteEncoder;

import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

class ServerUserImpl
  implements ServerUser
{
  String name;
  private final Vector roles = new Vector();
  private transient String password;
  PrincipalImpl principal;
  private final simpleUserDB owner;

  public ServerUserImpl(simpleUserDB owner, String name, String password, String role)
  {
    this.owner = owner;

    this.principal = new PrincipalImpl(this);

    this.name = name;
    this.password = password;
    if (role != null) this.roles.addElement(role);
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

  public Principal getUserPrincipal()
  {
    return this.principal;
  }

  public boolean isUserInRole(String role)
  {
    for (int i = 0; i < this.roles.size(); i++) {
      if (((String)this.roles.elementAt(i)).equalsIgnoreCase(role)) return true;
    }
    return false;
  }

  void addRole(String role)
  {
    this.roles.addElement(role);
  }

  Enumeration getRoles()
  {
    return this.roles.elements();
  }

  /**
   * The users file value: the password, then each role after a comma. An empty password is
   * written as one space, which init trims back to "", so the first role is not read as the
   * password.
   */
  String toPropertyValue()
  {
    StringBuffer value = new StringBuffer(this.password);
    if (value.length() == 0 && this.roles.size() > 0) value.append(' ');
    for (int i = 0; i < this.roles.size(); i++) {
      value.append(',').append(this.roles.elementAt(i));
    }
    return value.toString();
  }

  /**
   * RFC 2617: the response must equal MD5(H(A1) + rest), where H(A1) = MD5(name:realm:password)
   * and rest is ":nonce:" followed by "nc:cnonce:qop:" when qop is used, then H(A2).
   */
  boolean digestMatches(String realm, String rest, String response) throws NoSuchAlgorithmException
  {
    StringBuffer hA1 = new StringBuffer();
    ByteEncoder.encode((this.name + ":" + realm + ":" + this.password).getBytes(), hA1);
    StringBuffer expected = new StringBuffer();
    ByteEncoder.encode((hA1.toString() + rest).getBytes(), expected);
    return expected.toString().equals(response);
  }
}
