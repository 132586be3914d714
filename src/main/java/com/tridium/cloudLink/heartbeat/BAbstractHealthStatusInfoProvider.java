package com.tridium.cloudLink.heartbeat;

import java.util.List;
import java.util.Map;

import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BAbstractHealthStatusInfoProvider
  extends BComponent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BAbstractHealthStatusInfoProvider.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public boolean isParentLegal(BComponent parent)
  {
    return (parent instanceof BHealthStatusPolicy);
  }

  public abstract Map<String, Object> getPayloadProperties(List<BDevice> devices);

  public abstract String getContentType();

  public abstract String getGatewayInfoName();

  public abstract String getGatewayInfoValue();

  public abstract String getDeviceInfoName(BDevice device);

  public abstract String getDeviceInfoValue(BDevice device);
}
