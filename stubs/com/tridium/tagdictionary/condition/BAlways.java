// Stand-in for the Niagara framework's com.tridium.tagdictionary.condition.BAlways: holds only what cloudLink calls.
package com.tridium.tagdictionary.condition;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagRuleCondition;

/** A condition that every entity meets. */
public class BAlways extends BTagRuleCondition
{
  public static final Type TYPE = Sys.loadType(BAlways.class);
  @Override public Type getType() { return TYPE; }

  @Override public boolean test(Entity entity) { return true; }
}
