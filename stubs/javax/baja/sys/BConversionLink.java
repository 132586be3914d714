// Stand-in for the Niagara framework's javax.baja.sys.BConversionLink: holds only what cloudLink calls.
package javax.baja.sys;

import javax.baja.naming.BOrd;
import javax.baja.util.BConverter;

/** A link that converts the source's value to the target slot's type, through its string form. */
public class BConversionLink extends BLink
{
  public static final Type TYPE = Sys.loadType(BConversionLink.class);
  @Override public Type getType() { return TYPE; }

  public BConversionLink() { }
  public BConversionLink(BOrd source, String sourceSlot, String targetSlot, boolean isEnabled) { super(source, sourceSlot, targetSlot, isEnabled); }

  /** A link whose converter converts the source's value into the target slot's. */
  public BConversionLink(BOrd source, String sourceSlot, String targetSlot, boolean isEnabled, BConverter converter)
  {
    this(source, sourceSlot, targetSlot, isEnabled);
    this.converter = converter;
  }

  @Override
  public BValue convert(BValue value)
  {
    if (converter != null) return (BValue) converter.convert(value, getTargetComponent().get(getTargetSlotName()));
    Slot s = getTargetComponent().getSlot(getTargetSlotName());
    BValue proto = s instanceof Action ? ((Action) s).getParameterDefault() : null;
    if (proto == null || value == null || proto.getType() == value.getType() || !(proto instanceof BSimple)) return value;
    try { return (BValue) ((BSimple) proto).decodeFromString(value.toString()); }
    catch (Exception e) { return value; }
  }

  private BConverter converter;
}
