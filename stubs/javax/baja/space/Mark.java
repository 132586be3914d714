// Stand-in for the Niagara framework's javax.baja.space.Mark: holds only what cloudLink calls.
package javax.baja.space;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

/** Values marked for a copy, each under a name. */
public class Mark
{
  public Mark(BValue value, String name)
  {
    this.values = new BValue[] { value };
    this.names = new String[] { name };
  }

  /** Adds copies of the marked values to the target; a taken name gets a number. */
  public void copyTo(BComponent target, Context cx)
  {
    for (int i = 0; i < values.length; ++i) target.add(names[i], values[i].newCopy(), 0, cx);
  }

  private final BValue[] values;
  private final String[] names;
}
