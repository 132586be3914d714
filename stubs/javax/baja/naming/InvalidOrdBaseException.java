// Stand-in for the Niagara framework's javax.baja.naming.InvalidOrdBaseException: holds only what cloudLink calls.
package javax.baja.naming;

/** An ord query given a base it cannot resolve against. */
public class InvalidOrdBaseException extends RuntimeException
{
  public InvalidOrdBaseException(String msg) { super(msg); }
}
