// Stand-in for the Niagara framework's javax.baja.alarm.AlarmException: holds only what cloudLink calls.
package javax.baja.alarm;

import javax.baja.sys.BajaRuntimeException;

/** A failure of the alarm service or its database. */
public class AlarmException extends BajaRuntimeException
{
  public AlarmException(String msg) { super(msg); }
  public AlarmException(String msg, Throwable cause) { super(msg, cause); }
}
