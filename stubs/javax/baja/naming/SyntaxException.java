// Stand-in for the Niagara framework's javax.baja.naming.SyntaxException: holds only what cloudLink calls.
package javax.baja.naming;

public class SyntaxException extends javax.baja.sys.BajaRuntimeException
{
  public SyntaxException(String msg) { super(msg); }
}
