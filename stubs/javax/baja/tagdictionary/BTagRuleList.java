// Stand-in for the Niagara framework's javax.baja.tagdictionary.BTagRuleList: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The tag rules of a smart tag dictionary, as child components. */
public class BTagRuleList extends BComponent
{
  public static final Type TYPE = Sys.loadType(BTagRuleList.class);
  @Override public Type getType() { return TYPE; }

  public BTagRule[] getRules() { return getChildren(BTagRule.class); }
}
