// Stand-in for the Niagara framework's javax.baja.util.BConverter: holds only what cloudLink calls.
package javax.baja.util;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Converts a value of one type to another, for a conversion link; the registry offers it as an
 * adapter from the types it converts from to those it converts to.
 */
public abstract class BConverter extends BObject
{
  public static final Type TYPE = Sys.loadType(BConverter.class);
  @Override public Type getType() { return TYPE; }

  /** True when it converts values of the type from to the type to. */
  public abstract boolean converts(TypeInfo from, TypeInfo to);

  /** The value from converted to the type of to, which gives its other parts. */
  public abstract BObject convert(BObject from, BObject to);
}
