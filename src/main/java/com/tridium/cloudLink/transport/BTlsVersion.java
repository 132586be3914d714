package com.tridium.cloudLink.transport;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = {
    @Range("TLSv1_2"), @Range("TLSv1_3")
  },
  defaultValue = "TLSv1_2"
)
public final class BTlsVersion extends BFrozenEnum
{
  /*-  Metadata -*/

  @Generated
  public static final int TLSV_1_2 = 0;
  @Generated
  public static final int TLSV_1_3 = 1;

  @Generated
  public static final BTlsVersion TLSv1_2 = new BTlsVersion(TLSV_1_2);
  @Generated
  public static final BTlsVersion TLSv1_3 = new BTlsVersion(TLSV_1_3);

  @Generated
  public static BTlsVersion make(int ordinal)
  {
    return (BTlsVersion) TLSv1_2.getRange().get(ordinal, false);
  }

  @Generated
  public static BTlsVersion make(String tag)
  {
    return (BTlsVersion) TLSv1_2.getRange().get(tag);
  }

  @Generated
  private BTlsVersion(int ordinal)
  {
    super(ordinal);
  }

  @Generated
  public static final BTlsVersion DEFAULT = TLSv1_2;

  /*-  Properties -*/

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BTlsVersion.class);

  /*-  Overrides -*/

  @Override
  public String getDisplayTag(Context cx)
  {
    switch (getOrdinal())
    {
      case TLSV_1_3:
        return "TLSv1.3";
      default:
        return "TLSv1.2";
    }
  }
}
