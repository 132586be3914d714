package com.tridium.bacnet;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A network of the type bacnet:BacnetNetwork, whose history imports the cloud id manager maps by their reference. */
public class BBacnetNetwork extends BDeviceNetwork
{
  public static final Type TYPE = Sys.loadType(BBacnetNetwork.class);
  @Override public Type getType() { return TYPE; }
}
