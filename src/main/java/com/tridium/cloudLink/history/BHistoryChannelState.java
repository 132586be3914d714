package com.tridium.cloudLink.history;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraEnum(
  range = {
    @Range(value = "identifying", ordinal = BHistoryChannelState.IDENTIFYING),
    @Range(value = "checkingBackfill", ordinal = BHistoryChannelState.CHECKING_BACKFILL),
    @Range(value = "backfilling", ordinal = BHistoryChannelState.BACKFILLING),
    @Range(value = "backfillingIdentifying", ordinal = BHistoryChannelState.BACKFILLING_IDENTIFYING),
    @Range(value = "backfillingNeedsCheck", ordinal = BHistoryChannelState.BACKFILLING_NEEDS_CHECK),
    @Range(value = "normal", ordinal = BHistoryChannelState.NORMAL)
  },
  defaultValue = "normal"
)
public final class BHistoryChannelState extends BFrozenEnum
{
  @Generated
  public static final int IDENTIFYING              = 2;
  @Generated
  public static final int CHECKING_BACKFILL        = 3;
  @Generated
  public static final int BACKFILLING              = 4;
  @Generated
  public static final int BACKFILLING_IDENTIFYING  = 5;
  @Generated
  public static final int BACKFILLING_NEEDS_CHECK  = 6;
  @Generated
  public static final int NORMAL                   = 7;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Definition

  @Generated
  public static final BHistoryChannelState identifying = new BHistoryChannelState(IDENTIFYING);
  @Generated
  public static final BHistoryChannelState checkingBackfill = new BHistoryChannelState(CHECKING_BACKFILL);
  @Generated
  public static final BHistoryChannelState backfilling = new BHistoryChannelState(BACKFILLING);
  @Generated
  public static final BHistoryChannelState backfillingIdentifying = new BHistoryChannelState(BACKFILLING_IDENTIFYING);
  @Generated
  public static final BHistoryChannelState backfillingNeedsCheck = new BHistoryChannelState(BACKFILLING_NEEDS_CHECK);
  @Generated
  public static final BHistoryChannelState normal = new BHistoryChannelState(NORMAL);

  @Generated
  public static BHistoryChannelState make(int ordinal)
  {
    return (BHistoryChannelState)identifying.getRange().get(ordinal, false);
  }

  @Generated
  public static BHistoryChannelState make(String tag)
  {
    return (BHistoryChannelState)identifying.getRange().get(tag);
  }

  @Generated
  private BHistoryChannelState(int ordinal)
  {
    super(ordinal);
  }

  @Generated
  public static final BHistoryChannelState DEFAULT = normal;

  //endregion Definition

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BHistoryChannelState.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public String getDisplayTag(Context cx)
  {
    switch (getOrdinal())
    {
      case IDENTIFYING:
        return lex.get("history.state.identifying");
      case CHECKING_BACKFILL:
        return lex.get("history.state.checkingBackfill");
      case BACKFILLING:
      case BACKFILLING_IDENTIFYING:
      case BACKFILLING_NEEDS_CHECK:
        return lex.get("history.state.backfilling");
    }

    return lex.get("history.state.normal");

  }

  static final Lexicon lex = Lexicon.make(com.tridium.cloudLink.history.BHistoryChannelState.class);
}
