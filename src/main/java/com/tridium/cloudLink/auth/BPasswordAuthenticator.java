package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.transport.BAbstractConnectionlessTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.PasswordWrapper;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.nre.security.NiagaraBasicPermission;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Basic password token based authenticator implementation.
 *
 */
@NiagaraType
@NiagaraProperties({
@NiagaraProperty(
  name = "authenticatorId",
  type = "BString",
  defaultValue = "BString.make(AUTH_PLATFORM_TYPE_PASSWORD)",
  flags = 1,
  override = true
),
@NiagaraProperty(
  name = "usernameAndPassword",
  type = "BUsernameAndPassword",
  defaultValue = "new BUsernameAndPassword()",
  flags = 64
),
@NiagaraProperty(
  name = "endPoint",
  type = "BString",
  defaultValue = "BString.DEFAULT"
)
})
public class BPasswordAuthenticator
  extends BAbstractClientAuthenticator
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  // ----------------------------------------------------------------
  // Property "authenticatorId"
  // ----------------------------------------------------------------

  /**
   * Slot for the {@code authenticatorId} property.
   */
  @Generated
  public static final Property authenticatorId = newProperty(1, BString.make(AUTH_PLATFORM_TYPE_PASSWORD), null);

  // ----------------------------------------------------------------
  // Property "usernameAndPassword"
  // ----------------------------------------------------------------
  
  /**
   * Slot for the {@code usernameAndPassword} property.
   * The contained username and password information.
   */
  @Generated
  public static final Property usernameAndPassword = newProperty(64, new BUsernameAndPassword(), null);
  
  /**
   * Get the {@code usernameAndPassword} property.
   * The contained username and password information.
   */
  @Generated
  public BUsernameAndPassword getUsernameAndPassword() { return (BUsernameAndPassword)get(usernameAndPassword); }
  
  /**
   * Set the {@code usernameAndPassword} property.
   * The contained username and password information.
   */
  @Generated
  public void setUsernameAndPassword(BUsernameAndPassword v) { set(usernameAndPassword, v, null); }

  // ----------------------------------------------------------------
  // Property "endPoint"
  // ----------------------------------------------------------------
  
  /**
   * Slot for the {@code endPoint} property.
   * The endpoint of the F&I service.  This value must include the mqtts portion of
   * the host name. It is used to determine the endpoint for the partner http call.
   * @see #getEndPoint
   * @see #setEndPoint
   */
  @Generated
  public static final Property endPoint = newProperty(0, BString.DEFAULT, null);
  
  /**
   * Get the {@code endPoint} property.
   * The endpoint of the F&I service.  This value must include the mqtts portion of
   * the host name. It is used to determine the endpoint for the partner http call.
   * @see #endPoint
   */
  @Generated
  public String getEndPoint() { return getString(endPoint); }
  
  /**
   * Set the {@code endPoint} property.
   * The endpoint of the F&I service.  This value must include the mqtts portion of
   * the host name. It is used to determine the endpoint for the partner http call.
   * @see #endPoint
   */
  @Generated
  public void setEndPoint(String v) { setString(endPoint, v, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BPasswordAuthenticator.class);

/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  /**
   * Default constructor.
   */
  public BPasswordAuthenticator()
  {
    // Do nothing
  }
  
  /**
   * Returns the singleton service type.
   */
  @Override
  public Type[] getServiceTypes() { return new Type[]{TYPE}; }

  @Override
  public boolean completesStarted()
  {
    return true;
  }

  @Override
  public void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps)
  {
    encoderProps.put("SystemId", getSystemId());

    if (transport instanceof BAbstractConnectionlessTransport)
    {
      Property pToken = getProperty(audience);
      if (pToken != null)
      {
        BValue token = get(pToken);
        encoderProps.put("Authorization", "Bearer " + token.toString());
      }
    }
  }

  @Override
  public Map<String, Object> getPlatformProperties()
  {
    return Collections.emptyMap();
  }

  /**
   * Determines if this component can authenticate.
   * @return true if the username is non-empty and the password is not the default
   */
  @Override
  public boolean canAuthenticate()
  {
    return !getUsernameAndPassword().getUsername().isEmpty()
             && !getUsernameAndPassword().getPassword().isDefault();
  }

  /**
   * Returns true if registered
   * @return true if {@link #canAuthenticate()} is true, and endPoint is not empty
   */
  @Override
  public boolean isRegistered()
  {
    return canAuthenticate() && !getEndPoint().isEmpty();
  }

  /**
   * Return connection info if this module is activated.
   */
  @Override
  public final Map<String, IValueWrapper<?>> getConnectionInfo(String id)
  {
    NiagaraBasicPermission getConnectionStringPermission = new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION");
    SecurityManager sm = System.getSecurityManager();

    if (sm != null && isOperational())
    {
      // Check permission before proceeding as the connection information can contain sensitive
      // data and should not be disclosed lightly to other components on the platform.
      sm.checkPermission(getConnectionStringPermission);

      Map<String, IValueWrapper<?>> connectionMap = new HashMap<>();

      connectionMap.put("sslHostFormatString", new StringWrapper("ssl://%s"));
      connectionMap.put("wsHostFormatString", new StringWrapper("wss://%s"));
      connectionMap.put("hostName", new StringWrapper(getEndPoint()));
      connectionMap.put("id", new StringWrapper(getUsernameAndPassword().getUsername()));

      BPassword password = BPassword.make(AccessController.doPrivileged(
          (PrivilegedAction<String>) getUsernameAndPassword().getPassword()::getValue));

      connectionMap.put("token", new PasswordWrapper(password));
      connectionMap.put("clientId", new StringWrapper(getSystemId()));

      return connectionMap;
    }
    else
    {
      return Collections.emptyMap();
    }
  }
}
