// Stand-in for the Niagara framework's javax.baja.control.BEnumWritable: holds only what cloudLink calls.
package javax.baja.control;

import javax.baja.control.enums.BPriorityLevel;
import javax.baja.control.util.BEnumOverride;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A enum point written at priority levels: out follows the highest priority non-null input
 * in1..in16, else the fallback. Emergency actions write level 1, manual ones level 8.
 */
public class BEnumWritable extends BEnumPoint implements BIWritablePoint
{
  public static final Property in1 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in2 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in3 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in4 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in5 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in6 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in7 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in8 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in9 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in10 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in11 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in12 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in13 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in14 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in15 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in16 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property fallback = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property overrideExpiration = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  public static final Action emergencyOverride = newAction(0, BDynamicEnum.DEFAULT, null);
  public static final Action emergencyAuto = newAction(0, null);
  public static final Action override = newAction(Flags.OPERATOR, new BEnumOverride(), null);
  public static final Action auto = newAction(Flags.OPERATOR, null);
  public static final Action set = newAction(0, BDynamicEnum.DEFAULT, null);

  public static final Type TYPE = Sys.loadType(BEnumWritable.class);
  @Override public Type getType() { return TYPE; }

  @Override public Property getInProperty(BPriorityLevel level) { return inProperty(level); }
  @Override public BStatusValue getInStatusValue(BPriorityLevel level) { return inStatusValue(level); }

  public void doEmergencyOverride(BDynamicEnum v) { writeLevel(1, v, null); }
  public void doEmergencyAuto() { autoLevel(1); }
  public void doOverride(BEnumOverride o) { writeLevel(8, o.getValue(), o.getDuration()); }
  public void doAuto() { autoLevel(8); }
  public void doSet(BDynamicEnum v) { writeLevel(17, v, null); }
}
