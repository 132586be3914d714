// Stand-in for the Niagara framework's javax.baja.tag.TagDictionary: holds only what cloudLink calls.
package javax.baja.tag;

/** A set of tag, tag group and relation definitions under one namespace. */
public interface TagDictionary
{
  String getNamespace();
}
