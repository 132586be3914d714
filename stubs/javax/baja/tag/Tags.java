// Stand-in for the Niagara framework's javax.baja.tag.Tags: holds only what cloudLink calls.
package javax.baja.tag;

import java.util.Collection;
import java.util.Optional;
import javax.baja.data.BIDataValue;

/** The tags of an entity: its direct tags and those implied by the installed smart tag dictionaries. */
public interface Tags
{
  /** The value of the tag, direct tags first, then implied ones. */
  Optional<BIDataValue> get(Id id);

  boolean contains(Id id);

  /** All tags, direct and implied; a direct tag hides an implied one of the same id. */
  Collection<Tag> getAll();

  /** Adds or replaces a direct tag; true when the entity's direct tags changed. */
  boolean set(Tag tag);

  default boolean set(Id id, BIDataValue value) { return set(new Tag(id, value)); }

  /** Removes a direct tag; false when the entity has no such direct tag. */
  boolean remove(Id id);
}
