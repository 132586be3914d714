// Stand-in for the Niagara framework's javax.baja.history.BHistoryConfig: holds only what cloudLink calls.
package javax.baja.history;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;

/** How a history is made: its id, the type of its records, its source, time zone, value facets and capacity. */
public class BHistoryConfig extends BComponent
{
  public static final Property id = newProperty(0, BHistoryId.NULL, null);
  public static final Property source = newProperty(0, BOrdList.NULL, null);
  public static final Property timeZone = newProperty(0, BTimeZone.UTC, null);
  public static final Property recordType = newProperty(0, BTypeSpec.NULL, null);
  public static final Property valueFacets = newProperty(0, BFacets.NULL, null);
  /** The most records the history keeps, the oldest going first; 0 keeps them all. */
  public static final Property capacity = newProperty(0, 0, null);

  public static final Type TYPE = Sys.loadType(BHistoryConfig.class);
  @Override public Type getType() { return TYPE; }

  public BHistoryConfig() { }

  public BHistoryConfig(BHistoryId id, BTypeSpec recordType)
  {
    setId(id);
    setRecordType(recordType);
  }

  public BHistoryId getId() { return (BHistoryId) get(id); }
  public void setId(BHistoryId v) { set(id, v, null); }
  public BOrdList getSource() { return (BOrdList) get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }
  public BTimeZone getTimeZone() { return (BTimeZone) get(timeZone); }
  public BTypeSpec getRecordType() { return (BTypeSpec) get(recordType); }
  public void setRecordType(BTypeSpec v) { set(recordType, v, null); }
  public int getCapacity() { return getInt(capacity); }
  public void setCapacity(int v) { setInt(capacity, v, null); }

  /** A new id is a change of the config to the source that holds it. */
  @Override
  public void changed(Property p, Context cx)
  {
    BComponent source = getParentComponent();
    if (p == id && source != null && source.isRunning()) source.changed(getPropertyInParent(), cx);
  }
}
