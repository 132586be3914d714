// Stand-in for the Niagara framework's javax.baja.util.BFolder: holds only what cloudLink calls.
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A plain component that groups others. */
public class BFolder extends BComponent
{
  public static final Type TYPE = Sys.loadType(BFolder.class);
  @Override public Type getType() { return TYPE; }
}
