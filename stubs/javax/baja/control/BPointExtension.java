// Stand-in for the Niagara framework's javax.baja.control.BPointExtension: holds only what cloudLink calls.
package javax.baja.control;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A child of a control point that extends its behaviour: proxy, alarm, history. */
public abstract class BPointExtension extends BComponent
{
  public static final Type TYPE = Sys.loadType(BPointExtension.class);
  @Override public Type getType() { return TYPE; }

  /** The point holding this extension, or null when it is not in one. */
  public BControlPoint getParentPoint()
  {
    return getParent() instanceof BControlPoint ? (BControlPoint) getParent() : null;
  }

  /** Called by the point after each of its executions, with its out. */
  public void onExecute(BStatusValue out, Context cx) { }

  @Override
  public boolean isParentLegal(BComponent parent) { return parent instanceof BControlPoint; }
}
