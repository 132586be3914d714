// Stand-in for the Niagara framework's javax.baja.tagdictionary.BTagGroupInfoList: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import java.util.Arrays;
import java.util.Optional;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.TagGroupInfo;

/** The tag group definitions of a tag dictionary, as child components. */
public class BTagGroupInfoList extends BComponent
{
  public static final Type TYPE = Sys.loadType(BTagGroupInfoList.class);
  @Override public Type getType() { return TYPE; }

  public Optional<TagGroupInfo> getTagGroup(Id id)
  {
    return Arrays.stream(getChildren(BTagGroupInfo.class)).filter(g -> id.equals(g.getGroupId())).map(g -> (TagGroupInfo) g).findFirst();
  }
}
