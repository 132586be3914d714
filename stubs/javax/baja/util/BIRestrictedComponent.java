// Stand-in for the Niagara framework's javax.baja.util.BIRestrictedComponent: holds only what cloudLink calls.
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.util.BServiceContainer;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalParentException;
import javax.baja.user.BUser;

/** A component that checks where, and by whom, it may be added. */
public interface BIRestrictedComponent extends BInterface
{
  void checkParentForRestrictedComponent(BComponent parent, Context cx);

  static void checkParentIsServiceContainer(BComponent parent, BComponent child)
  {
    if (!(parent instanceof BServiceContainer))
      throw new IllegalParentException(child.getType() + " must be in the Services container");
  }

  static void checkContextForSuperUser(BComponent child, Context cx)
  {
    BUser user = cx == null ? null : cx.getUser();
    if (user != null && !user.isSuperUser())
      throw new SecurityException(child.getType() + " may only be added by a super user");
  }
}
