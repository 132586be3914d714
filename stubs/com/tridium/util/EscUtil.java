// Stand-in for the Niagara framework's com.tridium.util.EscUtil: holds only what cloudLink calls.
package com.tridium.util;

import javax.baja.naming.SlotPath;

public final class EscUtil
{
  /** Escapes names into slot names and back. */
  public static final class Slot
  {
    public String escape(String s) { return SlotPath.escape(s); }
    public String unescape(String s) { return SlotPath.unescape(s); }
  }

  public static final Slot slot = new Slot();

  private EscUtil() {}
}
