// Stand-in for the Niagara framework's javax.baja.driver.util.BDescriptorState: holds only what cloudLink calls.
package javax.baja.driver.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Where a descriptor is in its execution: idle, pending or inProgress. */
public final class BDescriptorState extends BFrozenEnum
{
  public static final BDescriptorState idle = new BDescriptorState(0);
  public static final BDescriptorState pending = new BDescriptorState(1);
  public static final BDescriptorState inProgress = new BDescriptorState(2);

  public static final BDescriptorState DEFAULT = idle;

  public static BDescriptorState make(int ordinal) { return (BDescriptorState) idle.getRange().get(ordinal, false); }
  public static BDescriptorState make(String tag) { return (BDescriptorState) idle.getRange().get(tag); }

  private BDescriptorState(int ordinal) { super(ordinal); }

  public static final Type TYPE = Sys.loadType(BDescriptorState.class);
  @Override public Type getType() { return TYPE; }
}
