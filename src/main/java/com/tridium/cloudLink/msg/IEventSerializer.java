/*
 * Writes one object of type T as JSON to the given writer, using the channel configuration.
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.json.JSONWriter;

public interface IEventSerializer<T>
{
  void serialize( T t, BChannelConfig channelConfig, JSONWriter writer );
}
