package com.tridium.cloudLink.audit;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.command.CommandRequest;
import com.tridium.history.audit.BAbstractAuditHistorySource;
import com.tridium.history.audit.BAuditHistoryService;
import com.tridium.util.HistoryCategoryUtil;

import java.util.Optional;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BTypeSpec;

@NiagaraType
@NiagaraProperty(
    name = "historyConfig",
    type = "BHistoryConfig",
    defaultValue = "new BHistoryConfig(" +
      "BHistoryId.make(\"station\", \"Cloud Audit History\")," +
      " BTypeSpec.make(\"cloudLink\", \"CloudAuditRecord\")" +
    ")",
    override = true
)
public final class BCloudAuditHistorySource
  extends BAbstractAuditHistorySource
  implements BIRestrictedComponent
{
  @Override
  protected BTypeSpec getRecordType()
  {
    return BTypeSpec.make("cloudLink", "CloudAuditRecord");
  }

  @Override
  protected BHistoryId getHistoryId()
  {
    return BHistoryId.make(Sys.getStation().getStationName(), "CloudAuditHistory");
  }

  @Override
  protected void auditStarted()
  {
  }

  @Override
  protected void auditStopped()
  {
  }

  public void audit(CommandRequest request)
  {
    BCloudAuditRecord rec = BCloudAuditRecord.fromCommandRequest(request);
    audit(rec);
  }

  public void audit(String deviceId, String action)
  {
    BCloudAuditRecord rec = BCloudAuditRecord.fromNiagaraRemoteConfig(deviceId, action);
    audit(rec);
  }

  @Override
  public void stopped()
  {
    stopAudit();
  }

  @Override
  public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BCloudConnectionService.TYPE, false, cx);
  }

  // Uses the category mask of the station audit history; the flag bit on the slot makes this run only once
  @Override
  protected Optional<BCategoryMask> getHistoryCategoryMask(HistoryDatabaseConnection conn, BIHistory history)
  {
    BComplex parent = getParent();
    Property propertyInParent = getPropertyInParent();
    int flags = getParent().getFlags(propertyInParent);
    if( (flags & 0x10000000) != 0 )
      return Optional.empty();
    Optional<BCategoryMask> result = Optional.empty();

    BAuditHistoryService auditHistoryService = (BAuditHistoryService)Sys.getService(BAuditHistoryService.TYPE);
    BHistoryId auditHistoryId = auditHistoryService.getHistoryConfig().getId();
    BIHistory auditHistory = conn.getHistory(auditHistoryId);
    if( auditHistory != null )
    {
      BCategoryService categoryService = (BCategoryService) Sys.getService(BCategoryService.TYPE);
      BOrd historyOrd = HistoryCategoryUtil.convertToShorthand(auditHistory.getOrdInSession(), Sys.getStation().getStationName());

      BCategoryMask mask = categoryService.getOrdMap().getCategoryMask(historyOrd);
      result = Optional.ofNullable(mask);
    }

    parent.setFlags(propertyInParent, flags | 0x10000000);
    return result;
  }

//region Property "historyConfig"
  
  /**
   * Slot for the {@code historyConfig} property.
   * @see #getHistoryConfig
   * @see #setHistoryConfig
   */
  @Generated
  public static final Property historyConfig = newProperty(0,
    new BHistoryConfig(BHistoryId.make("station", "Cloud Audit History"), BTypeSpec.make("cloudLink", "CloudAuditRecord")),
    null);
  
  
//endregion Property "historyConfig"

//region Type
  
  @Override
  @Generated
  public Type getType() { return TYPE; }
  
  @Generated
  public static final Type TYPE = Sys.loadType(BCloudAuditHistorySource.class);
  
//endregion Type
}
