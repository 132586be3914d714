// Stand-in for the Niagara framework's javax.baja.space.BComponentSpace: holds only what cloudLink calls.
package javax.baja.space;

import javax.baja.sys.BComponent;

/** The space the station's components are mounted in. */
public class BComponentSpace
{
  public BComponentSpace(BComponent root) { this.root = root; }

  public BComponent getRootComponent() { return root; }

  /** False: the station's own space, not a proxy of a remote one. */
  public boolean isProxyComponentSpace() { return false; }

  private final BComponent root;
}
