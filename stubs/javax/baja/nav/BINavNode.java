// Stand-in for the Niagara framework's javax.baja.nav.BINavNode: holds only what cloudLink calls.
package javax.baja.nav;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;

/** A node of the navigation tree, found again by its nav ord. */
public interface BINavNode extends BInterface
{
  BOrd getNavOrd();
}
