// Stand-in for the Niagara framework's javax.baja.control.util.BEnumOverride: holds only what cloudLink calls.
package javax.baja.control.util;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** An override of an enum point to an ordinal. */
public class BEnumOverride extends BOverride
{
  public static final Property value = newProperty(0, BDynamicEnum.DEFAULT, null);

  public static final Type TYPE = Sys.loadType(BEnumOverride.class);
  @Override public Type getType() { return TYPE; }

  public BEnumOverride() { }

  public BDynamicEnum getValue() { return (BDynamicEnum) get(value); }
  public void setValue(BDynamicEnum v) { set(value, v, null); }
}
