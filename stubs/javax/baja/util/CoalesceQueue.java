// Stand-in for the Niagara framework's javax.baja.util.CoalesceQueue: holds only what cloudLink calls.
package javax.baja.util;

/** A queue in which new work merges with queued work of the same coalesce key. */
public class CoalesceQueue extends Queue
{
  public CoalesceQueue(int maxSize) { super(maxSize); }

  @Override
  public synchronized void enqueue(Object item)
  {
    if (item instanceof ICoalesceable)
    {
      ICoalesceable c = (ICoalesceable) item;
      for (int i = 0; i < items.size(); ++i)
      {
        Object q = items.get(i);
        if (q instanceof ICoalesceable && ((ICoalesceable) q).getCoalesceKey().equals(c.getCoalesceKey()))
        {
          items.set(i, ((ICoalesceable) q).coalesce(c));
          return;
        }
      }
    }
    super.enqueue(item);
  }
}
