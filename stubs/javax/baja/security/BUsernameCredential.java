// Stand-in for the Niagara framework's javax.baja.security.BUsernameCredential: holds only what cloudLink calls.
package javax.baja.security;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A user name alone. */
public class BUsernameCredential extends BStruct implements BICredentials
{
  public static final Property username = newProperty(0, "", null);

  public static final Type TYPE = Sys.loadType(BUsernameCredential.class);
  @Override public Type getType() { return TYPE; }

  public String getUsername() { return getString(username); }
  public void setUsername(String v) { setString(username, v, null); }
}
