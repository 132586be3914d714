// Stand-in for the Niagara framework's com.tridium.history.audit.BAbstractAuditRecord: holds only what cloudLink calls.
package com.tridium.history.audit;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A record of an audited operation. */
public abstract class BAbstractAuditRecord extends BHistoryRecord
{
  public static final Property operation = newProperty(0, "", null);

  public static final Type TYPE = Sys.loadType(BAbstractAuditRecord.class);

  protected BAbstractAuditRecord() { }
  protected BAbstractAuditRecord(BAbsTime timestamp) { super(timestamp); }

  public String getOperation() { return getString(operation); }
  public void setOperation(String v) { setString(operation, v, null); }
}
