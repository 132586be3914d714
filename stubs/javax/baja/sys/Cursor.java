// Stand-in for the Niagara framework's javax.baja.sys.Cursor: holds only what cloudLink calls.
package javax.baja.sys;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Walks a sequence: next() moves on, get() gives the current item. */
public interface Cursor<T> extends AutoCloseable, Iterable<T>
{
  Context getContext();
  boolean next();
  T get();
  @Override default void close() { }

  @Override
  default Iterator<T> iterator()
  {
    return new Iterator<T>()
    {
      public boolean hasNext()
      {
        if (state == 0) state = Cursor.this.next() ? 1 : 2;
        return state == 1;
      }
      public T next()
      {
        if (!hasNext()) throw new NoSuchElementException();
        state = 0;
        return get();
      }
      int state;
    };
  }

  default Stream<T> stream() { return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator(), 0), false); }
}
