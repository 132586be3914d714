// Stand-in for the Niagara framework's javax.baja.naming.OrdTarget: holds only what cloudLink calls.
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

/** What an ord resolved to. */
public class OrdTarget
{
  public OrdTarget(BObject object) { this.object = object; }

  public BObject get() { return object; }
  public BComponent getComponent() { return object instanceof BComponent ? (BComponent) object : null; }

  private final BObject object;
}
