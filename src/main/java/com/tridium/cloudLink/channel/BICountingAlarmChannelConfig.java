package com.tridium.cloudLink.channel;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BICountingAlarmChannelConfig
 *
 */
@NiagaraType
public interface BICountingAlarmChannelConfig
  extends BInterface
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Generated
  public static final Type TYPE = Sys.loadType(BICountingAlarmChannelConfig.class);
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BAbsTime getLastAlarmCountTimestamp();

  public void setLastAlarmCountTimestamp(BAbsTime timeStamp);

  public BRelTime getAlarmCountPeriod();
}
