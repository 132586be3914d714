// Stand-in for the Niagara framework's javax.baja.history.HistoryException: holds only what cloudLink calls.
package javax.baja.history;

import javax.baja.sys.BajaRuntimeException;

/** A failure of the history database. */
public class HistoryException extends BajaRuntimeException
{
  public HistoryException(String msg) { super(msg); }
  public HistoryException(String msg, Throwable cause) { super(msg, cause); }
}
