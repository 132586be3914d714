// Stand-in for the Niagara framework's javax.baja.control.BStringPoint: holds only what cloudLink calls.
package javax.baja.control;

import javax.baja.status.BStatusString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A string point; its out is given by its proxy extension, or computed by the writable subclass. */
public class BStringPoint extends BControlPoint
{
  public static final Property out = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.TRANSIENT, new BStatusString(), null);

  public static final Type TYPE = Sys.loadType(BStringPoint.class);
  @Override public Type getType() { return TYPE; }
}
