package com.tridium.cloudLink.util;

import com.tridium.clUtils.util.TagUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;

public class AlarmUtil
{
  /**
   * This method gets a unique id for the alarm source.  It first tries to resolve the source point or object and
   * return its cloud id.  If that is not possible the encoded source ord list will be used.
   *
   * @return The id of the source.
   */
  public static String getSourceId(BAlarmRecord alarm)
  {
    // Read before the try so the encoded ord list is always available as the fallback id.
    BOrdList ordList = alarm.getSource();
    try
    {
      BControlPoint sourcePoint;
      BObject sourceObj = getSourceObject(alarm);
      // A control point's own cloud id is preferred; the source object itself is used only when no
      // control point is found.
      if ((sourcePoint = getSourcePoint(sourceObj)) != null)
      {
        return TagUtil.getCloudIdString(sourcePoint).orElse(ordList.encodeToString());
      }
      else
      {
        return TagUtil.getCloudIdString(sourceObj).orElse(ordList.encodeToString());
      }
    }
    catch (BajaRuntimeException ex)
    {
      // The stack trace is attached only when FINE is enabled; at CONFIG only the message is
      // logged.
      log.log(Level.CONFIG, "Cannot resolve alarm to cloud point: " + ex, (log.isLoggable(Level.FINE) ? ex : null));
    }

    return ordList.encodeToString();
  }

  /**
   * Get a reference to the alarm source object, this can be a BIAlarmSource or another type of point extension.
   */
  public static BObject getSourceObject(BAlarmRecord alarm)
  {
    BObject sourceObj = null;

    try
    {
      BOrdList source = alarm.getSource();
      // An empty or one-entry list is a local slot ord and exactly two entries is a proxied remote
      // alarm. Three or more entries yield null.
      if (source.size() < 2)
      {
        BOrd sourceOrd = source.size() > 0 ? source.get(0) : BOrd.DEFAULT;
        // The source ord is resolved relative to the local station root.
        sourceObj = BOrd.make(BOrd.make("local:|station:|slot:/"), sourceOrd).resolve().get();
      }
      else if (source.size() == 2)
      {
        sourceObj = getProxyPoint(alarm);
      }
    }
    catch (Exception ex)
    {
      // Any failure, not just a Baja runtime error, leaves the result null.
      log.log(Level.CONFIG, "Cannot resolve alarm to cloud point: " + ex, (log.isLoggable(Level.FINE) ? ex : null));
    }

    return sourceObj;
  }

  /**
   * Obtain the BControlPoint from a source object if possible.
   */
  public static BControlPoint getSourcePoint(BObject sourceObject)
  {
    if (sourceObject == null)
    {
      return null;
    }

    if (sourceObject instanceof BControlPoint)
    {
      return (BControlPoint) sourceObject.as(BControlPoint.class);
    }

    BControlPoint sourcePoint = null;
    if (sourceObject instanceof BAlarmSourceExt)
    {
      log.finest(() -> String.format("Alarm source is BAlarmSourceExt:%s", sourceObject.asComponent().getSlotPath()));
      sourcePoint = ((BAlarmSourceExt) sourceObject).getParentPoint();
    }
    else if (sourceObject instanceof BIAlarmSource)
    {
      log.finest(() -> String.format("Alarm source is BIAlarmSource:%s", sourceObject.asComponent().getSlotPath()));
      BComponent parent = sourceObject.asComplex().getParent().asComponent();
      if (parent instanceof BControlPoint)
      {
        log.finest(() -> String.format("Found control point parent for alarm source:%s [%s]", parent.getSlotPath(), parent.getType()));
        sourcePoint = (BControlPoint) parent.as(BControlPoint.class);
      }
      else
      {
        log.finest(() -> String.format("BIAlarmSource parent is not a control point:%s [%s]", parent.getSlotPath(), parent.getType()));
      }
    }

    return sourcePoint;
  }

  /**
   * This is a proxy of a remote point.  We will get the original source and the source of remote device alarms; then simply
   * create a temporary ord query over the proxy points and pick the one whose pointId matches the original source.
   */
  public static BControlPoint getProxyPoint(BAlarmRecord alarm)
  {
    BOrdList sources = alarm.getSource();
    int len = sources.size();
    if (len != 2)
    {
      return null;
    }
    // Entry 0 is the point's ord in the remote station and entry 1 is the ord of the remote device
    // alarm source.
    BOrd originalSource = sources.get(0);
    BOrd niagaraDeviceAlarms = sources.get(1);

    String remoteStation = getStationSlotPath(niagaraDeviceAlarms);
    String remotePointId = getPointSlotPath(originalSource);

    if (remoteStation != null && remotePointId != null)
    {
      // Example: "local:|station:|slot:/Drivers/Net/StationA/alarms" gives the prefix
      // "local:|station:|slot:/Drivers/Net/StationA", so the query lists that device's proxy
      // extensions.
      String bqlQuery = String.format("%s|bql:select name, pointId from niagaraDriver:NiagaraProxyExt", remoteStation);
      BITable<BAbstractProxyExt> proxies = (BITable<BAbstractProxyExt>) BOrd.make(bqlQuery).get(Sys.getStation());
      BControlPoint mappedProxy = null;
      try(TableCursor<BAbstractProxyExt> cursor = proxies.cursor())
      {
        while (cursor.next())
        {
          BAbstractProxyExt proxy = cursor.get();
          BValue pointId = proxy.get("pointId");
          // The first proxy whose pointId text equals the remote path wins. A proxy without a
          // pointId is skipped.
          if (pointId != null && remotePointId.equals(pointId.toString()))
          {
            mappedProxy = proxy.getParentPoint();
            break;
          }
        }
      }
      return mappedProxy;
    }

    return null;
  }

  /**
   * Return the part of the ord before its last '/'.  Otherwise null.
   */
  private static String getStationSlotPath(BOrd path)
  {
    String ordStr = path.encodeToString();
    int lastSep = ordStr.lastIndexOf('/');
    // "a/b/c" gives "a/b". With no '/' the result is null and getProxyPoint skips the lookup.
    return lastSep >= 0 ? ordStr.substring(0, lastSep) : null;
  }

  /**
   * Return the part of the ord between the last '|' and the last '/'.  Otherwise null.
   */
  private static String getPointSlotPath(BOrd originalSource)
  {
    String ordStr = originalSource.encodeToString();
    int lastSep = ordStr.lastIndexOf('/');
    // Searching back from just before the last '/' finds the '|' to its left. Example:
    // "station:|slot:/Folder/Point" gives "slot:/Folder". No '/' or no earlier '|' gives null.
    int prevSep = ordStr.lastIndexOf('|', lastSep - 1);
    return prevSep >= 0 ? ordStr.substring(prevSep + 1, lastSep) : null;
  }

  private AlarmUtil()
  {
  }

  public static final Logger log = Logger.getLogger("cloudLink.channel.alarm");
}
