// Stand-in for the Niagara framework's javax.baja.security.BUsernameAndPassword: holds only what cloudLink calls.
package javax.baja.security;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A user name with its password. */
public class BUsernameAndPassword extends BStruct implements BICredentials
{
  public static final Property username = newProperty(0, "", null);
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);

  public static final Type TYPE = Sys.loadType(BUsernameAndPassword.class);
  @Override public Type getType() { return TYPE; }

  public String getUsername() { return getString(username); }
  public void setUsername(String v) { setString(username, v, null); }
  public BPassword getPassword() { return (BPassword) get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }
}
