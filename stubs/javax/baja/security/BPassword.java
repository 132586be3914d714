// Stand-in for the Niagara framework's javax.baja.security.BPassword: holds only what cloudLink calls.
package javax.baja.security;

import com.tridium.nre.security.SecretChars;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A password. It encodes as "b64:" and the base64 of its UTF-8 bytes, so that it is not written
 * plainly into config.bog; any other string decodes as the plain password (typed values). It shows
 * as asterisks.
 */
public final class BPassword extends BSimple
{
  public static final BPassword DEFAULT = new BPassword(new char[0]);

  public static BPassword make(String password)
  {
    return password == null || password.isEmpty() ? DEFAULT : new BPassword(password.toCharArray());
  }

  public static BPassword make(char[] password)
  {
    return password == null || password.length == 0 ? DEFAULT : new BPassword(password.clone());
  }

  private BPassword(char[] chars) { this.chars = chars; }

  public String getValue() { return new String(chars); }

  /** A copy of the password; closing it wipes the copy. */
  public SecretChars getSecretChars() { return new SecretChars(chars, true); }

  /** True if the other password is the same as this one (compared in constant time). */
  public boolean validate(BPassword other)
  {
    return other != null && MessageDigest.isEqual(utf8(chars), utf8(other.chars));
  }

  public boolean isDefault() { return chars.length == 0; }

  @Override
  public String encodeToString()
  {
    return chars.length == 0 ? "" : PREFIX + Base64.getEncoder().encodeToString(utf8(chars));
  }

  @Override
  public BObject decodeFromString(String s)
  {
    if (s.startsWith(PREFIX))
    {
      byte[] b = Base64.getDecoder().decode(s.substring(PREFIX.length()));
      CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(b));
      Arrays.fill(b, (byte) 0);
      char[] c = Arrays.copyOf(cb.array(), cb.limit());
      Arrays.fill(cb.array(), '\0');
      return c.length == 0 ? DEFAULT : new BPassword(c);
    }
    return make(s);
  }

  @Override public String toString() { return chars.length == 0 ? "" : "********"; }
  @Override public String toString(Context cx) { return toString(); }

  private static byte[] utf8(char[] c)
  {
    ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(c));
    byte[] b = Arrays.copyOf(bb.array(), bb.limit());
    Arrays.fill(bb.array(), (byte) 0);
    return b;
  }

  private static final String PREFIX = "b64:";
  private final char[] chars;

  public static final Type TYPE = Sys.loadType(BPassword.class);
  @Override public Type getType() { return TYPE; }
}
