/*
 * Result contract exposing a success flag and an untyped result object.
 */
package com.tridium.cloudLink.msg;

public interface SendHeartbeatResult
{
  boolean isSuccess();
  Object getResult();
}
