// Stand-in for the Niagara framework's javax.baja.sys.BValue: holds only what cloudLink calls.
package javax.baja.sys;

public abstract class BValue extends BObject
{
  public static final Type TYPE = Sys.loadType(BValue.class);

  public BValue newCopy() { return newCopy(false); }
  public BValue newCopy(boolean exact) { return this; }

  /** The type and the string form, for logs. */
  public String toDebugString() { return getType() + " " + toString(); }
}
