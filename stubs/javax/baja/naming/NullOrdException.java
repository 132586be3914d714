// Stand-in for the Niagara framework's javax.baja.naming.NullOrdException: holds only what cloudLink calls.
package javax.baja.naming;

/** Resolving the null ord. */
public class NullOrdException extends UnresolvedException
{
  public NullOrdException(String msg) { super(msg); }
}
