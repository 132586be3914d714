// Stand-in for the Niagara framework's com.tridium.util.ComponentTreeCursor: holds only what cloudLink calls.
package com.tridium.util;

import java.util.ArrayDeque;
import java.util.Deque;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Type;

/**
 * Walks a component and the components below it, depth first in slot order; with a type, only
 * the components of that type. The model that would flatten the tree is not used: the tree is
 * walked as it is.
 */
public class ComponentTreeCursor implements Cursor<BValue>
{
  public ComponentTreeCursor(BComponent root, Object model) { this(root, null, model); }

  public ComponentTreeCursor(BComponent root, Type type, Object model)
  {
    this.type = type;
    if (root != null) stack.push(root);
  }

  @Override
  public boolean next()
  {
    while (!stack.isEmpty())
    {
      BComponent c = stack.pop();
      BComponent[] children = c.getChildComponents();
      for (int i = children.length - 1; i >= 0; --i) stack.push(children[i]);
      if (type == null || c.getType().is(type))
      {
        current = c;
        return true;
      }
    }
    current = null;
    return false;
  }

  /** Moves to the next component that is an instance of the class. */
  public boolean next(Class<?> cls)
  {
    while (next()) if (cls.isInstance(current)) return true;
    return false;
  }

  @Override public BValue get() { return current; }
  @Override public Context getContext() { return null; }

  private final Type type;
  private final Deque<BComponent> stack = new ArrayDeque<>();
  private BComponent current;
}
