// Stand-in for the Niagara framework's javax.baja.sys.Sys: holds only what cloudLink calls.
package javax.baja.sys;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.license.LicenseManager;
import javax.baja.registry.Registry;

/** Types, the station and its services, the registry and the licence manager. */
public final class Sys
{
  /** The type of the class, made on first call; its frozen slots are named after their fields. */
  public static Type loadType(Class<?> cls)
  {
    return types.computeIfAbsent(cls, Type::new);
  }

  public static Type getType(String spec)
  {
    Type t = Registry.INSTANCE.lookup(spec);
    if (t == null)
    {
      if (!Registry.INSTANCE.hasModule(spec.substring(0, Math.max(0, spec.indexOf(':')))))
        throw new ModuleException("Module not found: " + spec);
      throw new TypeNotFoundException("Type not found: " + spec);
    }
    return t;
  }

  public static Registry getRegistry() { return Registry.INSTANCE; }
  public static LicenseManager getLicenseManager() { return LicenseManager.INSTANCE; }

  public static BStation getStation() { return station; }
  public static boolean isStation() { return station != null; }
  public static boolean isStationStarted() { return station != null && station.started; }
  public static boolean atSteadyState() { return station != null && station.steady; }

  /** Makes the station the running one; its folder holds config.bog and the key stores. */
  public static void setStation(BStation s, File home)
  {
    station = s;
    stationHome = home;
  }

  public static File getStationHome() { return stationHome; }
  public static File getProtectedStationHome() { return new File(stationHome, "shared"); }
  public static String getBajaVendor() { return "Tridium"; }
  public static String getHostId() { return "Qnx-STANDIN-" + Integer.toHexString(System.getProperty("user.name", "").hashCode()); }

  public static BComponent getService(Type type)
  {
    return findService(type).orElseThrow(() -> new ServiceNotFoundException(type.toString()));
  }

  public static Optional<BComponent> findService(Type type)
  {
    if (station == null) return Optional.empty();
    List<BComponent> l = station.findServices(type);
    return l.isEmpty() ? Optional.empty() : Optional.of(l.get(0));
  }

  public static BComponent[] getServices(Type type)
  {
    return station == null ? new BComponent[0] : station.findServices(type).toArray(new BComponent[0]);
  }

  static volatile BStation station;
  private static volatile File stationHome = new File(".");
  private static final Map<Class<?>, Type> types = new ConcurrentHashMap<>();

  private Sys() {}
}
