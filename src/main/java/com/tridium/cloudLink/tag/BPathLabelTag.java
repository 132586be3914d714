package com.tridium.cloudLink.tag;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;
import javax.baja.util.BTypeSpec;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "separator",
    type = "String",
    defaultValue = "/"
  ),

  @NiagaraProperty(
    name = "startFromType",
    type = "BTypeSpec",
    defaultValue = "BStation.TYPE.getTypeSpec()",
    facets = {
      @Facet(name = "\"showAbstract\"", value = "BBoolean.TRUE"),
      @Facet(name = "\"showInterface\"", value = "BBoolean.TRUE")
    }
  )
})
public class BPathLabelTag
  extends BTagInfo {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "separator"

  /**
   * Slot for the {@code separator} property.
   * @see #getSeparator
   * @see #setSeparator
   */
  @Generated
  public static final Property separator = newProperty(0, "/", null);

  /**
   * Get the {@code separator} property.
   * @see #separator
   */
  @Generated
  public String getSeparator() { return getString(separator); }

  /**
   * Set the {@code separator} property.
   * @see #separator
   */
  @Generated
  public void setSeparator(String v) { setString(separator, v, null); }

  //endregion Property "separator"

  //region Property "startFromType"

  /**
   * Slot for the {@code startFromType} property.
   * @see #getStartFromType
   * @see #setStartFromType
   */
  @Generated
  public static final Property startFromType = newProperty(0,BStation.TYPE.getTypeSpec(),BFacets.make(BFacets.make("showAbstract",BBoolean.TRUE),BFacets.make("showInterface",BBoolean.TRUE)));

  /**
   * Get the {@code startFromType} property.
   * @see #startFromType
   */
  @Generated
  public BTypeSpec getStartFromType() { return (BTypeSpec)get(startFromType); }

  /**
   * Set the {@code startFromType} property.
   * @see #startFromType
   */
  @Generated
  public void setStartFromType(BTypeSpec v) { set(startFromType, v, null); }

  //endregion Property "startFromType"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BPathLabelTag.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public BIDataValue getDefaultValue()
  {
    return BString.DEFAULT;
  }

  @Override
  public Tag getTag(Entity entity)
  {
    String pathLabel = null;
    try
    {
      if (entity instanceof BComponent)
      {
        BComplex node = (BComponent)entity;
        List<BComponent> fullHierarchyList = getFullHierarchyList(node);
        List<BComponent> newHierarchyList = getSubHierarchy(fullHierarchyList);
        pathLabel = newHierarchyList.stream().map(comp -> comp.getDisplayName(null))
          .collect(Collectors.joining(getSeparator()));
      }
    }
    catch (Exception e)
    {
    }
    return (pathLabel != null && !pathLabel.isEmpty()) ? new Tag(getTagId(), BString.make(pathLabel)) : null;
  }

  private List<BComponent> getSubHierarchy(List<BComponent> fullHierarchyList)
  {
    Type startFromType = getStartFromType().getResolvedType();
    int subListStartIndex = 0;
    for (int index = 0; index < fullHierarchyList.size(); index++)
    {
      BComponent component = fullHierarchyList.get(index);
      if (component.getType().is(startFromType))
      {
        subListStartIndex = index;
        break;
      }
    }
    return fullHierarchyList.subList(subListStartIndex, fullHierarchyList.size());
  }

  private static List<BComponent> getFullHierarchyList(BComplex node)
  {
    LinkedList<BComponent> componentHierarchyList = new LinkedList<>();
    while (node instanceof BComponent)
    {
      componentHierarchyList.addFirst((BComponent)node);
      node = node.getParent();
    }
    return componentHierarchyList;
  }
}
