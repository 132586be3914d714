package com.tridium.cloudLink.heartbeat;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class functions as a No-op Health Status Info Provider. It supplies
 * no health status payload properties or info values.
 */
@NiagaraType
public class BNullHealthStatusInfoProvider extends BAbstractHealthStatusInfoProvider
{   
  /**
   * This no-op implementation always returns an empty {@link Map}.
   *
   * @param destDevices The devices for which to obtain status payload properties
   * @return A Map containing the status payload properties (always empty)
   */
  @Override
  public Map<String, Object> getPayloadProperties(List<BDevice> destDevices)
  {
    return Collections.emptyMap();
  }

  /**
   * This no-op implementation always returns {@code null}.
   *
   * @return The content type for any status payloads (always null)
   */
  @Override
  public String getContentType()
  {
    return null;
  }

  /**
   * This no-op implementation always returns {@code null}.
   *
   * @return The name of the Gateway Info property for any status payloads (always null).
   */
  @Override
  public String getGatewayInfoName()
  {
    return null;
  }

  /**
   * This no-op implementation always returns {@code null}.
   *
   * @return The value of the Gateway Info property for any status payloads (always null).
   */
  @Override
  public String getGatewayInfoValue()
  {
    return null;
  }

  /**
   * This no-op implementation always returns {@code null}.
   *
   * @param deviceCh the device (ignored)
   * @return The name of the Device Info property for any status payloads (always null).
   */
  @Override
  public String getDeviceInfoName(BDevice deviceCh)
  {
    return null;
  }

  /**
   * This no-op implementation always returns {@code null}.
   *
   * @param deviceCh the device (ignored)
   * @return The value of the Device Info property for any status payloads (always null).
   */
  @Override
  public String getDeviceInfoValue(BDevice deviceCh)
  {
    return null;
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BNullHealthStatusInfoProvider.class);
  
  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
