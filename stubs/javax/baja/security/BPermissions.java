// Stand-in for the Niagara framework's javax.baja.security.BPermissions: holds only what cloudLink calls.
package javax.baja.security;

import java.io.IOException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Read, write and invoke rights at operator and admin level, encoded "rwiRWI" (lower case operator,
 * upper case admin). An admin right implies the operator one; write and invoke imply read.
 */
public final class BPermissions extends BSimple
{
  public static final int OPERATOR_READ = 0x01;
  public static final int OPERATOR_WRITE = 0x02;
  public static final int OPERATOR_INVOKE = 0x04;
  public static final int ADMIN_READ = 0x10;
  public static final int ADMIN_WRITE = 0x20;
  public static final int ADMIN_INVOKE = 0x40;

  public static final BPermissions none = new BPermissions(0);
  public static final BPermissions operatorRead = make(OPERATOR_READ);
  public static final BPermissions adminRead = make(ADMIN_READ);
  public static final BPermissions adminInvoke = make(ADMIN_INVOKE);
  public static final BPermissions all = make(ADMIN_READ | ADMIN_WRITE | ADMIN_INVOKE);
  public static final BPermissions DEFAULT = none;

  /** The permissions of the bits, with the rights they imply. */
  public static BPermissions make(int bits)
  {
    if ((bits & ADMIN_WRITE) != 0) bits |= ADMIN_READ;
    if ((bits & ADMIN_INVOKE) != 0) bits |= ADMIN_READ;
    bits |= (bits >> 4) & 0x07;
    if ((bits & (OPERATOR_WRITE | OPERATOR_INVOKE)) != 0) bits |= OPERATOR_READ;
    bits &= 0x77;
    return bits == 0 && none != null ? none : new BPermissions(bits);
  }

  public static BPermissions make(String s) throws IOException
  {
    int bits = 0;
    for (char c : s.toCharArray())
    {
      int i = CODES.indexOf(c);
      if (i < 0) throw new IOException("Invalid permissions: " + s);
      bits |= BITS[i];
    }
    return make(bits);
  }

  private BPermissions(int bits) { this.bits = bits; }

  public int getMask() { return bits; }

  /** True if these permissions hold all of the given ones. */
  public boolean has(BPermissions p) { return (bits & p.bits) == p.bits; }
  public boolean hasOperatorRead() { return (bits & OPERATOR_READ) != 0; }
  public boolean hasOperatorWrite() { return (bits & OPERATOR_WRITE) != 0; }
  public boolean hasAdminRead() { return (bits & ADMIN_READ) != 0; }
  public boolean hasAdminWrite() { return (bits & ADMIN_WRITE) != 0; }

  public BPermissions or(BPermissions p) { return make(bits | p.bits); }

  @Override
  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < BITS.length; i++) if ((bits & BITS[i]) != 0) sb.append(CODES.charAt(i));
    return sb.toString();
  }

  @Override public BObject decodeFromString(String s) throws IOException { return make(s); }

  private static final String CODES = "rwiRWI";
  private static final int[] BITS = { OPERATOR_READ, OPERATOR_WRITE, OPERATOR_INVOKE, ADMIN_READ, ADMIN_WRITE, ADMIN_INVOKE };
  private final int bits;

  public static final Type TYPE = Sys.loadType(BPermissions.class);
  @Override public Type getType() { return TYPE; }
}
