// Stand-in for the Niagara framework's com.tridium.tagdictionary.BNiagaraTagDictionary: holds only what cloudLink calls.
package com.tridium.tagdictionary;

import java.util.Arrays;
import java.util.List;
import javax.baja.control.BControlPoint;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.sys.BMarker;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagDictionary;

/** The Niagara tag dictionary, namespace "n": it implies n:point on control points, and n:history, the history id, on those holding a history extension. */
public class BNiagaraTagDictionary extends BTagDictionary
{
  public static final String NAMESPACE = "n";

  /** The id of the history a component records into, n:history. */
  public static final Id HISTORY = Id.newId(NAMESPACE, "history");

  public static final Type TYPE = Sys.loadType(BNiagaraTagDictionary.class);
  @Override public Type getType() { return TYPE; }

  public BNiagaraTagDictionary()
  {
    setNamespace(NAMESPACE);
  }

  @Override
  public void addImpliedTags(Entity entity, List<Tag> out)
  {
    if (!(entity instanceof BControlPoint)) return;
    out.add(new Tag(POINT, BMarker.MARKER));
    Arrays.stream(((BControlPoint) entity).getChildren(BHistoryExt.class)).map(ext -> ext.getHistoryConfig().getId())
      .filter(id -> !id.isNull()).findFirst()
      .ifPresent(id -> out.add(new Tag(HISTORY, BString.make(id.fromShorthand(Sys.getStation().getStationName()).encodeToString()))));
  }

  private static final Id POINT = Id.newId(NAMESPACE, "point");
}
