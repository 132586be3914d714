// Stand-in for the Niagara framework's javax.baja.control.BEnumPoint: holds only what cloudLink calls.
package javax.baja.control;

import javax.baja.status.BStatusEnum;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** An enum point; its out is given by its proxy extension, or computed by the writable subclass. */
public class BEnumPoint extends BControlPoint implements BIEnum
{
  public static final Property out = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.TRANSIENT, new BStatusEnum(), null);

  public static final Type TYPE = Sys.loadType(BEnumPoint.class);
  @Override public Type getType() { return TYPE; }

  /** The out value, with the range of the point's facets. */
  @Override public BEnum getEnum() { return (BEnum) toOutValue(((BStatusEnum) getOutStatusValue()).getValue()); }

  @Override
  BValue toOutValue(BValue v)
  {
    BObject range = getFacets().get(BFacets.RANGE);
    if (!(v instanceof BEnum) || !(range instanceof BEnumRange)) return v;
    return BDynamicEnum.make(((BEnum) v).getOrdinal(), (BEnumRange) range);
  }
}
