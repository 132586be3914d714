/*
 * Base component for identity workers, which may only be placed under a BCloudIdManager. On start
 * it caches that parent as manager. Subclasses implement execute, and the manager calls it on each
 * worker child during a run. The protected helpers pass history registration, telemetry id changes
 * and new-id notices straight to the manager, so they depend on started having set manager first.
 */
package com.tridium.cloudLink.objectIdentity;

import java.util.logging.Logger;

import javax.baja.history.BHistoryId;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Provides identities for use in the cloud, registering them with the
 * parent BCloudIdManager.
 */
@NiagaraType
public abstract class BAbstractIdentityWorker extends BComponent
{
  public static final Type TYPE = Sys.loadType(BAbstractIdentityWorker.class);

  @Override
  public Type getType()
  {
    return TYPE;
  }

  @Override
  public void started() throws Exception
  {
    super.started();
    // The unchecked cast relies on isParentLegal admitting only a BCloudIdManager parent.
    manager = (BCloudIdManager) getParent();
  }

  @Override
  public final boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BCloudIdManager;
  }

  public abstract void execute();

  protected void newCloudId()
  {
    manager.workerNewCloudIdCreated();
  }

  protected boolean registerHistory(String historyId,  String telemetryId)
  {
    // Parses the string into a BHistoryId before forwarding; the result is true only when the
    // manager added a new entry.
    return manager.registerHistory(BHistoryId.make(historyId), telemetryId);
  }

  protected boolean registerHistory(BHistoryId historyId,  String telemetryId)
  {
    return manager.registerHistory(historyId, telemetryId);
  }

  protected void setTelemetryId(String historyId, String telemetryId)
  {
    // Overwrites or adds the entry without raising the manager's new-id flag.
    manager.setTelemetryId(historyId, telemetryId);
  }

  protected static final Logger log = Logger.getLogger("cloudLink.identity.management");
  protected BCloudIdManager manager;
}
