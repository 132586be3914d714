// Stand-in for the Niagara framework's javax.baja.control.BIWritablePoint: holds only what cloudLink calls.
package javax.baja.control;

import javax.baja.control.enums.BPriorityLevel;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BInterface;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A point written through priority inputs in1..in16 and a fallback. */
public interface BIWritablePoint extends BInterface
{
  /** The input property of the level, the fallback property for fallback, null for none. */
  Property getInProperty(BPriorityLevel level);

  /** The value of the level's input, null for none. */
  BStatusValue getInStatusValue(BPriorityLevel level);

  Type TYPE = Sys.loadType(BIWritablePoint.class);
}
