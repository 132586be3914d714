/*
 * Marker type for messages that are responses, adding no methods.
 */
package com.tridium.cloudLink.transport;

public interface IMessageResponse extends IMessage
{
}
