// Stand-in for the Niagara framework's javax.baja.util.Invocation: holds only what cloudLink calls.
package javax.baja.util;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

/** An action invocation to run later; two for the same component and action coalesce. */
public class Invocation implements Runnable, ICoalesceable
{
  public Invocation(BComponent target, Action action, BValue arg, Context cx)
  {
    this.target = target;
    this.action = action;
    this.arg = arg;
    this.cx = cx;
  }

  public BComponent getTarget() { return target; }
  public Action getAction() { return action; }
  public Context getContext() { return cx; }

  @Override public void run() { target.doInvoke(action, arg, cx); }

  @Override public Object getCoalesceKey() { return java.util.Arrays.asList(target, action); }
  @Override public ICoalesceable coalesce(ICoalesceable next) { return next; }

  private final BComponent target;
  private final Action action;
  private final BValue arg;
  private final Context cx;
}
