// Stand-in for the Niagara framework's javax.baja.sys.BString: holds only what cloudLink calls.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BString extends BSimple implements BIDataValue
{
  public static final BString DEFAULT = new BString("");
  public static BString make(String s) { return s == null || s.isEmpty() ? DEFAULT : new BString(s); }
  private BString(String s) { this.s = s; }

  public String getString() { return s; }
  @Override public String encodeToString() throws java.io.IOException { return s; }
  @Override public BObject decodeFromString(String s) { return make(s); }
  @Override public String toString() { return s; }
  @Override public String toString(Context cx) { return s; }

  public static final Type TYPE = Sys.loadType(BString.class);
  @Override public Type getType() { return TYPE; }
  private final String s;
}
