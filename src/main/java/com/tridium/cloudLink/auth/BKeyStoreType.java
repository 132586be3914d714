package com.tridium.cloudLink.auth;

import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The key store type
 *
 */
@NiagaraType
@NiagaraEnum(range = {
  @Range("Unknown"),
  @Range("Hsm"),
  @Range("User")
})
public final class BKeyStoreType extends BFrozenEnum
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Tag ordinal values
  ////////////////////////////////////////////////////////////////

  /** Ordinal for Unknown. */
  @Generated
  public static final int UNKNOWN = 0;

  /** Ordinal for Hsm. */
  @Generated
  public static final int HSM = 1;

  /** Ordinal for User. */
  @Generated
  public static final int USER = 2;

  ////////////////////////////////////////////////////////////////
  // Tag singletons
  ////////////////////////////////////////////////////////////////

  /** BKeyStoreType.UNKNOWN enum singleton. */
  @Generated
  public static final BKeyStoreType Unknown = new BKeyStoreType(UNKNOWN);

  /** BKeyStoreType.HSM enum singleton. */
  @Generated
  public static final BKeyStoreType Hsm = new BKeyStoreType(HSM);

  /** BKeyStoreType.USER enum singleton. */
  @Generated
  public static final BKeyStoreType User = new BKeyStoreType(USER);

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  /** Factory method with ordinal. */
  @Generated
  public static BKeyStoreType make(int ordinal)
  {
    return (BKeyStoreType)Unknown.getRange().get(ordinal, false);
  }

  /** Factory method with tag name. */
  @Generated
  public static BKeyStoreType make(String tag)
  {
    return (BKeyStoreType)Unknown.getRange().get(tag);
  }

  /** Private constructor. */
  @Generated
  private BKeyStoreType(int ordinal)
  {
    super(ordinal);
  }
  
  /** Default. */
  @Generated
  public static final BKeyStoreType DEFAULT = Unknown;

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  @Generated
  public Type getType()
  {
    return TYPE;
  }

  @Generated
  public static final Type TYPE = Sys.loadType(BKeyStoreType.class);

/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  /** {@inheritDoc} */
  @Override
  public String getDisplayTag(Context cx)
  {
    return switch (getOrdinal())
    {
      case USER -> "User Key Store";
      case HSM -> "HSM Key Store";
      default -> "Unknown";
    };
  }

}
