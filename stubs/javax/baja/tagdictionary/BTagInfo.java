// Stand-in for the Niagara framework's javax.baja.tagdictionary.BTagInfo: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import com.tridium.tagdictionary.condition.BAlways;
import javax.baja.data.BIDataValue;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.TagInfo;

/**
 * A tag definition: its id is its name in the dictionary's namespace, its validity condition
 * (which subclasses override) says which entities it applies to.
 */
public abstract class BTagInfo extends BComponent implements TagInfo
{
  public static final Property validity = newProperty(0, new BAlways(), null);

  public static final Type TYPE = Sys.loadType(BTagInfo.class);
  @Override public Type getType() { return TYPE; }

  /** The validity condition; a subclass's own validity slot takes the place of this one. */
  public BTagRuleCondition getValidity() { return (BTagRuleCondition) get("validity"); }

  public boolean isValidFor(Entity entity)
  {
    BTagRuleCondition c = getValidity();
    return c == null || c.test(entity);
  }

  @Override public Id getTagId() { return BTagDictionary.idOf(this); }

  @Override public TypeInfo getTagType() { return getDefaultValue().getType().getTypeInfo(); }

  @Override public abstract BIDataValue getDefaultValue();

  /** The tag with the default value, for the entities this definition is valid for. */
  @Override
  public Tag getTag(Entity entity)
  {
    return isValidFor(entity) ? new Tag(getTagId(), getDefaultValue()) : null;
  }
}
