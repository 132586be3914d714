// Stand-in for the Niagara framework's javax.baja.tag.RelationInfo: holds only what cloudLink calls.
package javax.baja.tag;

/** The definition of a relation in a tag dictionary. */
public interface RelationInfo
{
  Id getRelationId();
}
