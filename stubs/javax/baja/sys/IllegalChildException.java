// Stand-in for the Niagara framework's javax.baja.sys.IllegalChildException: holds only what cloudLink calls.
package javax.baja.sys;

public class IllegalChildException extends LocalizableRuntimeException
{
  public IllegalChildException(String lexModule, String lexKey, Object[] args) { super(lexModule, lexKey, args); }
  public IllegalChildException(String msg) { super(msg); }
}
