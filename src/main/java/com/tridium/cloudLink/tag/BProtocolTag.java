package com.tridium.cloudLink.tag;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

@NiagaraType
public class BProtocolTag
  extends BTagInfo
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BProtocolTag.class);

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
    String label = null;
    try
    {
      if (entity instanceof BControlPoint)
      {
        for (BComplex parent = ((BControlPoint)entity).getParent(); parent != null; parent = parent.getParent())
        {
          if (parent instanceof BDevice)
          {
            // module of the device's parent (the network)
            label = parent.getParent().getType().getModule().getModuleName();
            return new Tag(getTagId(), BString.make(label));
          }
        }

        return null;
      }
    }
    catch (Exception e)
    {
      return null;
    }

    return null;
  }
}
