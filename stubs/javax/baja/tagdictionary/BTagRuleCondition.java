// Stand-in for the Niagara framework's javax.baja.tagdictionary.BTagRuleCondition: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;

/** Decides which entities a tag rule or a tag definition applies to. */
public abstract class BTagRuleCondition extends BComponent
{
  public static final Type TYPE = Sys.loadType(BTagRuleCondition.class);
  @Override public Type getType() { return TYPE; }

  public abstract boolean test(Entity entity);
}
