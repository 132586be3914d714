// Stand-in for the Niagara framework's change-of-value history extensions (history:*CovHistoryExt).
package javax.baja.history.ext;

import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Collects a record each time the point's out changes, in value or status. */
public class BCovHistoryExt extends BHistoryExt
{
  public static final Type TYPE = Sys.loadType(BCovHistoryExt.class);
  @Override public Type getType() { return TYPE; }

  @Override
  public void onExecute(BStatusValue out, Context cx)
  {
    String now = out.toString(null);
    if (!isRunning() || now.equals(last)) return;
    last = now;
    collect(out);
  }

  private String last;
}
