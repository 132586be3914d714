// Stand-in for the Niagara framework's com.tridium.clUtils.BModelDiscoveryService: holds only what cloudLink calls.
package com.tridium.clUtils;

import com.tridium.clUtils.util.CloudIdConstants;
import com.tridium.clUtils.util.TagUtil;
import com.tridium.json.JSONObject;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.query.BQueryResult;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * The service that discovers the station's model into a zip file of JSON documents: its discover
 * action writes each driver network and device, with its cloud id (given one when it has none), as
 * the entries network/networkInfo.json and network/device/deviceInfo.json of
 * cloudLinkModel/modelDiscovery.zip in the station folder, and fires modelDiscoveryComplete.
 */
public class BModelDiscoveryService extends BAbstractService
{
  public static final Property modelFile = newProperty(Flags.READONLY, BOrd.NULL, null);
  public static final Action discover = newAction(0, null);
  public static final Topic modelDiscoveryComplete = newTopic(0, null);

  public static final Type TYPE = Sys.loadType(BModelDiscoveryService.class);
  @Override public Type getType() { return TYPE; }

  public BOrd getModelFile() { return (BOrd) get(modelFile); }

  public void discover() { invoke(discover, null, null); }

  public void doDiscover() throws IOException
  {
    FilePath path = new FilePath("^cloudLinkModel/modelDiscovery.zip");
    try (ZipOutputStream zip = new ZipOutputStream(BFileSystem.INSTANCE.makeFile(path).getOutputStream()))
    {
      BQueryResult<?> networks = (BQueryResult<?>) BOrd.make("station:|bql:select from driver:DeviceNetwork").get();
      for (Object n : networks.stream().toArray())
      {
        BDeviceNetwork network = (BDeviceNetwork) n;
        JSONObject info = info(network);
        entry(zip, network.getName() + "/networkInfo.json", info);
        for (BDevice device : network.getDevices())
          entry(zip, network.getName() + '/' + device.getName() + "/deviceInfo.json", info(device).put("networkId", info.get("cloudId")));
      }
    }
    set(modelFile, BOrd.make(path.toString()), null);
    fire(modelDiscoveryComplete, null, null);
  }

  private static JSONObject info(BComponent c)
  {
    return new JSONObject().put("cloudId", TagUtil.getOrAddCloudId(c, CloudIdConstants.CLOUD_ID_FUNCTION::apply))
      .put("name", c.getName()).put("type", c.getType().toString()).put("slotPath", c.getSlotPath().toString());
  }

  private static void entry(ZipOutputStream zip, String name, JSONObject o) throws IOException
  {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(o.toString().getBytes(StandardCharsets.UTF_8));
    zip.closeEntry();
  }
}
