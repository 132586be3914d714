package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
  name = "authenticatorId",
  type = "BString",
  defaultValue = "BString.DEFAULT",
  flags = 1
)
@NiagaraAction(name = "configureTransports")
public abstract class BMessageChannelConfig extends BMultiTransportChannelConfig
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "authenticatorId"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code authenticatorId} property.
   * @see #getAuthenticatorId
   * @see #setAuthenticatorId
   */
  @Generated
  public static final Property authenticatorId = newProperty(1, BString.DEFAULT,null);
  
  /** 
   * Get the {@code authenticatorId} property.
   * @see #authenticatorId
   */
  @Generated
  public String getAuthenticatorId() { return getString(authenticatorId); }
  
  /** 
   * Set the {@code authenticatorId} property.
   * @see #authenticatorId
   */
  @Generated
  public void setAuthenticatorId(String v) { setString(authenticatorId, v, null); }

////////////////////////////////////////////////////////////////
// Action "configureTransports"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code configureTransports} action.
   * @see #configureTransports()
   */
  @Generated
  public static final Action configureTransports = newAction(0,null);
  
  /**
   * Invoke the {@code configureTransports} action.
   * @see #configureTransports
   */
  @Generated
  public void configureTransports() { invoke(configureTransports, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BMessageChannelConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void started()
  {
    doConfigureTransports();
  }

  public void doConfigureTransports() {
    ((BAbstractClientChannel)getParent()).getConnectionService().ifPresent(ccs -> {
      for (BAbstractTransport transport : ccs.getTransports().getTransports()) {
        String transType = transport.getTransportType();
        if (getProperty(transType) == null) {
          String authenticatorId = getAuthenticatorId();
          // If this is a connected transport, honor its existing authenticator Id
          if (transport instanceof BAbstractConnectedTransport) {
            authenticatorId = ((BAbstractConnectedTransport)transport).getAuthenticatorId();
          }

          add(transType, new BTransportConfig(transport.getTransportType(), authenticatorId));
        }
      }
      registerOps();
    });
  }
}
