// Stand-in for the Niagara framework's javax.baja.control.BNumericPoint: holds only what cloudLink calls.
package javax.baja.control;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A numeric point; its out is given by its proxy extension, or computed by the writable subclass. */
public class BNumericPoint extends BControlPoint implements BINumeric
{
  public static final Property out = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.TRANSIENT, new BStatusNumeric(), null);

  public static final Type TYPE = Sys.loadType(BNumericPoint.class);
  @Override public Type getType() { return TYPE; }

  @Override public double getNumeric() { return ((BStatusNumeric) getOutStatusValue()).getValue(); }
}
