// Stand-in for the Niagara framework's javax.baja.tag.Relations: holds only what cloudLink calls.
package javax.baja.tag;

import java.util.Collection;

/** The relations of an entity to other entities. */
public interface Relations
{
  /** The entity's relations with the given id. */
  Collection<Relation> getAll(Id id);

  /** Adds a direct relation; returns the relation as added, or null when it cannot be added. */
  Relation add(Relation relation);

  /** Removes the direct relation with the same id and endpoint; false when there is none. */
  boolean remove(Relation relation);
}
