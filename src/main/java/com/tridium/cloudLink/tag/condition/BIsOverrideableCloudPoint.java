/*
 * Tag rule condition that matches a control point only when BMaxOverrideTag reports it overridable
 * and TagUtil finds a cloud ID on it; any other entity fails.
 */
package com.tridium.cloudLink.tag.condition;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.tag.BMaxOverrideTag;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagRuleCondition;

@NiagaraType
/**
 * Returns true if the tagged control point is part of the cloud API (via its ID tag)
 * and is overridable
 */
public class BIsOverrideableCloudPoint extends BTagRuleCondition
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIsOverrideableCloudPoint.class);

  @Override
  public boolean test(Entity entity)
  {
    if (entity instanceof BControlPoint)
    {
      BControlPoint point = (BControlPoint) entity;
      // The && short-circuits, so the cloud ID is looked up only for points that are overridable.
      return BMaxOverrideTag.isOverridable(point)
        && TagUtil.getCloudId(point).isPresent();
    }

    return false;
  }

  /**
   * Any BControlPoint or subtype counts as an ideal match.
   */
  public boolean testIdealMatch(Type t)
  {
    return t.is(BControlPoint.TYPE);
  }
}
