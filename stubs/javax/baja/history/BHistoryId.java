// Stand-in for the Niagara framework's javax.baja.history.BHistoryId: holds only what cloudLink calls.
package javax.baja.history;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Names a history by the device (station) it comes from and its name, encoded as
 * "/device/name"; the shorthand "^name" stands for a history of the device that holds it.
 */
public final class BHistoryId extends BSimple implements BIDataValue
{
  public static final BHistoryId NULL = new BHistoryId(null, "");
  public static final BHistoryId DEFAULT = NULL;

  public static BHistoryId make(String deviceName, String historyName) { return new BHistoryId(deviceName, historyName); }

  /** Parses "/device/name" or "^name". */
  public static BHistoryId make(String id)
  {
    if (id == null || id.isEmpty()) return NULL;
    if (id.startsWith("^")) return new BHistoryId(null, id.substring(1));
    int slash = id.indexOf('/', 1);
    if (!id.startsWith("/") || slash < 0) throw new javax.baja.naming.SyntaxException("Invalid history id: " + id);
    return new BHistoryId(id.substring(1, slash), id.substring(slash + 1));
  }

  private BHistoryId(String deviceName, String historyName)
  {
    this.deviceName = deviceName;
    this.historyName = historyName;
  }

  public boolean isNull() { return historyName.isEmpty(); }
  public boolean isShorthand() { return deviceName == null && !isNull(); }
  /** The device name, empty for a shorthand id. */
  public String getDeviceName() { return deviceName == null ? "" : deviceName; }
  public String getHistoryName() { return historyName; }

  /** The full id of a shorthand one, taking the given device; a full id is returned as it is. */
  public BHistoryId fromShorthand(String deviceName) { return isShorthand() ? make(deviceName, historyName) : this; }

  @Override
  public String encodeToString()
  {
    if (isNull()) return "";
    return isShorthand() ? "^" + historyName : "/" + deviceName + "/" + historyName;
  }

  @Override public BObject decodeFromString(String s) { return make(s.trim()); }

  public static final Type TYPE = Sys.loadType(BHistoryId.class);
  @Override public Type getType() { return TYPE; }

  private final String deviceName;
  private final String historyName;
}
