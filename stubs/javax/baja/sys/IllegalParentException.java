// Stand-in for the Niagara framework's javax.baja.sys.IllegalParentException: holds only what cloudLink calls.
package javax.baja.sys;

public class IllegalParentException extends LocalizableRuntimeException
{
  public IllegalParentException(String lexModule, String lexKey, Object[] args) { super(lexModule, lexKey, args); }
  public IllegalParentException(String msg) { super(msg); }
}
