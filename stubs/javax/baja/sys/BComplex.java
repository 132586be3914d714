// Stand-in for the Niagara framework's javax.baja.sys.BComplex: holds only what cloudLink calls.
package javax.baja.sys;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;

/**
 * A value made of named slots: the frozen slots of its type, with their defaults copied per
 * instance, and dynamic properties added per instance.
 */
public abstract class BComplex extends BValue
{
////////////////////////////////////////////////////////////////
// Slot factories for the generated code
////////////////////////////////////////////////////////////////

  protected static Property newProperty(int flags, BValue def, BFacets facets) { return new Property(flags, def, facets, true); }
  protected static Property newProperty(int flags, String def, BFacets facets) { return newProperty(flags, BString.make(def), facets); }
  protected static Property newProperty(int flags, boolean def, BFacets facets) { return newProperty(flags, BBoolean.make(def), facets); }
  protected static Property newProperty(int flags, int def, BFacets facets) { return newProperty(flags, BInteger.make(def), facets); }
  protected static Property newProperty(int flags, long def, BFacets facets) { return newProperty(flags, BLong.make(def), facets); }
  protected static Property newProperty(int flags, float def, BFacets facets) { return newProperty(flags, BFloat.make(def), facets); }
  protected static Property newProperty(int flags, double def, BFacets facets) { return newProperty(flags, BDouble.make(def), facets); }
  protected static Property newProperty(int flags, BValue def, Context cx) { return newProperty(flags, def, (BFacets) null); }
  protected static Property newProperty(int flags, String def, Context cx) { return newProperty(flags, def, (BFacets) null); }
  protected static Property newProperty(int flags, boolean def, Context cx) { return newProperty(flags, def, (BFacets) null); }
  protected static Action newAction(int flags, BFacets facets) { return new Action(flags, null, facets, true); }
  protected static Action newAction(int flags, BValue parameterDefault, BFacets facets) { return new Action(flags, parameterDefault, facets, true); }
  protected static Topic newTopic(int flags, BFacets facets) { return new Topic(flags, null, facets, true); }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BComplex.class);

  @Override public boolean isComplex() { return true; }
  public boolean isStruct() { return this instanceof BStruct; }

  /** Copies the frozen defaults into this instance on first use. */
  final synchronized void initSlots()
  {
    if (slots != null) return;
    slots = new ArrayList<>();
    values = new IdentityHashMap<>();
    flags = new IdentityHashMap<>();
    for (Slot s : getType().getSlots())
    {
      slots.add(s);
      if (s.isProperty())
      {
        BValue def = ((Property) s).def;
        BValue v = def instanceof BComplex ? def.newCopy(true) : def;
        values.put(s, v);
        if (v instanceof BComplex) ((BComplex) v).setParent(this, (Property) s);
      }
    }
  }

  public Slot getSlot(String name)
  {
    initSlots();
    for (Slot s : slots) if (s.name.equals(name)) return s;
    return null;
  }

  public Property getProperty(String name)
  {
    Slot s = getSlot(name);
    return s != null && s.isProperty() ? (Property) s : null;
  }

  public Action getAction(String name)
  {
    Slot s = getSlot(name);
    return s != null && s.isAction() ? (Action) s : null;
  }

  public SlotCursor<Slot> getSlots() { initSlots(); return new SlotCursor<>(this, new ArrayList<>(slots)); }

  public SlotCursor<Property> getProperties() { return new SlotCursor<>(this, List.of(getPropertiesArray())); }

  public Property[] getPropertiesArray()
  {
    initSlots();
    return slots.stream().filter(Slot::isProperty).toArray(Property[]::new);
  }

  public Property[] getDynamicPropertiesArray()
  {
    return java.util.Arrays.stream(getPropertiesArray()).filter(Slot::isDynamic).toArray(Property[]::new);
  }

  public Slot[] getSlotsArray() { initSlots(); return slots.toArray(new Slot[0]); }

  public int getSlotCount() { initSlots(); return slots.size(); }

  public int getFlags(Slot slot)
  {
    initSlots();
    slot = own(slot);
    Integer f = flags.get(slot);
    return f != null ? f : slot.flags;
  }

  public void setFlags(Slot slot, int flags) { setFlags(slot, flags, null); }
  public void setFlags(Slot slot, int flags, Context cx)
  {
    initSlots();
    slot = own(slot);
    this.flags.put(slot, flags);
  }

  public BFacets getFacets(Slot slot) { return slot == null ? BFacets.NULL : slot.facets; }
  public void setFacets(Slot slot, BFacets facets) { if (slot.isDynamic()) slot.facets = facets; }

  /** The slot's display name: from the "displayNames" name map when it holds one, else from its name. */
  public String getDisplayName(Slot slot, Context cx)
  {
    BValue names = slot.name.equals("displayNames") ? null : get("displayNames");
    if (names instanceof javax.baja.util.BNameMap && ((javax.baja.util.BNameMap) names).get(slot.name) != null)
      return ((javax.baja.util.BNameMap) names).get(slot.name).format(this, cx);
    return slot.getDisplayName(cx);
  }

  public void loadSlots() { initSlots(); }

