// Stand-in for the Niagara framework's javax.baja.naming.SyntaxException: holds only what cloudLink calls.
package javax.baja.naming;

public class SyntaxException extends RuntimeException
{
  public SyntaxException(String msg) { super(msg); }
}
