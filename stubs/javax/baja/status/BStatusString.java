// Stand-in for the Niagara framework's javax.baja.status.BStatusString: holds only what cloudLink calls.
package javax.baja.status;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A string with its status. */
public final class BStatusString extends BStatusValue
{
  public static final Property value = newProperty(0, "", null);

  public static final Type TYPE = Sys.loadType(BStatusString.class);
  @Override public Type getType() { return TYPE; }

  public BStatusString() { }
  public BStatusString(String v) { setValue(v); }
  public BStatusString(String v, BStatus s) { setValue(v); setStatus(s); }

  public String getValue() { return getString(value); }
  public void setValue(String v) { setString(value, v, null); }
  @Override public Property getValueProperty() { return value; }
}
