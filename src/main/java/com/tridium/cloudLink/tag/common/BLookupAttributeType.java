package com.tridium.cloudLink.tag.common;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Whether to return the entity object or a specific sub-property
 */
@NiagaraEnum(
  range = {
    @Range("entityObject"),
    @Range("entitySubProperty")
  },
  defaultValue = "entityObject"
)
@NiagaraType
public final class BLookupAttributeType extends BFrozenEnum
{
  // All constants share one range, so any constant can supply it; the ordinal must be
  // ENTITY_OBJECT or ENTITY_SUB_PROPERTY.
  public static BLookupAttributeType make(int ordinal) {
    return (BLookupAttributeType)entityObject.getRange().get(ordinal, false);
  }

  public static BLookupAttributeType make(String tag) {
    return (BLookupAttributeType)entityObject.getRange().get(tag);
  }

  // Private so that only the constants below exist.
  private BLookupAttributeType(int ordinal) {
    super(ordinal);
  }

  /**
   * Tag which specifies that an object should be looked up.
   */
  public static final int ENTITY_OBJECT = 0;

  /**
   * Tag which specifies that a sub property of the provided object should be looked up.
   */
  public static final int ENTITY_SUB_PROPERTY = 1;

  // Ordinals must follow the order of the @Range entries in the annotation.
  public static final BLookupAttributeType entityObject = new BLookupAttributeType(ENTITY_OBJECT);
  public static final BLookupAttributeType entitySubProperty = new BLookupAttributeType(ENTITY_SUB_PROPERTY);

  // Must agree with defaultValue in the @NiagaraEnum annotation.
  public static final BLookupAttributeType DEFAULT = entityObject;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLookupAttributeType.class);
}
