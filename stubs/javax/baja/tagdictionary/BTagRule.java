// Stand-in for the Niagara framework's javax.baja.tagdictionary.BTagRule: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import java.util.Optional;
import com.tridium.tagdictionary.condition.BAlways;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.TagInfo;

/** A rule of a smart tag dictionary: its condition, and the tag definitions it applies. */
public class BTagRule extends BComponent implements TagRule
{
  public static final Property condition = newProperty(0, new BAlways(), null);
  public static final Property tagList = newProperty(0, new BTagInfoList(), null);

  public static final Type TYPE = Sys.loadType(BTagRule.class);
  @Override public Type getType() { return TYPE; }

  public BTagRuleCondition getCondition() { return (BTagRuleCondition) get(condition); }
  public void setCondition(BTagRuleCondition v) { set(condition, v, null); }
  public BTagInfoList getTagList() { return (BTagInfoList) get(tagList); }

  @Override public Optional<TagInfo> getTag(Id id) { return getTagList().getTag(id); }

  /** True when the rule's condition matches the entity. */
  public boolean isValidFor(Entity entity) { return getCondition().test(entity); }
}
