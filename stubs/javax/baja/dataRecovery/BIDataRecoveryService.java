// Stand-in for the Niagara framework's javax.baja.dataRecovery.BIDataRecoveryService: holds only what cloudLink calls.
package javax.baja.dataRecovery;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The service that keeps the station's data recovery files (in its dataRecovery folder); looked up by this type. */
public interface BIDataRecoveryService extends BInterface
{
  Type TYPE = Sys.loadType(BIDataRecoveryService.class);
}
