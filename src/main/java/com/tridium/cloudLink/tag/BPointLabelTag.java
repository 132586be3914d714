package com.tridium.cloudLink.tag;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

@NiagaraType
@NiagaraProperty(
  name = "separator",
  type = "String",
  defaultValue = "_"
)
public class BPointLabelTag
  extends BTagInfo {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "separator"

  /**
   * Slot for the {@code separator} property.
   * @see #getSeparator
   * @see #setSeparator
   */
  @Generated
  public static final Property separator = newProperty(0, "_", null);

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
  public static final Type TYPE = Sys.loadType(BPointLabelTag.class);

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
    String label = ((BComplex)entity).getDisplayName(null);
    if (entity instanceof BControlPoint)
    {
      for (BComplex parent = ((BControlPoint)entity).getParent(); parent != null; parent = parent.getParent())
      {
        if (parent instanceof BDevice)
        {
          String deviceName = parent.getDisplayName(null);
          label = deviceName + getSeparator() + label;
          break;
        }
      }
    }

    return new Tag(getTagId(), BString.make(label));
  }
}
