package com.tridium.cloudLink.tag;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.tag.condition.BIsWritableCloudPoint;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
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
  defaultValue = "new BIsWritableCloudPoint()",
  flags = 3,
  override = true
)
public class BMaxOverrideTag
  extends BTagInfo {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "validity"

  /**
   * Slot for the {@code validity} property.
   */
  @Generated
  public static final Property validity = newProperty(3, new BIsWritableCloudPoint(), null);

  //endregion Property "validity"

  //region Type

  @Override
  @Generated
  public Type getType() { return TYPE; }
  @Generated
  public static final Type TYPE = Sys.loadType(BMaxOverrideTag.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  @Override
  public BIDataValue getDefaultValue() {
    return BRelTime.DEFAULT;
  }
  
  @Override
  public Tag getTag(Entity entity) {
    BRelTime maxDuration = BRelTime.DEFAULT;
    if (entity instanceof BControlPoint) {
      BControlPoint point = (BControlPoint)entity;
      if (isOverridable(point) && TagUtil.getCloudId(point).isPresent()) {
        BFacets facets = point.getFacets();
        // get the facet
        BObject obj = facets.get("maxOverrideDuration");
        if (obj instanceof BRelTime) {
          maxDuration = (BRelTime)obj;
        } else {
          // get the property @ station:|slot:/
          BStation station = (BStation)BOrd.make("station:|slot:/").get(point);
          facets = (BFacets)station.get("sysInfo");
          obj = facets.get("maxOverrideDuration", maxDuration);
          if (obj instanceof BRelTime) {
            maxDuration = (BRelTime)obj;
          }
        }
      }
    }
    
    return new Tag(getTagId(), maxDuration);
  }
  
  public static boolean isOverridable(BControlPoint point) {
    return (point instanceof BIBoolean ? point.getAction("active") : point.getAction("override")) != null;
  }
}
