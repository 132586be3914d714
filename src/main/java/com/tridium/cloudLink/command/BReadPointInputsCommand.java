package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BReadPointInputsCommand extends BCommand {
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BReadPointInputsCommand.class);

  protected BCloudWriteInfo[] getCloudWrites(String messageId, String pointId, Context cx) {
    BControlPoint point = CloudLinkUtils.findPoint(messageId, pointId);

    if(point == null) return null;

    // Check that this point is licensed
    if (!isLicensed(point)) {
      liclog.warning(() -> String.format("ReadPointInputsCommand: point %s not licensed", pointId));
      return null;
    }

    return CloudLinkUtils.isPointReadAllowed(point, cx) ? (BCloudWriteInfo[])point.getChildren(BCloudWriteInfo.class) : null;
  }
}
