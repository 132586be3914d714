// Stand-in for the Niagara framework's javax.baja.tag.TagGroupInfo: holds only what cloudLink calls.
package javax.baja.tag;

/** The definition of a tag group in a tag dictionary. */
public interface TagGroupInfo
{
  Id getGroupId();
}
