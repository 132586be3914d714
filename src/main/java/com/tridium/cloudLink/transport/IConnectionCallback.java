/*
 * Notified when a transport connection is made and when it is lost.
 */
package com.tridium.cloudLink.transport;

public interface IConnectionCallback
{
  void onConnect();

  void onDisconnect();
}
