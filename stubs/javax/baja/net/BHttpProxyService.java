// Stand-in for the Niagara framework's javax.baja.net.BHttpProxyService: holds only what cloudLink calls.
package javax.baja.net;

import javax.baja.naming.BIpHost;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's HTTP proxy settings: how to authenticate to the proxy (none, basic), the user and password. */
public class BHttpProxyService extends BAbstractService
{
  public static final Property authenticationScheme = newProperty(0, BDynamicEnum.make(0, BEnumRange.make(new String[] { "none", "basic" })), null);
  public static final Property user = newProperty(0, "", null);
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);

  public BDynamicEnum getAuthenticationScheme() { return (BDynamicEnum) get(authenticationScheme); }
  public String getUser() { return getString(user); }
  public BPassword getPassword() { return (BPassword) get(password); }

  /** The proxy settings used for the host: the station's service, or no authentication when the station has none. */
  public static BHttpProxyService get(BIpHost host)
  {
    return (BHttpProxyService) Sys.findService(TYPE).orElseGet(BHttpProxyService::new);
  }

  public static final Type TYPE = Sys.loadType(BHttpProxyService.class);
  @Override public Type getType() { return TYPE; }
}
