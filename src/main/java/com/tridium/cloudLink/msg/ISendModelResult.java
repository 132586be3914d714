package com.tridium.cloudLink.msg;

/**
 * Marker interface for the result of a send model operation.
 */
public interface ISendModelResult
{
}
