// Stand-in for the Niagara framework's javax.baja.sys.BVector: holds only what cloudLink calls.
package javax.baja.sys;

/** A struct that holds a list of dynamic properties. */
public class BVector extends BStruct
{
  public Property add(String name, BValue value) { return addDynamic(name, value, 0, BFacets.NULL); }
  public Property add(String name, BValue value, int flags) { return addDynamic(name, value, flags, BFacets.NULL); }
  public void remove(String name) { Property p = getProperty(name); if (p != null) removeDynamic(p); }
  public void remove(Property p) { if (p != null && p.isDynamic()) removeDynamic(p); }
  public void rename(Property p, String newName) { if (p.isDynamic() && getSlot(newName) == null) renameDynamic(p, newName); }

  public static final Type TYPE = Sys.loadType(BVector.class);
  @Override public Type getType() { return TYPE; }
}
