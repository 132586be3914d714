// Stand-in for the Niagara framework's javax.baja.alarm.BAlarmService: holds only what cloudLink calls.
package javax.baja.alarm;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Routes alarms to their alarm class, found by name below the service (the default alarm class
 * when none has the name), keeping them in its alarm database, and hands acks to the alarm's source.
 */
public class BAlarmService extends BAbstractService
{
  public static final Property defaultAlarmClass = newProperty(0, new BAlarmClass(), null);

  public static final Type TYPE = Sys.loadType(BAlarmService.class);
  @Override public Type getType() { return TYPE; }

  public BAlarmClass getDefaultAlarmClass() { return (BAlarmClass) get(defaultAlarmClass); }

  /** The alarm class of the name anywhere below the service, else the default alarm class. */
  public BAlarmClass lookupAlarmClass(String name)
  {
    BAlarmClass c = find(this, name);
    return c != null ? c : getDefaultAlarmClass();
  }

  private static BAlarmClass find(BComponent parent, String name)
  {
    for (BComponent child : parent.getChildComponents())
    {
      if (child instanceof BAlarmClass && child.getName().equals(name)) return (BAlarmClass) child;
      if (child instanceof BAlarmClassFolder)
      {
        BAlarmClass c = find(child, name);
        if (c != null) return c;
      }
    }
    return null;
  }

  /** The database of the alarms routed through the service. */
  public BAlarmDatabase getAlarmDb() { return db; }

  /** Stores the record in the alarm database and hands it to its alarm class. */
  public void routeAlarm(BAlarmRecord record)
  {
    db.store(record);
    lookupAlarmClass(record.getAlarmClass()).routeAlarm(record);
  }

  /** Hands the ack request to the alarm's source; true when the source acknowledged it. */
  public boolean ackAlarm(BAlarmRecord ackRequest)
  {
    BOrdList source = ackRequest.getSource();
    if (source.size() == 0) throw new AlarmException("Alarm has no source: " + ackRequest);
    BObject target = source.get(source.size() - 1).get();
    if (!(target instanceof BIAlarmSource)) throw new AlarmException("Not an alarm source: " + source);
    return ((BIAlarmSource) target).ackAlarm(ackRequest).getBoolean();
  }

  private final BAlarmDatabase db = new BAlarmDatabase();
}
