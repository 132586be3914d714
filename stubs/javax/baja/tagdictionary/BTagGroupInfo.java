// Stand-in for the Niagara framework's javax.baja.tagdictionary.BTagGroupInfo: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.TagGroupInfo;

/** A tag group definition; its id is its name in the dictionary's namespace. */
public class BTagGroupInfo extends BComponent implements TagGroupInfo
{
  public static final Type TYPE = Sys.loadType(BTagGroupInfo.class);
  @Override public Type getType() { return TYPE; }

  @Override public Id getGroupId() { return BTagDictionary.idOf(this); }
}
