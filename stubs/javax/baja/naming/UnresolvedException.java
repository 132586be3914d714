// Stand-in for the Niagara framework's javax.baja.naming.UnresolvedException: holds only what cloudLink calls.
package javax.baja.naming;

public class UnresolvedException extends RuntimeException
{
  public UnresolvedException(String msg) { super(msg); }
}
