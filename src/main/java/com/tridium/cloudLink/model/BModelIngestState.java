package com.tridium.cloudLink.model;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * States that indicate the ingestion status of a model.
 */

@NiagaraType
@NiagaraEnum(
  range = {
    @Range("success"),
    @Range("failure"),
    @Range("pending"),
    @Range("none"),
    @Range("sent"),
    @Range("partial_success"),
    @Range(value = "unknown", ordinal = 255)

  },
  defaultValue = "unknown")
public final class BModelIngestState
  extends BFrozenEnum
{
  @Generated
  public static final int SUCCESS = 0;
  @Generated
  public static final int FAILURE = 1;
  @Generated
  public static final int PENDING = 2;
  @Generated
  public static final int NONE = 3;
  @Generated
  public static final int SENT = 4;
  @Generated
  public static final int PARTIAL_SUCCESS = 5;
  @Generated
  public static final int UNKNOWN = 255;

  @Generated
  public static final BModelIngestState success = new BModelIngestState(SUCCESS);
  @Generated
  public static final BModelIngestState failure = new BModelIngestState(FAILURE);
  @Generated
  public static final BModelIngestState pending = new BModelIngestState(PENDING);
  @Generated
  public static final BModelIngestState none = new BModelIngestState(NONE);
  @Generated
  public static final BModelIngestState sent = new BModelIngestState(SENT);
  @Generated
  public static final BModelIngestState partial_success = new BModelIngestState(PARTIAL_SUCCESS);
  @Generated
  public static final BModelIngestState unknown = new BModelIngestState(UNKNOWN);

  @Generated
  public static BModelIngestState make(int ordinal)
  {
    return (BModelIngestState)success.getRange().get(ordinal, false);
  }

  @Generated
  public static BModelIngestState make(String tag)
  {
    return (BModelIngestState)success.getRange().get(tag);
  }

  @Generated
  private BModelIngestState(int ordinal) { super(ordinal); }

  @Generated
  public static final BModelIngestState DEFAULT = unknown;

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BModelIngestState.class);
}
