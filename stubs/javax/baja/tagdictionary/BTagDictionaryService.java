// Stand-in for the Niagara framework's javax.baja.tagdictionary.BTagDictionaryService: holds only what cloudLink calls.
package javax.baja.tagdictionary;

import com.tridium.tagdictionary.BNiagaraTagDictionary;
import java.util.Arrays;
import java.util.Optional;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.TagDictionary;

/** The station's tag dictionaries, held as child components: the Niagara dictionary, and those installed. */
public class BTagDictionaryService extends BAbstractService
{
  public static final Property Niagara = newProperty(0, new BNiagaraTagDictionary(), null);

  public static final Type TYPE = Sys.loadType(BTagDictionaryService.class);
  @Override public Type getType() { return TYPE; }

  public BTagDictionary[] getTagDictionaries() { return getChildren(BTagDictionary.class); }

  /** The installed dictionary with the namespace. */
  public Optional<TagDictionary> getTagDictionary(String namespace)
  {
    return Arrays.stream(getTagDictionaries()).filter(d -> d.getNamespace().equals(namespace)).map(d -> (TagDictionary) d).findFirst();
  }
}
