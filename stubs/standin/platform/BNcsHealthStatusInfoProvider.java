// Stand-in for the product's NCS platform module (not available): its health status info provider.
package standin.platform;

import com.tridium.cloudLink.heartbeat.BAbstractHealthStatusInfoProvider;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The health status of the station and its devices: {"gateway": station name, "devices":
 * {"network/device": status, ...}}.
 */
public class BNcsHealthStatusInfoProvider extends BAbstractHealthStatusInfoProvider
{
  @Override
  public Map<String, Object> getPayloadProperties(List<BDevice> devices)
  {
    Map<String, Object> deviceInfo = new LinkedHashMap<>();
    for (BDevice device : devices) deviceInfo.put(getDeviceInfoName(device), getDeviceInfoValue(device));
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put(getGatewayInfoName(), getGatewayInfoValue());
    payload.put("devices", deviceInfo);
    return payload;
  }

  @Override
  public String getContentType() { return "application/json"; }

  @Override
  public String getGatewayInfoName() { return "gateway"; }

  @Override
  public String getGatewayInfoValue() { return Sys.getStation() == null ? "" : Sys.getStation().getStationName(); }

  /** The device's name under its network's, e.g. "BacnetNetwork/Ahu1". */
  @Override
  public String getDeviceInfoName(BDevice device)
  {
    BComplex network = device.getParent();
    while (network != null && !(network instanceof BDeviceNetwork)) network = network.getParent();
    return network == null ? device.getName() : network.getName() + '/' + device.getName();
  }

  @Override
  public String getDeviceInfoValue(BDevice device) { return device.getStatus().encodeToString(); }

  public static final Type TYPE = Sys.loadType(BNcsHealthStatusInfoProvider.class);
  @Override public Type getType() { return TYPE; }
}
