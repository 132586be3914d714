// Stand-in for the Niagara framework's javax.baja.status.BStatusNumeric: holds only what cloudLink calls.
package javax.baja.status;

import javax.baja.sys.BINumeric;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A double with its status. */
public final class BStatusNumeric extends BStatusValue implements BINumeric
{
  public static final Property value = newProperty(0, 0d, null);

  public static final Type TYPE = Sys.loadType(BStatusNumeric.class);
  @Override public Type getType() { return TYPE; }

  public BStatusNumeric() { }
  public BStatusNumeric(double v) { setValue(v); }
  public BStatusNumeric(double v, BStatus s) { setValue(v); setStatus(s); }

  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }
  @Override public double getNumeric() { return getValue(); }
  @Override public Property getValueProperty() { return value; }
}
