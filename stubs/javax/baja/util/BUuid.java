// Stand-in for the Niagara framework's javax.baja.util.BUuid: holds only what cloudLink calls.
package javax.baja.util;

import java.util.UUID;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A UUID, encoded in its 8-4-4-4-12 text form. */
public final class BUuid extends BSimple
{
  public static final BUuid DEFAULT = new BUuid(new UUID(0, 0));
  public static BUuid make() { return new BUuid(UUID.randomUUID()); }
  public static BUuid make(String s) { return new BUuid(UUID.fromString(s.trim())); }
  private BUuid(UUID uuid) { this.uuid = uuid; }

  @Override public String encodeToString() { return uuid.toString(); }
  @Override public BObject decodeFromString(String s) { return make(s); }

  public static final Type TYPE = Sys.loadType(BUuid.class);
  @Override public Type getType() { return TYPE; }
  private final UUID uuid;
}
