// Stand-in for the Niagara framework's javax.baja.control.BBooleanWritable: holds only what cloudLink calls.
package javax.baja.control;

import javax.baja.control.enums.BPriorityLevel;
import javax.baja.control.util.BBooleanOverride;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A boolean point written at priority levels: out follows the highest priority non-null input
 * in1..in16, else the fallback. Emergency actions write level 1, manual ones level 8.
 */
public class BBooleanWritable extends BBooleanPoint implements BIWritablePoint
{
  public static final Property in1 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in2 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in3 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in4 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in5 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in6 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in7 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in8 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in9 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in10 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in11 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in12 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in13 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in14 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in15 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property in16 = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property fallback = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property overrideExpiration = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  public static final Action emergencyActive = newAction(0, null);
  public static final Action emergencyInactive = newAction(0, null);
  public static final Action emergencyAuto = newAction(0, null);
  public static final Action active = newAction(Flags.OPERATOR, new BBooleanOverride(true), null);
  public static final Action inactive = newAction(Flags.OPERATOR, new BBooleanOverride(false), null);
  public static final Action auto = newAction(Flags.OPERATOR, null);
  public static final Action set = newAction(0, BBoolean.DEFAULT, null);

  public static final Type TYPE = Sys.loadType(BBooleanWritable.class);
  @Override public Type getType() { return TYPE; }

  @Override public Property getInProperty(BPriorityLevel level) { return inProperty(level); }
  @Override public BStatusValue getInStatusValue(BPriorityLevel level) { return inStatusValue(level); }

  public void doEmergencyActive() { writeLevel(1, BBoolean.TRUE, null); }
  public void doEmergencyInactive() { writeLevel(1, BBoolean.FALSE, null); }
  public void doEmergencyAuto() { autoLevel(1); }
  public void doActive(BBooleanOverride o) { writeLevel(8, BBoolean.TRUE, o.getDuration()); }
  public void doInactive(BBooleanOverride o) { writeLevel(8, BBoolean.FALSE, o.getDuration()); }
  public void doAuto() { autoLevel(8); }
  public void doSet(BBoolean v) { writeLevel(17, v, null); }
}
