// Stand-in for the Niagara framework's javax.baja.sys.CursorException: holds only what cloudLink calls.
package javax.baja.sys;

/** A cursor that cannot move on. */
public class CursorException extends RuntimeException
{
  public CursorException(String msg) { super(msg); }
}
