// Stand-in for the Niagara framework's javax.baja.naming.UnknownSchemeException: holds only what cloudLink calls.
package javax.baja.naming;

public class UnknownSchemeException extends javax.baja.sys.BajaRuntimeException
{
  public UnknownSchemeException(String msg) { super(msg); }
}
