// Stand-in for the Niagara framework's com.tridium.clUtils.util.CloudIdConstants: holds only what cloudLink calls.
package com.tridium.clUtils.util;

import java.util.UUID;
import java.util.function.Function;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Id;

public final class CloudIdConstants
{
  /** The tag that holds an entity's cloud id, nc:cloudId. */
  public static final Id CLOUD_ID = Id.newId("nc", "cloudId");

  /** Makes a new cloud id for an entity: a random UUID. */
  public static final Function<BIEntity, String> CLOUD_ID_FUNCTION = entity -> UUID.randomUUID().toString();

  private CloudIdConstants() {}
}
