/*
 * Result contract whose only member is a backup identifier string.
 */
package com.tridium.cloudLink.msg;

public interface StartBackupResult
{
  String getBackupId();
}
