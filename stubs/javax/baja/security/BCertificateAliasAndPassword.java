// Stand-in for the Niagara framework's javax.baja.security.BCertificateAliasAndPassword: holds only what cloudLink calls.
package javax.baja.security;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The key store alias of a client certificate and the password of its private key; no alias reads as null. */
public class BCertificateAliasAndPassword extends BStruct
{
  public static final Property alias = newProperty(0, "", null);
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);

  public static final Type TYPE = Sys.loadType(BCertificateAliasAndPassword.class);
  @Override public Type getType() { return TYPE; }

  public BCertificateAliasAndPassword() { }

  public BCertificateAliasAndPassword(String certAlias, BPassword keyPassword)
  {
    setString(alias, certAlias == null ? "" : certAlias, null);
    set(password, keyPassword == null ? BPassword.DEFAULT : keyPassword, null);
  }

  public String getAlias() { String a = getString(alias); return a.isEmpty() ? null : a; }
  public BPassword getPassword() { return (BPassword) get(password); }
}
