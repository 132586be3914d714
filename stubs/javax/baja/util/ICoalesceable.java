// Stand-in for the Niagara framework's javax.baja.util.ICoalesceable: holds only what cloudLink calls.
package javax.baja.util;

/** Work that merges with queued work of the same key. */
public interface ICoalesceable
{
  Object getCoalesceKey();
  ICoalesceable coalesce(ICoalesceable next);
}
