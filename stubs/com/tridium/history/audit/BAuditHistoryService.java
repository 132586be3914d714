// Stand-in for the Niagara framework's com.tridium.history.audit.BAuditHistoryService: holds only what cloudLink calls.
package com.tridium.history.audit;

import javax.baja.history.BHistoryId;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/** The station's audit trail: the audit history, "/station/AuditHistory". */
public class BAuditHistoryService extends BAbstractAuditHistorySource implements BIService
{
  public static final Type TYPE = Sys.loadType(BAuditHistoryService.class);
  @Override public Type getType() { return TYPE; }

  @Override public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  @Override protected BTypeSpec getRecordType() { return BTypeSpec.make("history", "AuditRecord"); }
  @Override protected BHistoryId getHistoryId() { return BHistoryId.make(Sys.getStation().getStationName(), "AuditHistory"); }
  @Override protected void auditStarted() { }
  @Override protected void auditStopped() { }
}
