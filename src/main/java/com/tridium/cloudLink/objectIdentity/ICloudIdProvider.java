package com.tridium.cloudLink.objectIdentity;

import java.util.UUID;

import javax.baja.tag.BIEntity;

/**
 * An interface to generate IDs to be used by the Cloud Connector for uploaded objects.
 * <p>
 * By default, an identifier will be a randomly generated UUID.
 */
@FunctionalInterface
public interface ICloudIdProvider
{
  /**
   * Ignores the entity, so the null from makeCloudId() is fine; each call yields a new random UUID
   * string.
   */
  ICloudIdProvider UUID_PROVIDER = entity -> UUID.randomUUID().toString();

  String makeCloudId(BIEntity entity);
}
