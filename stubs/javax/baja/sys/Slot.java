// Stand-in for the Niagara framework's javax.baja.sys.Slot: holds only what cloudLink calls.
package javax.baja.sys;

/**
 * A named member of a complex: a property, action or topic. Frozen slots are the
 * public static final fields of a class, named by Sys.loadType; dynamic ones are added per instance.
 */
public abstract class Slot
{
  Slot(int flags, BFacets facets, boolean frozen)
  {
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
    this.frozen = frozen;
  }

  public String getName() { return name; }
  public int getDefaultFlags() { return flags; }
  public BFacets getFacets() { return facets; }
  public boolean isFrozen() { return frozen; }
  public boolean isDynamic() { return !frozen; }

  public boolean isProperty() { return false; }
  public boolean isAction() { return false; }
  public boolean isTopic() { return false; }

  /** A frozen slot's friendly name; a dynamic slot's unescaped name. */
  public String getDisplayName(Context cx) { return frozen ? javax.baja.util.Lexicon.toFriendly(name) : javax.baja.naming.SlotPath.unescape(name); }
  public String getDefaultDisplayName(Context cx) { return getDisplayName(cx); }

  @Override public String toString() { return name; }

  String name;
  Type declaringType;
  final int flags;
  BFacets facets;
  final boolean frozen;
}
