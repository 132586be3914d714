package com.tridium.cloudLink.objectIdentity;

import javax.baja.history.BHistoryId;

/**
 * A callback interface to be implemented on components to register for specific
 * events from the Identity Management Subsystem.
 */
public interface IIdentityManagementCallbacks
{
  /**
   * Notifies registered clients that new cloudIds are being assigned.
   */
  void beginNewIds();

  /**
   * Notifies registered clients that a history display name/id and/or path has changed
   *
   * @param oldHistoryId Previous BHistoryId of the history
   * @param newHistoryId New BHistoryId of the history
   */
  void historyRenamed(BHistoryId oldHistoryId, BHistoryId newHistoryId);
}
