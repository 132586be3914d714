// Stand-in for the Niagara framework's javax.baja.status.BIStatusValue: holds only what cloudLink calls.
package javax.baja.status;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** An object that carries a status value. */
public interface BIStatusValue extends BInterface
{
  BStatusValue getStatusValue();

  Type TYPE = Sys.loadType(BIStatusValue.class);
}
