// Stand-in for the Niagara framework's javax.baja.tagdictionary.BRelationInfoList: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import java.util.Arrays;
import java.util.Optional;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.RelationInfo;

/** The relation definitions of a tag dictionary, as child components. */
public class BRelationInfoList extends BComponent
{
  public static final Type TYPE = Sys.loadType(BRelationInfoList.class);
  @Override public Type getType() { return TYPE; }

  public Optional<RelationInfo> getRelation(Id id)
  {
    return Arrays.stream(getChildren(BRelationInfo.class)).filter(r -> id.equals(r.getRelationId())).map(r -> (RelationInfo) r).findFirst();
  }
}
