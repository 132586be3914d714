/*
 * Frozen enum choosing how an object is found: by equality, by type, or by a string value that
 * starts with something. Ordinals 0, 1 and 2 follow the declared range order, and the default is
 * stringValueStartWith.
 */
package com.tridium.cloudLink.tag.common;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Whether the equalityCheck, typeCheck or stringValueStartWith operation should be used to find the object.
 */
@NiagaraEnum(
  range = {
    @Range("equalityCheck"),
    @Range("typeCheck"),
    @Range("stringValueStartWith")
  },
  defaultValue = "stringValueStartWith"
)
@NiagaraType
public final class BLookupType extends BFrozenEnum
{
  public static BLookupType make(int ordinal) {
    // Every constant shares one range, so equalityCheck only serves as the way into it.
    return (BLookupType)equalityCheck.getRange().get(ordinal, false);
  }

  public static BLookupType make(String tag) {
    // Looks a constant up by tag name; for example, "typeCheck" returns typeCheck.
    return (BLookupType)equalityCheck.getRange().get(tag);
  }

  private BLookupType(int ordinal) {
    super(ordinal);
  }

  public static final int EQUALITY_CHECK = 0;
  public static final int TYPE_CHECK = 1;
  public static final int STRING_VALUE_START_WITH = 2;

  public static final BLookupType equalityCheck = new BLookupType(EQUALITY_CHECK);
  public static final BLookupType typeCheck = new BLookupType(TYPE_CHECK);
  public static final BLookupType stringValueStartWith = new BLookupType(STRING_VALUE_START_WITH);

  // Must stay in step with the annotation's defaultValue.
  public static final BLookupType DEFAULT = stringValueStartWith;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLookupType.class);
}
