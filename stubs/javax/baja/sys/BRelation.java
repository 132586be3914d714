// Stand-in for the Niagara framework's javax.baja.sys.BRelation: holds only what cloudLink calls.
package javax.baja.sys;

import javax.baja.naming.BOrd;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;

/** A direct relation held by its source component: its id and the ord of its endpoint. */
public class BRelation extends BStruct implements Relation
{
  public static final Property relationId = newProperty(0, "", null);
  public static final Property endpointOrd = newProperty(0, BOrd.NULL, null);

  public static final Type TYPE = Sys.loadType(BRelation.class);
  @Override public Type getType() { return TYPE; }

  public BRelation() { }

  public BRelation(Id id, BOrd endpoint)
  {
    set(relationId, BString.make(id.getQName()));
    set(endpointOrd, endpoint);
  }

  @Override public Id getId() { return Id.newId(getString(relationId)); }
  public BOrd getEndpointOrd() { return (BOrd) get(endpointOrd); }

  @Override
  public Entity getEndpoint()
  {
    try
    {
      BObject o = getEndpointOrd().get();
      return o instanceof BComponent ? (BComponent) o : null;
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }
}
