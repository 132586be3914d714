/*
 * Result of a last timestamp request: a map from string keys to times.
 */
package com.tridium.cloudLink.msg;

import java.util.Map;

import javax.baja.sys.BAbsTime;

public interface GetLastTimestampsResult
{
  Map<String, BAbsTime> getLastTimestamps();
}
