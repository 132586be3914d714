// Stand-in for the Niagara framework's converters of simple values to status values: holds only what cloudLink calls.
package javax.baja.util;

import javax.baja.registry.TypeInfo;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Puts a simple value into a status value of its kind, with status ok: a number into a
 * StatusNumeric, or as an ordinal into a StatusEnum, an enum into a StatusEnum, a boolean into a
 * StatusBoolean and a string into a StatusString.
 */
public final class BStatusValueConverter extends BConverter
{
  public static final Type TYPE = Sys.loadType(BStatusValueConverter.class);
  @Override public Type getType() { return TYPE; }

  @Override
  public boolean converts(TypeInfo from, TypeInfo to)
  {
    return to.is(BStatusNumeric.TYPE) && from.is(BNumber.TYPE) || to.is(BStatusEnum.TYPE) && (from.is(BNumber.TYPE) || from.is(BEnum.TYPE))
      || to.is(BStatusBoolean.TYPE) && from.is(BBoolean.TYPE) || to.is(BStatusString.TYPE) && from.is(BString.TYPE);
  }

  @Override
  public BObject convert(BObject from, BObject to)
  {
    BStatusValue out = (BStatusValue) ((BValue) to).newCopy();
    out.setValueValue(out instanceof BStatusEnum && from instanceof BNumber ? BDynamicEnum.make(((BNumber) from).getInt()) : (BValue) from);
    out.setStatus(BStatus.ok);
    return out;
  }
}
