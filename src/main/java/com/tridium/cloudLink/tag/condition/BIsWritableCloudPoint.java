/*
 * Tag rule condition that matches an entity that is a BIWritablePoint, is a BComponent, and has a
 * cloud ID according to TagUtil.
 */
package com.tridium.cloudLink.tag.condition;

import com.tridium.clUtils.util.TagUtil;

import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagRuleCondition;

@NiagaraType
/**
 * Returns true if the tagged entity implements BIWritablePoint
 * and has a cloud ID
 */
public class BIsWritableCloudPoint extends BTagRuleCondition
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIsWritableCloudPoint.class);

  @Override
  public boolean test(Entity entity)
  {
    // The cast to BComponent is reached only after both instanceof checks pass, so it cannot fail.
    return entity instanceof BIWritablePoint
      && entity instanceof BComponent
      && TagUtil.getCloudId((BComponent) entity).isPresent();
  }

  /**
   * Any BControlPoint or subtype counts as an ideal match, although test itself checks for
   * BIWritablePoint.
   */
  public boolean testIdealMatch(Type t)
  {
    return t.is(BControlPoint.TYPE);
  }
}
