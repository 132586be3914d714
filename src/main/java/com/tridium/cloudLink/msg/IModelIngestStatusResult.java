/*
 * Ingestion status reply: a state value plus a text status.
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.model.BModelIngestState;

public interface IModelIngestStatusResult
{
  BModelIngestState getState();

  String getStatus();
}
