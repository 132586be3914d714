// Stand-in for the Niagara framework's javax.baja.tagdictionary.TagRule: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import java.util.Optional;
import javax.baja.tag.Id;
import javax.baja.tag.TagInfo;

/** A rule of a smart tag dictionary: the tags it gives the entities its condition matches. */
public interface TagRule
{
  /** The tag definition of the rule's tag list whose tag id is the given one. */
  Optional<TagInfo> getTag(Id id);
}
