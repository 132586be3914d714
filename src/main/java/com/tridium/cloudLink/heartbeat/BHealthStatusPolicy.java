package com.tridium.cloudLink.heartbeat;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.ISendHealthStatusHandler;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHealthStatusPolicy is a modified heartbeat policy that will collect and include device status information
 * in the heartbeat message.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "healthStatusInfoProvider",
    type = "BAbstractHealthStatusInfoProvider",
    defaultValue = "new BNullHealthStatusInfoProvider()"
  ),
  @NiagaraProperty(
    name = "reconnectAfterTimeouts",
    type = "boolean",
    defaultValue = "false",
    flags = 5,
    override = true
  )
})
public class BHealthStatusPolicy
  extends BHeartbeatPolicy
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "healthStatusInfoProvider"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code healthStatusInfoProvider} property.
   * @see #getHealthStatusInfoProvider
   * @see #setHealthStatusInfoProvider
   */
  @Generated
  public static final Property healthStatusInfoProvider = newProperty(0, new BNullHealthStatusInfoProvider(), null);

  /**
   * Get the {@code healthStatusInfoProvider} property.
   * @see #healthStatusInfoProvider
   */
  @Generated
  public BAbstractHealthStatusInfoProvider getHealthStatusInfoProvider() { return (BAbstractHealthStatusInfoProvider)get(healthStatusInfoProvider); }

  /**
   * Set the {@code healthStatusInfoProvider} property.
   * @see #healthStatusInfoProvider
   */
  @Generated
  public void setHealthStatusInfoProvider(BAbstractHealthStatusInfoProvider v) { set(healthStatusInfoProvider, v, null); }

////////////////////////////////////////////////////////////////
// Property "reconnectAfterTimeouts"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code reconnectAfterTimeouts} property.
   */
  @Generated
  public static final Property reconnectAfterTimeouts = newProperty(5, false, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BHealthStatusPolicy.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final String DEVICE_QUERY = "bql:select name, slotPath from driver:DeviceNetwork";

  @Override
  protected Logger getLogger()
  {
    return log;
  }

  @Override
  public ISendHeartbeatHandler getMessageHandler(BAbstractCloudLinkHandlerFactory msgFactory, BChannelConfig config)
  {
    return msgFactory.getMessageHandler(ISendHealthStatusHandler.class, config);
  }

  @Override
  public String getOperationId()
  {
    return ISendHealthStatusHandler.getOperationId();
  }

  @Override
  public Map<String, Object> getPayloadProperties()
  {
    return getHealthStatusInfoProvider().getPayloadProperties(getDevices());
  }

  protected static List<BDevice> getDevices()
  {
    List<BDevice> deviceList = new ArrayList<>();
    BITable<BDeviceNetwork> networks = (BITable<BDeviceNetwork>)BOrd.make(DEVICE_QUERY).get(Sys.getStation());
    try (TableCursor<BDeviceNetwork> cursor = networks.cursor())
    {
      while (cursor.next())
      {
        deviceList.addAll(Arrays.asList(cursor.get().getDevices()));
      }
    }
    return deviceList;
  }
}
