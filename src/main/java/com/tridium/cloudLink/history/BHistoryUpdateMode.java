package com.tridium.cloudLink.history;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = {
    @Range(value = "PubSub", ordinal = BHistoryUpdateMode.PUB_SUB),
    @Range(value = "ClientServer", ordinal = BHistoryUpdateMode.CLIENT_SERVER)
  }
)
public final class BHistoryUpdateMode extends BFrozenEnum
{
  @Generated
  public static final int PUB_SUB           = 0;
  @Generated
  public static final int CLIENT_SERVER     = 1;
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Definition

  @Generated
  public static final BHistoryUpdateMode PubSub = new BHistoryUpdateMode(PUB_SUB);
  @Generated
  public static final BHistoryUpdateMode ClientServer = new BHistoryUpdateMode(CLIENT_SERVER);

  @Generated
  public static BHistoryUpdateMode make(int ordinal)
  {
    return (BHistoryUpdateMode)PubSub.getRange().get(ordinal, false);
  }

  @Generated
  public static BHistoryUpdateMode make(String tag)
  {
    return (BHistoryUpdateMode)PubSub.getRange().get(tag);
  }

  @Generated
  private BHistoryUpdateMode(int ordinal)
  {
    super(ordinal);
  }

  @Generated
  public static final BHistoryUpdateMode DEFAULT = PubSub;

  //endregion Definition

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BHistoryUpdateMode.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
