// Stand-in for the Niagara framework's javax.baja.timezone.BTimeZone: holds only what cloudLink calls.
package javax.baja.timezone;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import java.time.ZoneId;

/** A time zone, encoded by its id. */
public final class BTimeZone extends BSimple
{
  public static final BTimeZone UTC = new BTimeZone(ZoneId.of("UTC"));
  public static final BTimeZone DEFAULT = UTC;
  public static BTimeZone getLocal() { return make(ZoneId.systemDefault().getId()); }
  public static BTimeZone make(String id) { return new BTimeZone(ZoneId.of(id)); }
  private BTimeZone(ZoneId zone) { this.zone = zone; }

  public String getId() { return zone.getId(); }
  public ZoneId getZoneId() { return zone; }

  @Override public String encodeToString() { return zone.getId(); }
  @Override public BObject decodeFromString(String s) { return make(s); }

  public static final Type TYPE = Sys.loadType(BTimeZone.class);
  @Override public Type getType() { return TYPE; }
  private final ZoneId zone;
}
