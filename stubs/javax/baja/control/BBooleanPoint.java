// Stand-in for the Niagara framework's javax.baja.control.BBooleanPoint: holds only what cloudLink calls.
package javax.baja.control;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A boolean point; its out is given by its proxy extension, or computed by the writable subclass. */
public class BBooleanPoint extends BControlPoint implements BIBoolean
{
  public static final Property out = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.TRANSIENT, new BStatusBoolean(), null);

  public static final Type TYPE = Sys.loadType(BBooleanPoint.class);
  @Override public Type getType() { return TYPE; }

  @Override public boolean getBoolean() { return ((BStatusBoolean) getOutStatusValue()).getValue(); }
}
