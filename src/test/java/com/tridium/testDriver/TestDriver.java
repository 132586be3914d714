package com.tridium.testDriver;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.point.BProxyExt;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A driver module for tests (module testDriver): network, device, proxy extension, history import, history and alarm extensions. */
public final class TestDriver
{
  public static class BTestNetwork extends BDeviceNetwork
  {
    public static final Type TYPE = Sys.loadType(BTestNetwork.class);
    @Override public Type getType() { return TYPE; }
  }

  public static class BTestDevice extends BDevice
  {
    public static final Type TYPE = Sys.loadType(BTestDevice.class);
    @Override public Type getType() { return TYPE; }
  }

  public static class BTestProxyExt extends BProxyExt
  {
    public static final Property objectId = newProperty(0, "", null);
    public static final Type TYPE = Sys.loadType(BTestProxyExt.class);
    @Override public Type getType() { return TYPE; }
  }

  public static class BTestHistoryExt extends BHistoryExt
  {
    public static final Type TYPE = Sys.loadType(BTestHistoryExt.class);
    @Override public Type getType() { return TYPE; }
  }

  public static class BTestHistoryImport extends BHistoryImport
  {
    public static final Property objectId = newProperty(0, "", null);
    public static final Type TYPE = Sys.loadType(BTestHistoryImport.class);
    @Override public Type getType() { return TYPE; }
    @Override public void doExecute() { }
  }

  public static class BTestAlarmExt extends BAlarmSourceExt
  {
    public static final Type TYPE = Sys.loadType(BTestAlarmExt.class);
    @Override public Type getType() { return TYPE; }
    @Override public BBoolean ackAlarm(BAlarmRecord ackRequest) { return BBoolean.FALSE; }
  }

  private TestDriver() {}
}
