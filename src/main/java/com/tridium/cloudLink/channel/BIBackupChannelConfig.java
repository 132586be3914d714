package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.backup.BackupJobState;

import java.util.Map;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIBackupChannelConfig
 *
 */
@NiagaraType
public interface BIBackupChannelConfig
  extends BInterface
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Generated
  public static final Type TYPE = Sys.loadType(BIBackupChannelConfig.class);
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public Map<String, String> getMetadata(BackupJobState expectedJobState, Context context);

}
