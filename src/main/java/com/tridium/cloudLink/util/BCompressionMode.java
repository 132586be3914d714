package com.tridium.cloudLink.util;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCompressionMode indicates the data compression used in the communications link.
 *
 * Supported modes:
 * <ul>
 * <li>none - no data compression (default)</li>
 * <li>gzip - gzip data compression
 * </ul>
 */
@NiagaraType
@NiagaraEnum(
    range = {
        @Range("none"),
        @Range("gzip")
    }
)
public final class BCompressionMode extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Enum Ranges

  /**
   * {@code BCompressionMode.none} enum literal.
   * No data compression.
   * @see #none
   * @see #make(int)
   * @see #make(String)
   */
  public static final int NONE = 0;

  /**
   * {@code BCompressionMode.gzip} enum literal.
   * gzip data compression.
   * @see #gzip
   * @see #make(int)
   * @see #make(String)
   */
  public static final int GZIP = 1;

  /**
   * {@code BCompressionMode.none} enum instance.
   * No data compression.
   * @see #NONE
   * @see #make(int)
   * @see #make(String)
   */
  public static final BCompressionMode none = new BCompressionMode(NONE);

  /**
   * {@code BCompressionMode.gzip} enum instance.
   * gzip data compression.
   * @see #GZIP
   * @see #make(int)
   * @see #make(String)
   */
  public static final BCompressionMode gzip = new BCompressionMode(GZIP);

  /**
   * Get the {@code BCompressionMode} instance for a given
   * numeric ordinal value:
   *   - 0: no data compression
   *   - 1: gzip data compression
   * @see #NONE
   * @see #GZIP
   */
  public static BCompressionMode make(int ordinal)
  {
    // Valid ordinals are 0 and 1 only, matching NONE and GZIP.
    return (BCompressionMode)none.getRange().get(ordinal, false);
  }

  /**
   * Get the {@code BCompressionMode} instance with a given
   * string name. Valid names include none and gzip.
   * @see #none
   * @see #gzip
   */
  public static BCompressionMode make(String name)
  {
    // Names are the range tags "none" and "gzip", matched as written.
    return (BCompressionMode)none.getRange().get(name);
  }

//endregion Enum Ranges

//region Constructor

  /**
   * Private constructor.
   */
  private BCompressionMode(int ordinal)
  {
    // Private, so none and gzip are the only instances and can be compared by identity.
    super(ordinal);
  }

//endregion Constructor

//region Flags and Facets

  /**
   * Default value instance.
   * No data compression.
   */
  public static final BCompressionMode DEFAULT = none;

//endregion Flags and Facets

//region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCompressionMode.class);

//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
