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
    @Range(value = "level_2", ordinal = 2),
    @Range(value = "level_3", ordinal = 3),
    @Range(value = "level_4", ordinal = 4),
    @Range(value = "level_5", ordinal = 5),
    @Range(value = "level_6", ordinal = 6),
    @Range(value = "level_7", ordinal = 7),
    @Range(value = "level_8", ordinal = 8),
    @Range(value = "level_9", ordinal = 9),
    @Range(value = "level_10", ordinal = 10),
    @Range(value = "level_11", ordinal = 11),
    @Range(value = "level_12", ordinal = 12),
    @Range(value = "level_13", ordinal = 13),
    @Range(value = "level_14", ordinal = 14),
    @Range(value = "level_15", ordinal = 15),
    @Range(value = "level_16", ordinal = 16)
  },
  defaultValue = "level_2"
)
public final class BCommandablePriorityLevel extends BFrozenEnum
{

//region Generated Code

  /**
   * Range value for level_2.
   */
  @Generated
  public static final int LEVEL_2 = 2;

  /**
   * Range value for level_3.
   */
  @Generated
  public static final int LEVEL_3 = 3;

  /**
   * Range value for level_4.
   */
  @Generated
  public static final int LEVEL_4 = 4;

  /**
   * Range value for level_5.
   */
  @Generated
  public static final int LEVEL_5 = 5;

  /**
   * Range value for level_6.
   */
  @Generated
  public static final int LEVEL_6 = 6;

  /**
   * Range value for level_7.
   */
  @Generated
  public static final int LEVEL_7 = 7;

  /**
   * Range value for level_8.
   */
  @Generated
  public static final int LEVEL_8 = 8;

  /**
   * Range value for level_9.
   */
  @Generated
  public static final int LEVEL_9 = 9;

  /**
   * Range value for level_10.
   */
  @Generated
  public static final int LEVEL_10 = 10;

  /**
   * Range value for level_11.
   */
  @Generated
  public static final int LEVEL_11 = 11;

  /**
   * Range value for level_12.
   */
  @Generated
  public static final int LEVEL_12 = 12;

  /**
   * Range value for level_13.
   */
  @Generated
  public static final int LEVEL_13 = 13;

  /**
   * Range value for level_14.
   */
  @Generated
  public static final int LEVEL_14 = 14;

  /**
   * Range value for level_15.
   */
  @Generated
  public static final int LEVEL_15 = 15;

  /**
   * Range value for level_16.
   */
  @Generated
  public static final int LEVEL_16 = 16;

  /**
   * Singleton instance of level_2 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_2 = new BCommandablePriorityLevel(LEVEL_2);

  /**
   * Singleton instance of level_3 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_3 = new BCommandablePriorityLevel(LEVEL_3);

  /**
   * Singleton instance of level_4 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_4 = new BCommandablePriorityLevel(LEVEL_4);

  /**
   * Singleton instance of level_5 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_5 = new BCommandablePriorityLevel(LEVEL_5);

  /**
   * Singleton instance of level_6 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_6 = new BCommandablePriorityLevel(LEVEL_6);

  /**
   * Singleton instance of level_7 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_7 = new BCommandablePriorityLevel(LEVEL_7);

  /**
   * Singleton instance of level_8 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_8 = new BCommandablePriorityLevel(LEVEL_8);

  /**
   * Singleton instance of level_9 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_9 = new BCommandablePriorityLevel(LEVEL_9);

  /**
   * Singleton instance of level_10 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_10 = new BCommandablePriorityLevel(LEVEL_10);

  /**
   * Singleton instance of level_11 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_11 = new BCommandablePriorityLevel(LEVEL_11);

  /**
   * Singleton instance of level_12 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_12 = new BCommandablePriorityLevel(LEVEL_12);

  /**
   * Singleton instance of level_13 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_13 = new BCommandablePriorityLevel(LEVEL_13);

  /**
   * Singleton instance of level_14 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_14 = new BCommandablePriorityLevel(LEVEL_14);

  /**
   * Singleton instance of level_15 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_15 = new BCommandablePriorityLevel(LEVEL_15);

  /**
   * Singleton instance of level_16 value.
   */
  @Generated
  public static final BCommandablePriorityLevel level_16 = new BCommandablePriorityLevel(LEVEL_16);

  /**
   * Factory method with ordinal.
   * @see #getOrdinal()
   * @see #make(String)
   */
  @Generated
  public static BCommandablePriorityLevel make(int ordinal)
  {
    return (BCommandablePriorityLevel)level_2.getRange().get(ordinal, false);
  }

  /**
   * Factory method with tag value.
   * @see Range
   * @see #make(int)
   */
  @Generated
  public static BCommandablePriorityLevel make(String tag)
  {
    return (BCommandablePriorityLevel)level_2.getRange().get(tag);
  }

  /**
   * Private constructor.
   */
  @Generated
  private BCommandablePriorityLevel(int ordinal)
  {
    super(ordinal);
  }

  @Generated
  public static final BCommandablePriorityLevel DEFAULT = level_2;

  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BCommandablePriorityLevel.class);

//endregion Generated Code

}
