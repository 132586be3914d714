// Stand-in for the Niagara framework's javax.baja.user.BUserService: holds only what cloudLink calls.
package javax.baja.user;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's users: its BUser children, named by their user names (slot-escaped). */
public class BUserService extends BAbstractService
{
  public static final Type TYPE = Sys.loadType(BUserService.class);
  @Override public Type getType() { return TYPE; }

  public static BUserService getService() { return (BUserService) Sys.getService(TYPE); }

  /** The user of that name, or null. */
  public BUser getUser(String username)
  {
    if (username == null || username.isEmpty()) return null;
    BValue v = get(username);
    if (!(v instanceof BUser)) v = get(SlotPath.escape(username));
    return v instanceof BUser ? (BUser) v : null;
  }

  /** True if the user is enabled and not expired. */
  public boolean canLogin(BUser user)
  {
    if (user == null || !user.getEnabled()) return false;
    return user.getExpiration().isNull() || user.getExpiration().isAfter(BAbsTime.now());
  }
}
