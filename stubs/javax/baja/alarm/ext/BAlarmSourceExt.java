// Stand-in for the Niagara framework's javax.baja.alarm.ext.BAlarmSourceExt: holds only what cloudLink calls.
package javax.baja.alarm.ext;

import javax.baja.alarm.BIAlarmSource;
import javax.baja.control.BPointExtension;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The extension of a point that raises its alarms; the alarms name the extension as their source. */
public abstract class BAlarmSourceExt extends BPointExtension implements BIAlarmSource
{
  public static final Type TYPE = Sys.loadType(BAlarmSourceExt.class);
  @Override public Type getType() { return TYPE; }

  /** The source of the extension's alarms. */
  public BOrdList getSourceOrd() { return BOrdList.make(getNavOrd()); }
}