////////////////////////////////////////////////////////////////
// Values
////////////////////////////////////////////////////////////////

  public BValue get(Property property)
  {
    initSlots();
    BValue v = values.get(property);
    return v != null || property == null || !property.isFrozen() ? v : values.get(getSlot(property.name));
  }

  /** The instance's own slot for a frozen slot that a subclass redeclares under the same name. */
  final Slot own(Slot s)
  {
    if (s == null || !s.isFrozen() || slots.contains(s)) return s;
    Slot mine = getSlot(s.name);
    return mine != null ? mine : s;
  }

  public BValue get(String name)
  {
    Property p = getProperty(name);
    return p == null ? null : get(p);
  }

  public String getString(Property p) { BValue v = get(p); return v == null ? null : ((BString) v).getString(); }
  public boolean getBoolean(Property p) { return ((BBoolean) get(p)).getBoolean(); }
  public int getInt(Property p) { return ((BNumber) get(p)).getInt(); }
  public long getLong(Property p) { return ((BNumber) get(p)).getLong(); }
  public float getFloat(Property p) { return ((BNumber) get(p)).getFloat(); }
  public double getDouble(Property p) { return ((BNumber) get(p)).getDouble(); }

  public void set(Property p, BValue v) { set(p, v, null); }

  public void set(String name, BValue v) { set(name, v, null); }
  public void set(String name, BValue v, Context cx)
  {
    Property p = getProperty(name);
    if (p == null) throw new IllegalArgumentException("No property " + name + " on " + getType());
    set(p, v, cx);
  }

  public void set(Property p, BValue v, Context cx)
  {
    initSlots();
    p = (Property) own(p);
    if (!values.containsKey(p)) throw new IllegalArgumentException("No property " + p + " on " + getType());
    if (v == null) throw new NullPointerException("null value for " + p);
    if (cx != null) validate(p, v, cx);
    BValue old = values.get(p);
    if (old == v || old instanceof BSimple && old.equals(v)) return;
    if (v instanceof BComplex)
    {
      BComplex c = (BComplex) v;
      if (c.parent != null) throw new IllegalStateException(v.getType() + " is already parented at " + c.propInParent);
    }
    if (old instanceof BComplex) ((BComplex) old).unmount();
    values.put(p, v);
    if (v instanceof BComplex) ((BComplex) v).setParent(this, p);
    if (v instanceof BComponent && this instanceof BComponent && ((BComponent) this).isRunning()) ((BComponent) v).start();
    propertyChanged(p, cx);
  }

  public void setString(Property p, String v, Context cx) { set(p, BString.make(v), cx); }
  public void setBoolean(Property p, boolean v, Context cx) { set(p, BBoolean.make(v), cx); }
  public void setInt(Property p, int v, Context cx) { set(p, BInteger.make(v), cx); }
  public void setLong(Property p, long v, Context cx) { set(p, BLong.make(v), cx); }
  public void setDouble(Property p, double v, Context cx) { set(p, BDouble.make(v), cx); }

  /** Runs the validator of the complex, if any, before a set made in a user context. */
  private void validate(Property p, BValue v, Context cx)
  {
    IPropertyValidator validator = getPropertyValidator(new Property[] { p }, cx);
    if (validator == null) return;
    BComplex self = this;
    validator.validateSet(new Validatable()
    {
      public BComplex getExistingComplex() { return self; }
      public Property[] getModifiedProperties() { return new Property[] { p }; }
      public BValue getProposedValue(Property q) { return q == p ? v : get(q); }
    }, cx);
  }

  public IPropertyValidator getPropertyValidator(Property property, Context cx) { return null; }
  public IPropertyValidator getPropertyValidator(Property[] properties, Context cx)
  {
    return properties.length == 1 ? getPropertyValidator(properties[0], cx) : null;
  }

  /** Tells the component that holds this complex, at any depth, of a change. */
  void propertyChanged(Property p, Context cx)
  {
    if (this instanceof BComponent) ((BComponent) this).fireChanged(p, cx);
    else if (parent != null) parent.propertyChanged(propInParent, cx);
  }

  /** Adds a dynamic property; the name gets a number when it is taken. */
  Property addDynamic(String name, BValue value, int flags, BFacets facets)
  {
    initSlots();
    if (name == null) name = "value";
    if (name.endsWith("?")) name = name.substring(0, name.length() - 1);
    String n = name;
    for (int i = 1; getSlot(n) != null; ++i) n = name + i;
    if (value instanceof BComplex && ((BComplex) value).parent != null)
      throw new IllegalStateException(value.getType() + " is already parented");
    Property p = new Property(n, flags, value, facets);
    slots.add(p);
    values.put(p, value);
    if (value instanceof BComplex) ((BComplex) value).setParent(this, p);
    return p;
  }

  void removeDynamic(Property p)
  {
    slots.remove(p);
    BValue v = values.remove(p);
    flags.remove(p);
    if (v instanceof BComplex) ((BComplex) v).unmount();
  }

  void renameDynamic(Property p, String newName) { p.name = newName; }

  void replaceSlot(Property old, Property now)
  {
    slots.set(slots.indexOf(old), now);
    values.put(now, values.remove(old));
    if (values.get(now) instanceof BComplex) ((BComplex) values.get(now)).propInParent = now;
  }

  void setParent(BComplex parent, Property prop)
  {
    this.parent = parent;
    this.propInParent = prop;
  }

  void unmount()
  {
    if (this instanceof BComponent) ((BComponent) this).stop();
    parent = null;
    propInParent = null;
  }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public BComplex getParent() { return parent; }
  public BComponent getParentComponent() { return parent instanceof BComponent ? (BComponent) parent : null; }
  public Property getPropertyInParent() { return propInParent; }
  public String getName() { return propInParent == null ? null : propInParent.name; }

  public String getDisplayName(Context cx)
  {
    return parent == null ? getType().getDisplayName(cx) : parent.getDisplayName(propInParent, cx);
  }

  /** The unescaped slot path, such as /Services/CloudConnectionService. */
  public String toPathString()
  {
    if (parent == null) return "";
    return parent.toPathString() + '/' + SlotPath.unescape(getName());
  }

  public SlotPath getSlotPath()
  {
    if (parent == null) return isMountedRoot() ? new SlotPath("slot:/") : null;
    SlotPath pp = parent.getSlotPath();
    if (pp == null) return null;
    return new SlotPath(pp.getBody().endsWith("/") ? "slot:" + pp.getBody() + getName() : "slot:" + pp.getBody() + '/' + getName());
  }

  boolean isMountedRoot() { return false; }

  public BOrd getNavOrd()
  {
    SlotPath sp = getSlotPath();
    return sp == null ? BOrd.NULL : BOrd.make("station:|" + sp);
  }

  public BOrd getOrdInSession() { return getNavOrd(); }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    initSlots();
    List<T> out = new ArrayList<>();
    for (Slot s : slots)
      if (s.isProperty() && cls.isInstance(values.get(s))) out.add((T) values.get(s));
    return out.toArray((T[]) Array.newInstance(cls, out.size()));
  }

  public boolean isChildLegal(BComponent child) { return true; }
  public boolean isParentLegal(BComponent parent) { return true; }

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  @Override
  public BValue newCopy(boolean exact)
  {
    BComplex copy = (BComplex) getType().getInstance();
    copy.initSlots();
    initSlots();
    for (Slot s : slots)
    {
      if (!s.isProperty()) continue;
      BValue v = values.get(s);
      BValue cv = v instanceof BComplex ? v.newCopy(exact) : v;
      if (s.isFrozen())
      {
        BValue old = copy.values.put(s, cv);
        if (old instanceof BComplex) ((BComplex) old).setParent(null, null);
        if (cv instanceof BComplex) ((BComplex) cv).setParent(copy, (Property) s);
      }
      else copy.addDynamic(s.name, cv, getFlags(s), s.facets);
      if (flags.containsKey(s)) copy.flags.put(copy.getSlot(s.name), flags.get(s));
    }
    return copy;
  }

  /** Sets a copy of each of the complex's properties here: frozen ones in place, dynamic ones added. */
  public void copyFrom(BComplex from, Context cx)
  {
    for (Property p : from.getPropertiesArray())
    {
      BValue v = from.get(p).newCopy(true);
      if (p.isFrozen() && getType().is(p.declaringType)) set(p, v, cx);
      else ((BComponent) this).add(p.getName(), v, from.getFlags(p), p.getFacets(), cx);
    }
  }

  @Override
  public boolean equivalent(Object o)
  {
    if (!(o instanceof BComplex) || ((BComplex) o).getType() != getType()) return false;
    BComplex c = (BComplex) o;
    Property[] a = getPropertiesArray(), b = c.getPropertiesArray();
    if (a.length != b.length) return false;
    for (int i = 0; i < a.length; ++i)
      if (!a[i].name.equals(b[i].name) || !get(a[i]).equivalent(c.get(b[i]))) return false;
    return true;
  }

  @Override
  public String toString(Context cx) { return getType().toString(); }

  List<Slot> slots;
  Map<Slot, BValue> values;
  Map<Slot, Integer> flags;
  BComplex parent;
  Property propInParent;
}
