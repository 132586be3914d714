// Stand-in for the Niagara framework's javax.baja.driver.point.BProxyExt: holds only what cloudLink calls.
package javax.baja.driver.point;

import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The proxy extension of a driver's point; in fatal fault when its configuration cannot work. */
public abstract class BProxyExt extends BAbstractProxyExt
{
  public static final Type TYPE = Sys.loadType(BProxyExt.class);
  @Override public Type getType() { return TYPE; }

  public boolean isFatalFault() { return fatalFault != null; }
  public void configFatal(String cause) { fatalFault = cause == null ? "" : cause; }
  public void configOk() { fatalFault = null; }

  private volatile String fatalFault;
}
