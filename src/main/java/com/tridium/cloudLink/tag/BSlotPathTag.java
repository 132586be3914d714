package com.tridium.cloudLink.tag;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

@NiagaraType
public class BSlotPathTag
  extends BTagInfo {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BSlotPathTag.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  @Override
  public BIDataValue getDefaultValue() {
    return BString.DEFAULT;
  }

  @Override
  public Tag getTag(Entity entity) {
    if (entity instanceof BComponent) {
      BComponent component = (BComponent)entity;
      // only do this for components that are mounted
      if (component.isMounted()) {
        return new Tag(getTagId(),
                       BString.make(component.getSlotPathOrd()
                                            .encodeToString()));
      }
    }
    
    // no tag otherwise
    return null;
  }
  
}
