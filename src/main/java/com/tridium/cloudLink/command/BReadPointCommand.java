package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BReadPointCommand extends BCommand {
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BReadPointCommand.class);

  protected StatusWrapper readPoint(String messageId, String pointId, Context cx) {
    BControlPoint point = CloudLinkUtils.findPoint(messageId, pointId);

    if(point == null) return null;

    // Check that this point is licensed
    if (!isLicensed(point)) {
      liclog.warning(() -> String.format("ReadPointCommand: point %s not licensed", pointId));
      return null;
    }

    return CloudLinkUtils.isPointReadAllowed(point, cx) ? new StatusWrapper(point.getStatusValue(), (BInteger)point.getFacets().get("precision")) : null;
  }

  public static class StatusWrapper {
    private final BStatusValue value;
    private final BInteger precision;

    public StatusWrapper(BStatusValue value, BInteger precision) {
      this.value = value;
      this.precision = precision != null ? precision : BInteger.make(2);
    }

    public BStatusValue getValue() {
      return this.value;
    }

    public BInteger getPrecision() {
      return this.precision;
    }
  }
}
