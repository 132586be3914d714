// Stand-in for the Niagara framework's javax.baja.control.util.BStringOverride: holds only what cloudLink calls.
package javax.baja.control.util;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** An override of a string point to a text. */
public class BStringOverride extends BOverride
{
  public static final Property value = newProperty(0, "", null);

  public static final Type TYPE = Sys.loadType(BStringOverride.class);
  @Override public Type getType() { return TYPE; }

  public BStringOverride() { }
  public BStringOverride(String v) { setValue(v); }

  public String getValue() { return getString(value); }
  public void setValue(String v) { setString(value, v, null); }
}
