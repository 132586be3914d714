package com.tridium.cloudLink.model;

import java.util.Optional;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.HistorySpaceConnection;

/**
 * Functional interface that supplies the history id for a device history import,
 * so the lookup can be passed in as a dependency injected parameter.
 */
@FunctionalInterface
public interface IGetDeviceHistoryId
{
  /**
   * Returns empty when no history id can be found for the given import.
   */
  Optional<String> getId( HistorySpaceConnection connection, BHistoryImport foxHistoryImport );
}
