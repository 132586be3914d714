// Stand-in for the Niagara framework's javax.baja.control.ext.BAbstractProxyExt: holds only what cloudLink calls.
package javax.baja.control.ext;

import javax.baja.control.BPointExtension;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The extension that ties a point to a driver's data; its type tells the point's protocol. */
public abstract class BAbstractProxyExt extends BPointExtension
{
  public static final Type TYPE = Sys.loadType(BAbstractProxyExt.class);
  @Override public Type getType() { return TYPE; }
}
