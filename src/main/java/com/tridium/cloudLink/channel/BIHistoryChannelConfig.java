package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.history.BHistoryUpdateMode;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIHistoryChannelConfig
 *
 */
@NiagaraType
public interface BIHistoryChannelConfig
  extends BInterface
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Generated
  public static final Type TYPE = Sys.loadType(BIHistoryChannelConfig.class);
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public String getSystemId();

  public BHistoryUpdateMode getUpdateMode();

  public int getBackfillRecordThreshold();

  public BAbsTime getBackfillRecordAgeDate();

  public BRelTime getBackfillReconnectMinTime();

  public String getBackfillStatus();

  public void setBackfillStatus(String status);

  public boolean getOnboarding();

  public void setOnboarding(boolean onboarding);

  public int getLastTimestampIdLimit();

}
