// Stand-in for the Niagara framework's com.tridium.sys.tag.ComponentRelations: holds only what cloudLink calls.
package com.tridium.sys.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;

/**
 * The relations of a component. Direct relations are dynamic properties (METADATA flag) of the
 * component whose value is a Relation (a BRelation), named by the escaped qualified relation id.
 */
public class ComponentRelations implements Relations
{
  public ComponentRelations(BComponent component)
  {
    this.component = component;
  }

  @Override
  public Collection<Relation> getAll(Id id)
  {
    List<Relation> out = new ArrayList<>();
    for (Property p : component.getDynamicPropertiesArray())
    {
      BValue v = component.get(p);
      if (v instanceof Relation && id.equals(((Relation) v).getId())) out.add((Relation) v);
    }
    return out;
  }

  @Override
  public Relation add(Relation relation)
  {
    if (!(relation instanceof BComplex) || ((BComplex) relation).getParent() != null) return null;
    component.add(SlotPath.escape(relation.getId().getQName()), (BValue) relation, Flags.METADATA);
    return relation;
  }

  @Override
  public boolean remove(Relation relation)
  {
    for (Property p : component.getDynamicPropertiesArray())
    {
      BValue v = component.get(p);
      if (!(v instanceof Relation)) continue;
      Relation r = (Relation) v;
      if (r == relation || r.getId().equals(relation.getId()) && Objects.equals(r.getEndpoint(), relation.getEndpoint()))
      {
        component.remove(p);
        return true;
      }
    }
    return false;
  }

  private final BComponent component;
}
