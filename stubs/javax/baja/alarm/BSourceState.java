// Stand-in for the Niagara framework's javax.baja.alarm.BSourceState: holds only what cloudLink calls.
package javax.baja.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The condition of an alarm source: normal, offnormal, fault or alert. */
public final class BSourceState extends BFrozenEnum
{
  public static final BSourceState normal = new BSourceState(0);
  public static final BSourceState offnormal = new BSourceState(1);
  public static final BSourceState fault = new BSourceState(2);
  public static final BSourceState alert = new BSourceState(3);

  public static final BSourceState DEFAULT = normal;

  public static BSourceState make(int ordinal) { return (BSourceState) normal.getRange().get(ordinal, false); }
  public static BSourceState make(String tag) { return (BSourceState) normal.getRange().get(tag); }

  private BSourceState(int ordinal) { super(ordinal); }

  public static final Type TYPE = Sys.loadType(BSourceState.class);
  @Override public Type getType() { return TYPE; }
}
