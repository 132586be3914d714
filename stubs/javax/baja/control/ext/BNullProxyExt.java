// Stand-in for the Niagara framework's javax.baja.control.ext.BNullProxyExt: holds only what cloudLink calls.
package javax.baja.control.ext;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The proxy extension of a point that no driver feeds. */
public class BNullProxyExt extends BAbstractProxyExt
{
  public static final Type TYPE = Sys.loadType(BNullProxyExt.class);
  @Override public Type getType() { return TYPE; }
}
