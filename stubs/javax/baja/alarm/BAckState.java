// Stand-in for the Niagara framework's javax.baja.alarm.BAckState: holds only what cloudLink calls.
package javax.baja.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Whether an alarm is acknowledged: acked, unacked, or ackPending while the source handles the ack. */
public final class BAckState extends BFrozenEnum
{
  public static final BAckState acked = new BAckState(0);
  public static final BAckState unacked = new BAckState(1);
  public static final BAckState ackPending = new BAckState(2);

  public static final BAckState DEFAULT = acked;

  public static BAckState make(int ordinal) { return (BAckState) acked.getRange().get(ordinal, false); }
  public static BAckState make(String tag) { return (BAckState) acked.getRange().get(tag); }

  private BAckState(int ordinal) { super(ordinal); }

  public static final Type TYPE = Sys.loadType(BAckState.class);
  @Override public Type getType() { return TYPE; }
}
