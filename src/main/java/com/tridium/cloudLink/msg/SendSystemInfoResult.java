/*
 * Subtype of SendHeartbeatResult that adds no members of its own.
 */
package com.tridium.cloudLink.msg;

public interface SendSystemInfoResult extends SendHeartbeatResult
{
}
