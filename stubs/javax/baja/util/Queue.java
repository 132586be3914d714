// Stand-in for the Niagara framework's javax.baja.util.Queue: holds only what cloudLink calls.
package javax.baja.util;

import java.util.LinkedList;

/** A bounded FIFO of work that a worker takes from. */
public class Queue
{
  public Queue() { this(Integer.MAX_VALUE); }
  public Queue(int maxSize) { this.maxSize = maxSize; }

  /** Adds the item; throws when the queue is full. */
  public synchronized void enqueue(Object item)
  {
    if (items.size() >= maxSize) throw new QueueFullException("Queue full");
    items.addLast(item);
    notifyAll();
  }

  /** The next item, waiting up to the timeout; null when none came. */
  public synchronized Object dequeue(int timeout) throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeout;
    while (items.isEmpty())
    {
      long left = end - System.currentTimeMillis();
      if (left <= 0) return null;
      wait(left);
    }
    return items.removeFirst();
  }

  public synchronized int size() { return items.size(); }
  public synchronized boolean isEmpty() { return items.isEmpty(); }
  public synchronized boolean isFull() { return items.size() >= maxSize; }

  /** Thrown when the queue is at its maximum size. */
  public static class QueueFullException extends RuntimeException
  {
    public QueueFullException(String msg) { super(msg); }
  }

  protected final LinkedList<Object> items = new LinkedList<>();
  private final int maxSize;
}
