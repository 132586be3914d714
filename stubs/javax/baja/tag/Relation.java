// Stand-in for the Niagara framework's javax.baja.tag.Relation: holds only what cloudLink calls.
package javax.baja.tag;

/** A named link from an entity to another entity, its endpoint. */
public interface Relation
{
  Id getId();

  /** The entity at the other end, or null when it cannot be resolved. */
  Entity getEndpoint();
}
