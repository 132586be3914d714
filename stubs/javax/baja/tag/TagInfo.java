// Stand-in for the Niagara framework's javax.baja.tag.TagInfo: holds only what cloudLink calls.
package javax.baja.tag;

import javax.baja.data.BIDataValue;
import javax.baja.registry.TypeInfo;

/** The definition of a tag in a tag dictionary. */
public interface TagInfo
{
  Id getTagId();

  /** The type of the tag's value. */
  TypeInfo getTagType();

  BIDataValue getDefaultValue();

  /** The tag this definition gives the entity, or null when it gives none. */
  Tag getTag(Entity entity);
}
