package com.tridium.cloudLink.command;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range =  {
    @Range(value = "Enqueued", ordinal = 1),
    @Range(value = "Executing", ordinal = 2),
    @Range(value = "Done", ordinal = 3)
  },
  defaultValue = "Enqueued"
)
public final class BCommandStatus extends BFrozenEnum
{

//region Generated Code

  /**
   * Range value for Enqueued.
   */
  @Generated
  public static final int ENQUEUED = 1;

  /**
   * Range value for Executing.
   */
  @Generated
  public static final int EXECUTING = 2;

  /**
   * Range value for Done.
   */
  @Generated
  public static final int DONE = 3;

  /**
   * Singleton instance of Enqueued value.
   */
  @Generated
  public static final BCommandStatus Enqueued = new BCommandStatus(ENQUEUED);

  /**
   * Singleton instance of Executing value.
   */
  @Generated
  public static final BCommandStatus Executing = new BCommandStatus(EXECUTING);

  /**
   * Singleton instance of Done value.
   */
  @Generated
  public static final BCommandStatus Done = new BCommandStatus(DONE);

  /**
   * Factory method with ordinal.
   * @see #getOrdinal()
   * @see #make(String)
   */
  @Generated
  public static BCommandStatus make(int ordinal)
  {
    return (BCommandStatus)Enqueued.getRange().get(ordinal, false);
  }

  /**
   * Factory method with tag value.
   * @see Range
   * @see #make(int)
   */
  @Generated
  public static BCommandStatus make(String tag)
  {
    return (BCommandStatus)Enqueued.getRange().get(tag);
  }

  /**
   * Private constructor.
   */
  @Generated
  private BCommandStatus(int ordinal)
  {
    super(ordinal);
  }

  @Generated
  public static final BCommandStatus DEFAULT = Enqueued;

  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCommandStatus.class);

//endregion Generated Code

}
