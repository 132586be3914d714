/*
 * Result contract whose only member is an int record count.
 */
package com.tridium.cloudLink.msg;

public interface SendHistoriesResult
{
  int getRecordCount();
}
