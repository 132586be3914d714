// Stand-in for the Niagara framework's javax.baja.naming.NullOrdException: holds only what cloudLink calls.
package javax.baja.naming;

/** Resolving the null ord where an ord is needed. */
public class NullOrdException extends javax.baja.sys.BajaRuntimeException
{
  public NullOrdException(String msg) { super(msg); }
}
