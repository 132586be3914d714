// Stand-in for the Niagara framework's com.tridium.sys.tag.ComponentTags: holds only what cloudLink calls.
package com.tridium.sys.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;
import javax.baja.tagdictionary.BTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;

/**
 * The tags of a component. Direct tags are dynamic properties with the METADATA flag, named by the
 * escaped qualified id ("nc:cloudId" is the slot "nc$3acloudId") and holding the value, so they are
 * saved with the station. Implied tags come from the dictionaries of the TagDictionaryService: the
 * Niagara dictionary's, and those of the rules of the smart tag dictionaries installed there.
 */
public class ComponentTags implements Tags
{
  public ComponentTags(BComponent component)
  {
    this.component = component;
  }

  /** The slot name of a direct tag. */
  public static String slotName(Id id) { return SlotPath.escape(id.getQName()); }

  /** True when the property holds a direct tag. */
  public static boolean isTag(BComponent component, Property p)
  {
    return p != null && p.isDynamic() && (component.getFlags(p) & Flags.METADATA) != 0 && component.get(p) instanceof BIDataValue;
  }

  @Override
  public Optional<BIDataValue> get(Id id)
  {
    Optional<BIDataValue> direct = getDirect(id);
    if (direct.isPresent()) return direct;
    List<Tag> implied = implied(id);
    return implied.isEmpty() ? Optional.empty() : Optional.of(implied.get(0).getValue());
  }

  /** The value of the direct tag only. */
  public Optional<BIDataValue> getDirect(Id id)
  {
    Property p = component.getProperty(slotName(id));
    return isTag(component, p) ? Optional.of((BIDataValue) component.get(p)) : Optional.empty();
  }

  @Override
  public boolean contains(Id id) { return get(id).isPresent(); }

  @Override
  public Collection<Tag> getAll()
  {
    Map<Id, Tag> all = new LinkedHashMap<>();
    for (Property p : component.getDynamicPropertiesArray())
    {
      if (!isTag(component, p)) continue;
      Id id = Id.newId(SlotPath.unescape(p.getName()));
      all.put(id, new Tag(id, (BIDataValue) component.get(p)));
    }
    for (Tag t : implied(null)) all.putIfAbsent(t.getId(), t);
    return new ArrayList<>(all.values());
  }

  @Override
  public boolean set(Tag tag)
  {
    BValue value = valueOf(tag);
    Property p = component.getProperty(slotName(tag.getId()));
    if (p == null)
    {
      component.add(slotName(tag.getId()), value, Flags.METADATA);
      return true;
    }
    if (!isTag(component, p)) throw new IllegalArgumentException("Slot " + p.getName() + " of " + component + " is not a tag");
    if (component.get(p).equals(value)) return false;
    component.set(p, value);
    return true;
  }

  /** Adds a direct tag with the given slot flags (METADATA is always set); false when the tag is already there. */
  public boolean add(Tag tag, int flags)
  {
    BValue value = valueOf(tag);
    if (component.getSlot(slotName(tag.getId())) != null) return false;
    component.add(slotName(tag.getId()), value, flags | Flags.METADATA);
    return true;
  }

  @Override
  public boolean remove(Id id)
  {
    Property p = component.getProperty(slotName(id));
    if (!isTag(component, p)) return false;
    component.remove(p);
    return true;
  }

  private static BValue valueOf(Tag tag)
  {
    if (!(tag.getValue() instanceof BValue)) throw new IllegalArgumentException("Tag value is not a BValue: " + tag);
    return (BValue) tag.getValue();
  }

////////////////////////////////////////////////////////////////
// Implied tags
////////////////////////////////////////////////////////////////

  /**
   * The tags implied by the installed dictionaries, all of them or only those with the id.
   * While they are worked out for a component, a tag rule that asks the same component for its tags
   * gets its direct tags only (a cloud id check inside a rule condition must not loop).
   */
  private List<Tag> implied(Id only)
  {
    List<Tag> out = new ArrayList<>();
    Set<BComponent> busy = IMPLYING.get();
    if (!busy.add(component)) return out;
    try
    {
      for (BTagDictionary d : dictionaries()) d.addImpliedTags(component, out);
    }
    finally
    {
      busy.remove(component);
    }
    if (only != null) out.removeIf(t -> !only.equals(t.getId()));
    return out;
  }

  private static BTagDictionary[] dictionaries()
  {
    return Sys.findService(BTagDictionaryService.TYPE)
      .map(s -> ((BTagDictionaryService) s).getTagDictionaries())
      .orElse(new BTagDictionary[0]);
  }

  private static final ThreadLocal<Set<BComponent>> IMPLYING =
    ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

  private final BComponent component;
}
