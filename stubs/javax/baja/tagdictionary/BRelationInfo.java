// Stand-in for the Niagara framework's javax.baja.tagdictionary.BRelationInfo: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.RelationInfo;

/** A relation definition; its id is its name in the dictionary's namespace. */
public class BRelationInfo extends BComponent implements RelationInfo
{
  public static final Type TYPE = Sys.loadType(BRelationInfo.class);
  @Override public Type getType() { return TYPE; }

  @Override public Id getRelationId() { return BTagDictionary.idOf(this); }
}
