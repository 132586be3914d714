// Stand-in for the Niagara framework's com.tridium.clUtils.BModelDiscoveryService: holds only what cloudLink calls.
package com.tridium.clUtils;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * The service that discovers the station's model into a zip file of JSON documents; it fires
 * modelDiscoveryComplete when the file is written.
 */
public class BModelDiscoveryService extends BAbstractService
{
  public static final Property modelFile = newProperty(0, BOrd.NULL, null);
  public static final Topic modelDiscoveryComplete = newTopic(0, null);

  public static final Type TYPE = Sys.loadType(BModelDiscoveryService.class);
  @Override public Type getType() { return TYPE; }

  public BOrd getModelFile() { return (BOrd) get(modelFile); }
}
