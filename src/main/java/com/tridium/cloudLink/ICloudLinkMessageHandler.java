package com.tridium.cloudLink;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.msg.IMessageResponseHandler;

/**
 * An interface that extends {@link IMessageBuilder} and {@link IMessageResponseHandler} for code convenience.
 * Useful when authoring components that implement both interfaces.
 */
public interface ICloudLinkMessageHandler<T> extends IMessageBuilder, IMessageResponseHandler<T>
{
}
