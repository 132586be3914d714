// Stand-in for the Niagara framework's javax.baja.tagdictionary.BTagDictionary: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import java.util.List;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionary;

/**
 * A tag dictionary: its namespace and version, and its tag, tag group and relation definitions.
 * A definition's id is its unescaped slot name in the dictionary's namespace.
 */
public class BTagDictionary extends BComponent implements TagDictionary
{
  public static final Property namespace = newProperty(0, "", null);
  public static final Property version = newProperty(0, "", null);
  public static final Property tagDefinitions = newProperty(0, new BTagInfoList(), null);
  public static final Property tagGroupDefinitions = newProperty(0, new BTagGroupInfoList(), null);
  public static final Property relationDefinitions = newProperty(0, new BRelationInfoList(), null);

  public static final Type TYPE = Sys.loadType(BTagDictionary.class);
  @Override public Type getType() { return TYPE; }

  @Override public String getNamespace() { return getString(namespace); }
  public void setNamespace(String v) { setString(namespace, v, null); }
  public String getVersion() { return getString(version); }
  public BTagInfoList getTagDefinitions() { return (BTagInfoList) get(tagDefinitions); }
  public BTagGroupInfoList getTagGroupDefinitions() { return (BTagGroupInfoList) get(tagGroupDefinitions); }
  public BRelationInfoList getRelationDefinitions() { return (BRelationInfoList) get(relationDefinitions); }

  /** Adds the tags the dictionary implies on the entity; a plain dictionary implies none. */
  public void addImpliedTags(Entity entity, List<Tag> out) { }

  /** The id of a definition: its unescaped name, in the namespace of the dictionary holding it. */
  static Id idOf(BComponent definition)
  {
    String name = SlotPath.unescape(definition.getName());
    if (name == null) throw new IllegalStateException(definition.getType() + " is not in a tag dictionary");
    if (name.indexOf(':') >= 0) return Id.newId(name);
    for (BComplex p = definition.getParent(); p != null; p = p.getParent())
      if (p instanceof BTagDictionary) return Id.newId(((BTagDictionary) p).getNamespace(), name);
    return Id.newId(name);
  }
}
