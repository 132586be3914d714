// Stand-in for the Niagara framework's javax.baja.tagdictionary.BTagInfoList: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import java.util.Arrays;
import java.util.Optional;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.TagInfo;

/** Tag definitions, as child components: a dictionary's tag definitions or a rule's tag list. */
public class BTagInfoList extends BComponent
{
  public static final Type TYPE = Sys.loadType(BTagInfoList.class);
  @Override public Type getType() { return TYPE; }

  public BTagInfo[] getTagInfos() { return getChildren(BTagInfo.class); }

  public Optional<TagInfo> getTag(Id id)
  {
    return Arrays.stream(getTagInfos()).filter(t -> id.equals(t.getTagId())).map(t -> (TagInfo) t).findFirst();
  }
}
