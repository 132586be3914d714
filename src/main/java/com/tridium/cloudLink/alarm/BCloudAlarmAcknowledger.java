package com.tridium.cloudLink.alarm;

import com.tridium.alarm.ack.BAlarmAcknowledger;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

@NiagaraType
public class BCloudAlarmAcknowledger
  extends BAlarmAcknowledger
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCloudAlarmAcknowledger.class);


/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void handleAlarm(BUuid uuid, String userName)
  {
    ackAlarm(uuid, userName);
  }
}
