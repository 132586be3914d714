// Stand-in for the Niagara framework's javax.baja.tagdictionary.BSmartTagDictionary: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A tag dictionary whose tag rules imply tags on the entities their conditions match. */
public class BSmartTagDictionary extends BTagDictionary
{
  public static final Property tagRules = newProperty(0, new BTagRuleList(), null);

  public static final Type TYPE = Sys.loadType(BSmartTagDictionary.class);
  @Override public Type getType() { return TYPE; }

  public BTagRuleList getTagRules() { return (BTagRuleList) get(tagRules); }
}
