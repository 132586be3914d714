// Stand-in for the Niagara framework's javax.baja.alarm.BAlarmSourceInfo: holds only what cloudLink calls.
package javax.baja.alarm;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * How an alarm source's alarms read: their alarm class, source name and the message of each
 * transition (formats evaluated from this struct, so %parent.displayName% names the source).
 */
public class BAlarmSourceInfo extends BStruct
{
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);
  public static final Property sourceName = newProperty(0, BFormat.make("%parent.displayName%"), null);
  public static final Property toFaultText = newProperty(0, BFormat.DEFAULT, null);
  public static final Property toOffnormalText = newProperty(0, BFormat.DEFAULT, null);
  public static final Property toNormalText = newProperty(0, BFormat.DEFAULT, null);
  public static final Property hyperlinkOrd = newProperty(0, BOrd.NULL, null);
  public static final Property soundFile = newProperty(0, BOrd.NULL, null);
  public static final Property alarmIcon = newProperty(0, BOrd.NULL, null);

  public static final Type TYPE = Sys.loadType(BAlarmSourceInfo.class);
  @Override public Type getType() { return TYPE; }

  public BAlarmSourceInfo() { }

  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }
  public BFormat getSourceName() { return (BFormat) get(sourceName); }
  public void setSourceName(BFormat v) { set(sourceName, v, null); }
  public BFormat getToFaultText() { return (BFormat) get(toFaultText); }
  public void setToFaultText(BFormat v) { set(toFaultText, v, null); }
  public BFormat getToOffnormalText() { return (BFormat) get(toOffnormalText); }
  public void setToOffnormalText(BFormat v) { set(toOffnormalText, v, null); }
  public BFormat getToNormalText() { return (BFormat) get(toNormalText); }
  public void setToNormalText(BFormat v) { set(toNormalText, v, null); }
  public BOrd getHyperlinkOrd() { return (BOrd) get(hyperlinkOrd); }
  public BOrd getSoundFile() { return (BOrd) get(soundFile); }
  public BOrd getAlarmIcon() { return (BOrd) get(alarmIcon); }
  public void setAlarmIcon(BOrd v) { set(alarmIcon, v, null); }

  /** The alarm data of a transition to the state: sourceName, msgText, and the ords that are set. */
  public BFacets makeAlarmData(BSourceState state)
  {
    BFormat text = state == BSourceState.fault ? getToFaultText()
      : state == BSourceState.normal ? getToNormalText() : getToOffnormalText();
    Map<String, BObject> data = new LinkedHashMap<>();
    data.put("sourceName", BString.make(getSourceName().format(this, null)));
    data.put(BAlarmRecord.MSG_TEXT, BString.make(text.format(this, null)));
    if (!getHyperlinkOrd().isNull()) data.put("hyperlinkOrd", getHyperlinkOrd());
    if (!getSoundFile().isNull()) data.put("soundFile", getSoundFile());
    if (!getAlarmIcon().isNull()) data.put("icon", getAlarmIcon());
    return BFacets.make(data);
  }
}
