// Stand-in for the Niagara framework's javax.baja.tagdictionary.BSmartTagDictionary: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;

/**
 * A tag dictionary whose tag rules imply tags: each rule whose condition matches an entity gives it
 * the tags of its tag list. A rule or tag that fails on an entity gives it nothing.
 */
public class BSmartTagDictionary extends BTagDictionary
{
  public static final Property tagRules = newProperty(0, new BTagRuleList(), null);

  public static final Type TYPE = Sys.loadType(BSmartTagDictionary.class);
  @Override public Type getType() { return TYPE; }

  public BTagRuleList getTagRules() { return (BTagRuleList) get(tagRules); }

  @Override
  public void addImpliedTags(Entity entity, List<Tag> out)
  {
    for (BTagRule rule : getTagRules().getRules())
    {
      try
      {
        if (!rule.isValidFor(entity)) continue;
      }
      catch (RuntimeException e)
      {
        log.log(Level.FINE, "Tag rule " + rule.getName() + " failed on " + entity, e);
        continue;
      }
      for (BTagInfo info : rule.getTagList().getTagInfos())
      {
        try
        {
          Tag t = info.getTag(entity);
          if (t != null) out.add(t);
        }
        catch (RuntimeException e)
        {
          log.log(Level.FINE, "Tag " + info.getName() + " failed on " + entity, e);
        }
      }
    }
  }

  private static final Logger log = Logger.getLogger("tagdictionary");
}
