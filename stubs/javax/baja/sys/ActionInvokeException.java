// Stand-in for the Niagara framework's javax.baja.sys.ActionInvokeException: holds only what cloudLink calls.
package javax.baja.sys;

/** An action's method failed with a checked exception, its cause. */
public class ActionInvokeException extends BajaRuntimeException
{
  public ActionInvokeException(Throwable cause) { super(cause); }
}
