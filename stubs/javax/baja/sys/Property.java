// Stand-in for the Niagara framework's javax.baja.sys.Property: holds only what cloudLink calls.
package javax.baja.sys;

public class Property extends Slot
{
  Property(int flags, BValue def, BFacets facets, boolean frozen)
  {
    super(flags, facets, frozen);
    this.def = def;
  }

  Property(String name, int flags, BValue def, BFacets facets)
  {
    this(flags, def, facets, false);
    this.name = name;
  }

  public BValue getDefaultValue() { return def; }
  public Type getType() { return def == null ? null : def.getType(); }
  @Override public boolean isProperty() { return true; }

  final BValue def;
}
