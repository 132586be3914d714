// Stand-in for the Niagara framework's javax.baja.sys.SlotCursor: holds only what cloudLink calls.
package javax.baja.sys;

import java.util.Iterator;
import java.util.List;

/** Walks the slots of a complex: next(), then slot() and get(). */
public class SlotCursor<T extends Slot> implements Iterable<T>, AutoCloseable
{
  SlotCursor(BComplex owner, List<T> slots)
  {
    this.owner = owner;
    this.slots = slots;
  }

  public boolean next() { return ++index < slots.size(); }

  /** Moves to the next slot whose value is an instance of the class. */
  public boolean next(Class<?> cls)
  {
    while (next()) if (cls.isInstance(get())) return true;
    return false;
  }

  public T slot() { return slots.get(index); }
  public Property property() { return (Property) slot(); }
  public BValue get() { return slot().isProperty() ? owner.get((Property) slot()) : null; }

  @Override public void close() { }

  @Override public Iterator<T> iterator() { return slots.iterator(); }

  private final BComplex owner;
  private final List<T> slots;
  private int index = -1;
}
