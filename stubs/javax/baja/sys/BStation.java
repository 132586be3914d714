// Stand-in for the Niagara framework's javax.baja.sys.BStation: holds only what cloudLink calls.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.List;
import javax.baja.space.BComponentSpace;
import javax.baja.util.BServiceContainer;

/** The root of the station's component tree, holding the Services container. */
public class BStation extends BComponent
{
  public static final Property stationName = newProperty(0, "station", null);
  public static final Property sysInfo = newProperty(Flags.READONLY | Flags.HIDDEN, BFacets.NULL, null);
  public static final Property Services = newProperty(0, new BServiceContainer(), null);

  public static final Type TYPE = Sys.loadType(BStation.class);
  @Override public Type getType() { return TYPE; }

  public String getStationName() { return getString(stationName); }
  public String getStationDisplayName(Context cx) { return getStationName(); }
  /** Writes the station to its config.bog. */
  public void save() { com.tridium.sys.station.Station.saveSync(); }

  public BServiceContainer getServices() { return (BServiceContainer) get(Services); }

  @Override boolean isMountedRoot() { return true; }

  /** Every service in the tree below the Services container that serves the type. */
  public List<BComponent> findServices(Type type)
  {
    List<BComponent> out = new ArrayList<>();
    if (getServices().getType().is(type)) out.add(getServices());
    collect(getServices(), type, out);
    return out;
  }

  private static void collect(BComponent c, Type type, List<BComponent> out)
  {
    for (BComponent child : c.getChildComponents())
    {
      if (child instanceof BIService)
        for (Type t : ((BIService) child).getServiceTypes())
          if (t.is(type) || child.getType().is(type)) { out.add(child); break; }
      collect(child, type, out);
    }
  }

  /** The links anywhere in the station whose source is the component. */
  List<BLink> linksFrom(BComponent source)
  {
    List<BLink> out = new ArrayList<>();
    collectLinks(this, source, out);
    return out;
  }

  private static void collectLinks(BComponent c, BComponent source, List<BLink> out)
  {
    for (BLink l : c.getLinks()) if (l.getSourceComponent() == source) out.add(l);
    for (BComponent child : c.getChildComponents()) collectLinks(child, source, out);
  }

  /** Starts the station's tree and then tells every component that the station has started. */
  public void startStation()
  {
    start();
    started = true;
    fireStationStarted(false);
    steady = true;
    fireStationStarted(true);
  }

  public void stopStation()
  {
    stop();
    started = false;
    steady = false;
  }

  final BComponentSpace space = new BComponentSpace(this);
  volatile boolean started;
  volatile boolean steady;
}
