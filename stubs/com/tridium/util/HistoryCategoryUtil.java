// Stand-in for the Niagara framework's com.tridium.util.HistoryCategoryUtil: holds only what cloudLink calls.
package com.tridium.util;

import javax.baja.naming.BOrd;

/** Helps map history ords to categories. */
public final class HistoryCategoryUtil
{
  /**
   * The ord in its shorthand form: a history of the named station, "history:/station/name", becomes
   * "history:^name"; other ords are returned as they are.
   */
  public static BOrd convertToShorthand(BOrd ord, String stationName)
  {
    String s = ord.toString();
    String prefix = "history:/" + stationName + "/";
    int i = s.indexOf(prefix);
    if (i < 0) return ord;
    return BOrd.make(s.substring(0, i) + "history:^" + s.substring(i + prefix.length()));
  }

  private HistoryCategoryUtil() { }
}
