package com.tridium.cloudLink.tag;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.data.BIDataValue;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

/**
 * A tag that will extract property values from a point or a history import
 */
@NiagaraType

@NiagaraProperties({
  @NiagaraProperty(
    name = "propertyNames",
    type = "BVector",
    defaultValue = "new BVector()"
  ),

  @NiagaraProperty(
    name = "separator",
    type = "String",
    defaultValue = ":"
  )
})

public class BPropertySuppliedTag
  extends BTagInfo
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "propertyNames"

  /**
   * Slot for the {@code propertyNames} property.
   * @see #getPropertyNames
   * @see #setPropertyNames
   */
  @Generated
  public static final Property propertyNames = newProperty(0, new BVector(), null);

  /**
   * Get the {@code propertyNames} property.
   * @see #propertyNames
   */
  @Generated
  public BVector getPropertyNames() { return (BVector)get(propertyNames); }

  /**
   * Set the {@code propertyNames} property.
   * @see #propertyNames
   */
  @Generated
  public void setPropertyNames(BVector v) { set(propertyNames, v, null); }

  //endregion Property "propertyNames"

  //region Property "separator"

  /**
   * Slot for the {@code separator} property.
   * @see #getSeparator
   * @see #setSeparator
   */
  @Generated
  public static final Property separator = newProperty(0, ":", null);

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

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BPropertySuppliedTag.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public BIDataValue getDefaultValue()
  {
    return BString.DEFAULT;
  }

  /**
   * Get the tag for the specified entity.
   * @param entity Tagged entity.
   * @return tag or null if entity does not have a property for this tag
   */
  @Override
  public Tag getTag(Entity entity)
  {
    if (entity instanceof BControlPoint)
    {
      BControlPoint pt = (BControlPoint)entity;
      BAbstractProxyExt px = pt.getProxyExt();

      StringBuilder tagValue = new StringBuilder();

      px.loadSlots();

      for (int i = 0; i < getPropertyNames().getSlotsArray().length; ++i)
      {
        Slot specificSlot = getPropertyNames().getSlotsArray()[i];
        Property p = px.getProperty(specificSlot.getName());

        if (p != null) // only add if property on point
        {
          if (tagValue.length() != 0) // separator only between values
          {
            tagValue.append(getSeparator());
          }
          tagValue.append(px.get(p).toString());
        }
      }

      if (tagValue.length() != 0) // don't add a new tag if value is ""
      {
        return new Tag(getTagId(), BString.make(tagValue.toString()));
      }
    }
    else if (entity instanceof BHistoryImport)
    {
      BComponent comp = (BComponent)entity;

      StringBuilder tagValue = new StringBuilder();

      for (int i = 0; i < getPropertyNames().getSlotsArray().length; ++i)
      {
        Slot specificSlot = getPropertyNames().getSlotsArray()[i];
        Property p = comp.getProperty(specificSlot.getName());

        if (p != null) // only add if property on history import
        {
          if (tagValue.length() != 0) // separator only between values
          {
            tagValue.append(getSeparator());
          }
          tagValue.append(comp.get(p).toString());
        }
      }
      if (tagValue.length() != 0) // don't add a new tag if value is ""
      {
        return new Tag(getTagId(), BString.make(tagValue.toString()));
      }
    }

    return null;
  }
}
