// Stand-in for the Niagara framework's javax.baja.security.PermissionException: holds only what cloudLink calls.
package javax.baja.security;

/** The user lacks a permission the operation needs. */
public class PermissionException extends SecurityException
{
  public PermissionException(String msg) { super(msg); }
}
