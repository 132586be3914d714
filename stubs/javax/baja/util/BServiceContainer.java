// Stand-in for the Niagara framework's javax.baja.util.BServiceContainer: holds only what cloudLink calls.
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's Services folder; Sys.getService(BServiceContainer.TYPE) finds it. */
public class BServiceContainer extends BComponent implements BIService
{
  public static final Type TYPE = Sys.loadType(BServiceContainer.class);
  @Override public Type getType() { return TYPE; }

  @Override public Type[] getServiceTypes() { return new Type[] { TYPE }; }
}
