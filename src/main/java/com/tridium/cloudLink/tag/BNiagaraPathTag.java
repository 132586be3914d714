package com.tridium.cloudLink.tag;

import com.tridium.tagdictionary.condition.BAlways;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

@NiagaraType
@NiagaraProperty(
  name = "validity",
  type = "BTagRuleCondition",
  defaultValue = "new BAlways()",
  override = true
)
public class BNiagaraPathTag
  extends BTagInfo {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "validity"

  /**
   * Slot for the {@code validity} property.
   */
  @Generated
  public static final Property validity = newProperty(0, new BAlways(), null);

  //endregion Property "validity"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BNiagaraPathTag.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  @Override
  public BIDataValue getDefaultValue() {
    return BString.DEFAULT;
  }

  @Override
  public Tag getTag(Entity entity) {
    // only do this for components that are mounted
    if (entity instanceof BComponent && ((BComponent)entity).isMounted()) {
      // the tag holds the unescaped slot path
      String tval = "";

      BString str = BString.make(SlotPath.unescape(((BComponent)entity).getSlotPathOrd().encodeToString()));
      if (str != null)
      {
        tval = str.getString();
      }
      
      return new Tag(getTagId(), BString.make(tval));
    }

    // no tag otherwise
    return null;
  }
  
}
