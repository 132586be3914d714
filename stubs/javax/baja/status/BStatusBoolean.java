// Stand-in for the Niagara framework's javax.baja.status.BStatusBoolean: holds only what cloudLink calls.
package javax.baja.status;

import javax.baja.sys.BIBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A boolean with its status. */
public final class BStatusBoolean extends BStatusValue implements BIBoolean
{
  public static final Property value = newProperty(0, false, null);

  public static final Type TYPE = Sys.loadType(BStatusBoolean.class);
  @Override public Type getType() { return TYPE; }

  public BStatusBoolean() { }
  public BStatusBoolean(boolean v) { setValue(v); }
  public BStatusBoolean(boolean v, BStatus s) { setValue(v); setStatus(s); }

  public boolean getValue() { return getBoolean(value); }
  public void setValue(boolean v) { setBoolean(value, v, null); }
  @Override public boolean getBoolean() { return getValue(); }
  @Override public Property getValueProperty() { return value; }
}
