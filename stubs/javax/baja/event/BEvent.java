// Stand-in for the Niagara framework's javax.baja.event.BEvent: holds only what cloudLink calls.
package javax.baja.event;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** One event posted to the event service: when, from where, of which type, and its data. */
public class BEvent extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public static final Property source = newProperty(0, BOrd.NULL, null);
  public static final Property eventType = newProperty(0, "", null);
  public static final Property eventData = newProperty(0, BFacets.NULL, null);

  public static final Type TYPE = Sys.loadType(BEvent.class);
  @Override public Type getType() { return TYPE; }

  public BEvent() { }

  /** An event of the source raised now. */
  public BEvent(BOrd source, String eventType, BFacets eventData)
  {
    set(timestamp, BAbsTime.now());
    set(BEvent.source, source);
    setString(BEvent.eventType, eventType, null);
    set(BEvent.eventData, eventData);
  }

  public BAbsTime getTimestamp() { return (BAbsTime) get(timestamp); }
  public BOrd getSource() { return (BOrd) get(source); }
  public String getEventType() { return getString(eventType); }
  public BFacets getEventData() { return (BFacets) get(eventData); }
}
