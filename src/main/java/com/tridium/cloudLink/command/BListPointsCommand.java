package com.tridium.cloudLink.command;

import java.util.List;
import java.util.stream.Collectors;

import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BQueryResult;
import javax.baja.security.BPermissions;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;

@NiagaraType
public abstract class BListPointsCommand extends BCommand {
  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BListPointsCommand.class);

  protected List<BControlPoint> listPoints(String messageId, Context cx) {
    BOrd ord = BOrd.make("station:|slot:/|neql:n:point and nc:cloudId");
    BQueryResult result = (BQueryResult)ord.get(Sys.getStation(), cx);

    try (TableCursor<BIEntity> cursor = result.cursor()) {
      return (List)cursor.stream().map(e -> {
        return (BControlPoint)e;
      }).filter(p -> {
        return p != null && isLicensed(p) && p.getPermissions(cx).has(Flags.isOperator(p.getParent(), p.getPropertyInParent()) ? BPermissions.operatorRead : BPermissions.adminRead);
      }).collect(Collectors.toList());
    }
  }
}
