// Stand-in for the Niagara framework's javax.baja.schedule.BControlSchedule: holds only what cloudLink calls.
package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A schedule that a station runs: when it was last modified, what it gives when none of its
 * events is in effect (defaultOutput, each kind of schedule with its own value type) and its settings.
 */
public abstract class BControlSchedule extends BAbstractSchedule
{
  public static final Property lastModified = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public static final Property defaultOutput = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public static final Property scanLimit = newProperty(0, BRelTime.makeDays(365), null);
  public static final Property cleanupExpiredEvents = newProperty(0, true, null);
  public static final Property union = newProperty(0, false, null);

  public static final Type TYPE = Sys.loadType(BControlSchedule.class);

  public BAbsTime getLastModified() { return (BAbsTime) get(lastModified); }
  public void setLastModified(BAbsTime v) { set(lastModified, v, null); }
  public BStatusValue getDefaultOutput() { return (BStatusValue) get(defaultOutput); }
  public BFacets getFacets() { return (BFacets) get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }
  public BRelTime getScanLimit() { return (BRelTime) get(scanLimit); }
  public void setScanLimit(BRelTime v) { set(scanLimit, v, null); }
  public boolean getCleanupExpiredEvents() { return getBoolean(cleanupExpiredEvents); }
  public void setCleanupExpiredEvents(boolean v) { setBoolean(cleanupExpiredEvents, v, null); }
  public boolean getUnion() { return getBoolean(union); }
  public void setUnion(boolean v) { setBoolean(union, v, null); }
}
