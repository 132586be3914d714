// Stand-in for the Niagara framework's javax.baja.control.trigger.BManualTriggerMode: holds only what cloudLink calls.
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A trigger that never fires by itself, encoded as "manual". */
public final class BManualTriggerMode extends BTriggerMode
{
  public static final BManualTriggerMode DEFAULT = new BManualTriggerMode();
  public static BManualTriggerMode make() { return DEFAULT; }
  private BManualTriggerMode() { }

  @Override public BAbsTime getNextTrigger(BAbsTime after) { return BAbsTime.END_OF_TIME; }

  @Override public String encodeToString() { return "manual"; }
  @Override public BObject decodeFromString(String s) { return DEFAULT; }

  public static final Type TYPE = Sys.loadType(BManualTriggerMode.class);
  @Override public Type getType() { return TYPE; }
}
