// Stand-in for the Niagara framework's javax.baja.user.BPasswordStrength: holds only what cloudLink calls.
package javax.baja.user;

import java.io.IOException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The rules a password must meet: minimum length and minimum counts of lower case, upper case,
 * digit and special (other) characters; encoded "length,lower,upper,digits,special".
 */
public final class BPasswordStrength extends BSimple
{
  public static final BPasswordStrength STRONG = new BPasswordStrength(10, 1, 1, 1, 0);
  public static final BPasswordStrength DEFAULT = STRONG;

  private BPasswordStrength(int length, int lower, int upper, int digits, int special)
  {
    this.length = length;
    this.lower = lower;
    this.upper = upper;
    this.digits = digits;
    this.special = special;
  }

  public int getMinimumLength() { return length; }
  public int getMinimumLowerCase() { return lower; }
  public int getMinimumUpperCase() { return upper; }
  public int getMinimumDigits() { return digits; }
  public int getMinimumSpecial() { return special; }

  /** True if the password meets the rules and, when a username is given, does not contain it. */
  public boolean isPasswordValid(char[] password, String username)
  {
    if (password == null || password.length < length) return false;
    int lo = 0, up = 0, dg = 0, sp = 0;
    for (char c : password)
    {
      if (Character.isLowerCase(c)) lo++;
      else if (Character.isUpperCase(c)) up++;
      else if (Character.isDigit(c)) dg++;
      else sp++;
    }
    if (lo < lower || up < upper || dg < digits || sp < special) return false;
    return username == null || username.isEmpty() || !new String(password).toLowerCase().contains(username.toLowerCase());
  }

  @Override public String encodeToString() { return length + "," + lower + "," + upper + "," + digits + "," + special; }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    String[] p = s.split(",");
    if (p.length != 5) throw new IOException("Invalid password strength: " + s);
    try
    {
      return new BPasswordStrength(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()),
        Integer.parseInt(p[3].trim()), Integer.parseInt(p[4].trim()));
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid password strength: " + s);
    }
  }

  private final int length;
  private final int lower;
  private final int upper;
  private final int digits;
  private final int special;

  public static final Type TYPE = Sys.loadType(BPasswordStrength.class);
  @Override public Type getType() { return TYPE; }
}
