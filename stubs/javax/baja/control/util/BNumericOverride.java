// Stand-in for the Niagara framework's javax.baja.control.util.BNumericOverride: holds only what cloudLink calls.
package javax.baja.control.util;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** An override of a numeric point to a value. */
public class BNumericOverride extends BOverride
{
  public static final Property value = newProperty(0, 0d, null);

  public static final Type TYPE = Sys.loadType(BNumericOverride.class);
  @Override public Type getType() { return TYPE; }

  public BNumericOverride() { }
  public BNumericOverride(double v) { setValue(v); }

  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }
}
