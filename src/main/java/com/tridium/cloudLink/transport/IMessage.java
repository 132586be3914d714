/*
 * Common view of a message as a payload of bytes plus metadata.
 */
package com.tridium.cloudLink.transport;

import java.util.Map;

public interface IMessage
{
  int getLength();

  byte[] getPayload();

  Map<String, Object> getMetadata();
}
