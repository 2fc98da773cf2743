/*
 * Principal view of a ServerUserImpl that reads the name from the owning user on each
 * call. Equality with any Principal compares the names ignoring case.
 */
package com.ElmeRen.HttpSrv.srvDB;

import java.security.Principal;

class PrincipalImpl
  implements Principal
{
  private final ServerUserImpl owner;

  PrincipalImpl(ServerUserImpl owner)
  {
    this.owner = owner;
  }

  public boolean equals(Object another)
  {
    if ((another instanceof Principal)) {
      return getName().equalsIgnoreCase(((Principal)another).getName());
    }

    return false;
  }

  public String getName()
  {
    return this.owner.name;
  }

  public int hashCode()
  {
    String n = this.owner.name;
    int h = 0;
    for (int i = 0; i < n.length(); ) {
      int cp = n.codePointAt(i);
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
      i += Character.charCount(cp);
    }
    return h;
  }

  public String toString() {
    return this.owner.name;
  }
}
