// Stand-in for the Niagara framework's javax.baja.sys.InvalidEnumException: holds only what cloudLink calls.
package javax.baja.sys;

/** A tag or ordinal that an enum range does not hold. */
public class InvalidEnumException extends IllegalArgumentException
{
  public InvalidEnumException(String msg) { super(msg); }
}
