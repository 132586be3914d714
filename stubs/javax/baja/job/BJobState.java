// Stand-in for the Niagara framework's javax.baja.job.BJobState: holds only what cloudLink calls.
package javax.baja.job;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Where a job is: unknown (not run yet), running, canceling, then canceled, success or failed. */
public final class BJobState extends BFrozenEnum
{
  public static final BJobState unknown = new BJobState(0);
  public static final BJobState running = new BJobState(1);
  public static final BJobState canceling = new BJobState(2);
  public static final BJobState canceled = new BJobState(3);
  public static final BJobState success = new BJobState(4);
  public static final BJobState failed = new BJobState(5);

  public static final BJobState DEFAULT = unknown;

  public static BJobState make(int ordinal) { return (BJobState) unknown.getRange().get(ordinal, false); }
  public static BJobState make(String tag) { return (BJobState) unknown.getRange().get(tag); }

  private BJobState(int ordinal) { super(ordinal); }

  public boolean isRunning() { return this == running; }
  public boolean isComplete() { return this == canceled || this == success || this == failed; }

  public static final Type TYPE = Sys.loadType(BJobState.class);
  @Override public Type getType() { return TYPE; }
}
