/*
 * Frozen enum telling whether a source is looked up on the entity (ordinal 0, the default) or on
 * the station (ordinal 1).
 */
package com.tridium.cloudLink.tag.common;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Whether the given source should be looked up on the entity or on the station.
 */
@NiagaraEnum(
  range = {
    @Range("entity"),
    @Range("station")
  },
  defaultValue = "entity"
)
@NiagaraType
public final class BSourceLocationType extends BFrozenEnum
{
  public static BSourceLocationType make(int ordinal) {
    // Looks a constant up by ordinal through the shared range; for example, 1 returns station.
    return (BSourceLocationType)entity.getRange().get(ordinal, false);
  }

  public static BSourceLocationType make(String tag) {
    // Looks a constant up by tag name; for example, "entity" returns entity.
    return (BSourceLocationType)entity.getRange().get(tag);
  }

  private BSourceLocationType(int ordinal) {
    super(ordinal);
  }

  public static final int ENTITY = 0;
  public static final int STATION = 1;

  public static final BSourceLocationType entity = new BSourceLocationType(ENTITY);
  public static final BSourceLocationType station = new BSourceLocationType(STATION);

  // Must match the annotation's defaultValue.
  public static final BSourceLocationType DEFAULT = entity;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSourceLocationType.class);
}
