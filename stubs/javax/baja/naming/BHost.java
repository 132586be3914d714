// Stand-in for the Niagara framework's javax.baja.naming.BHost: holds only what cloudLink calls.
package javax.baja.naming;

import javax.baja.sys.BObject;

/** A host machine, named by an "ip:hostname" ord. */
public abstract class BHost extends BObject
{
  public abstract String getHostname();
}
