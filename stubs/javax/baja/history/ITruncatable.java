// Stand-in for the Niagara framework's javax.baja.history.ITruncatable: holds only what cloudLink calls.
package javax.baja.history;

/** A variable-size record that can shorten itself to fit a history's record size limit. */
public interface ITruncatable
{
  /** Shortens the record to at most maxBytes when written; false when it cannot. */
  boolean truncate(int maxBytes);
}
