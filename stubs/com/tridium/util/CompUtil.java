// Stand-in for the Niagara framework's com.tridium.util.CompUtil: holds only what cloudLink calls.
package com.tridium.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public final class CompUtil
{
  /** The values below the complex, at any depth, that are instances of the class, depth first. */
  @SuppressWarnings("unchecked")
  public static <T> T[] getDescendants(BComplex root, Class<T> cls)
  {
    List<T> out = new ArrayList<>();
    collect(root, cls, out);
    return out.toArray((T[]) Array.newInstance(cls, out.size()));
  }

  private static <T> void collect(BComplex c, Class<T> cls, List<T> out)
  {
    for (BValue v : c.getChildren(BValue.class))
    {
      if (cls.isInstance(v)) out.add(cls.cast(v));
      if (v instanceof BComplex) collect((BComplex) v, cls, out);
    }
  }

  /** Sets the component's property of that name, or adds one with the flags and facets; the property. */
  public static Property setOrAdd(BComponent c, String name, BValue value, int flags, BFacets facets, Context cx)
  {
    Property p = c.getProperty(name);
    if (p == null) return c.add(name, value, flags, facets, cx);
    c.set(p, value, cx);
    return p;
  }

  private CompUtil() {}
}
