// Stand-in for the Niagara framework's javax.baja.naming.UnresolvedException: holds only what cloudLink calls.
package javax.baja.naming;

public class UnresolvedException extends javax.baja.sys.BajaRuntimeException
{
  public UnresolvedException(String msg) { super(msg); }
}
