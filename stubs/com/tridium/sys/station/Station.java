// Stand-in for the Niagara framework's com.tridium.sys.station.Station: holds only what cloudLink calls,
// and the start of a station in place of the Niagara daemon and Workbench: typed commands on standard input.
package com.tridium.sys.station;

import com.tridium.history.audit.BAuditHistoryService;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * Opens a station folder (made if missing), loads its config.bog or makes a new station holding
 * the host's services, installs the SecurityManager, starts the station and reads commands:
 * list [slotPath], get slotPath, set slotPath value, add parentSlotPath name module:Type,
 * remove slotPath, invoke slotPath action [argument], tags slotPath (the component's tags, direct
 * and implied, as qname = value), save, quit.
 */
public final class Station
{
  public static void main(String[] args) throws Exception
  {
    File home = new File(args.length > 0 ? args[0] : "station");
    BStation station = open(home);
    installSecurityManager();
    station.startStation();
    System.out.println("Station " + station.getStationName() + " started in " + home);
    new Station().run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    station.stopStation();
  }

  /** Loads the station of the folder, or makes a new one; it becomes the running station. */
  public static BStation open(File home) throws Exception
  {
    home.mkdirs();
    File bog = new File(home, "config.bog");
    BStation station;
    if (bog.exists())
    {
      try (ValueDocDecoder decoder = new ValueDocDecoder(bog)) { station = (BStation) decoder.decodeDocument(); }
    }
    else
    {
      station = new BStation();
      station.setString(BStation.stationName, home.getName(), null);
      for (TypeInfo info : Sys.getRegistry().getConcreteTypes(BAbstractService.TYPE.getTypeInfo()))
        if (!info.getModuleName().startsWith("cloudLink"))
          station.getServices().add(info.getTypeName(), (BValue) info.getInstance());
      station.getServices().add("AuditHistoryService", new BAuditHistoryService());
    }
    Sys.setStation(station, home);
    return station;
  }

  /** Writes the running station to its config.bog. */
  public static synchronized void saveSync()
  {
    File bog = new File(Sys.getStationHome(), "config.bog");
    try (ValueDocEncoder encoder = new ValueDocEncoder(new FileOutputStream(bog)))
    {
      encoder.encodeDocument(Sys.getStation());
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot save " + bog, e);
    }
  }

  /** A policy that grants the station's code its permissions, as a station's does. */
  public static void installSecurityManager()
  {
    if (System.getSecurityManager() != null) return;
    Policy.setPolicy(new Policy()
    {
      @Override public PermissionCollection getPermissions(CodeSource cs) { return all(); }
      @Override public PermissionCollection getPermissions(ProtectionDomain d) { return all(); }
      @Override public boolean implies(ProtectionDomain d, java.security.Permission p) { return true; }
      private PermissionCollection all()
      {
        Permissions p = new Permissions();
        p.add(new AllPermission());
        return p;
      }
    });
    System.setSecurityManager(new SecurityManager());
  }

  /** Reads commands until quit or the end of input; a failed command prints its error. */
  public void run(BufferedReader in, PrintStream out) throws Exception
  {
    for (String line; (line = in.readLine()) != null; )
    {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (line.equals("quit")) return;
      try { execute(line, out); }
      catch (Throwable e) { out.println("error: " + (e.getMessage() != null ? e.getMessage() : e.toString())); }
      out.flush();
    }
  }

  void execute(String line, PrintStream out) throws Exception
  {
    String[] w = line.split("\\s+", 4);
    switch (w[0])
    {
      case "list":
      {
        BComplex c = (BComplex) resolve(w.length > 1 ? w[1] : "/");
        for (Slot s : c.getSlots())
        {
          if (s.isProperty())
          {
            BValue v = c.get((Property) s);
            out.println(s.getName() + "  " + v.getType() + (v instanceof BSimple ? "  " + ((BSimple) v).encodeToString() : "")
              + (c.getFlags(s) != 0 ? "  [" + Flags.encodeToString(c.getFlags(s)) + "]" : ""));
          }
          else out.println(s.getName() + "  " + (s.isAction() ? "action" : "topic"));
        }
        break;
      }
      case "get":
      {
        BValue v = (BValue) resolve(arg(w, 1));
        out.println(v instanceof BSimple ? ((BSimple) v).encodeToString() : v.getType() + " " + ((BComplex) v).toPathString());
        break;
      }
      case "set":
      {
        String path = arg(w, 1);
        BComplex parent = parentOf(path);
        Property p = parent.getProperty(lastName(path));
        if (p == null) throw new IllegalArgumentException("No property " + path);
        BValue cur = parent.get(p);
        if (!(cur instanceof BSimple)) throw new IllegalArgumentException(path + " is not a simple value");
        String value = line.substring(line.indexOf(path) + path.length()).trim();
        parent.set(p, (BValue) ((BSimple) cur).decodeFromString(value), cx());
        out.println(path + " = " + ((BSimple) parent.get(p)).encodeToString());
        break;
      }
      case "add":
      {
        BComponent parent = (BComponent) resolve(arg(w, 1));
        Type t = Sys.getType(arg(w, 3));
        Property p = parent.add(SlotPath.escape(arg(w, 2)), (BValue) t.getInstance(), 0, cx());
        out.println("added " + ((BComplex) parent.get(p)).toPathString());
        break;
      }
      case "remove":
      {
        String path = arg(w, 1);
        BComplex parent = parentOf(path);
        if (!(parent instanceof BComponent)) throw new IllegalArgumentException("Cannot remove from " + parent.getType());
        Property p = parent.getProperty(lastName(path));
        if (p == null) throw new IllegalArgumentException("No property " + path);
        ((BComponent) parent).remove(p, cx());
        out.println("removed " + path);
        break;
      }
      case "invoke":
      {
        BComponent c = (BComponent) resolve(arg(w, 1));
        Action a = c.getAction(arg(w, 2));
        if (a == null) throw new IllegalArgumentException("No action " + w[2] + " on " + w[1]);
        BValue arg = null;
        if (w.length > 3)
        {
          if (!(a.getParameterDefault() instanceof BSimple)) throw new IllegalArgumentException(w[2] + " takes no text argument");
          arg = (BValue) ((BSimple) a.getParameterDefault()).decodeFromString(w[3]);
        }
        BValue r = c.invoke(a, arg, cx());
        out.println(r == null ? "invoked " + w[2] : "returned " + r);
        break;
      }
      case "tags":
      {
        Object c = resolve(arg(w, 1));
        if (!(c instanceof BComponent)) throw new IllegalArgumentException(w[1] + " is not a component");
        ((BComponent) c).tags().getAll().stream()
          .map(t -> t.getId().getQName() + " = " + ((BObject) t.getValue()).toString(null))
          .sorted().forEach(out::println);
        break;
      }
      case "save":
        saveSync();
        out.println("saved");
        break;
      default:
        throw new IllegalArgumentException("Unknown command " + w[0]);
    }
  }

  private static String arg(String[] w, int i)
  {
    if (w.length <= i) throw new IllegalArgumentException("Missing argument " + i + " of " + w[0]);
    return w[i];
  }

  /** The object at the slot path, names given escaped or plain. */
  private static Object resolve(String path)
  {
    BValue cur = Sys.getStation();
    for (String n : path.split("/"))
    {
      if (n.isEmpty()) continue;
      if (!(cur instanceof BComplex)) throw new IllegalArgumentException("Bad slot path " + path);
      BValue next = ((BComplex) cur).get(n);
      if (next == null) next = ((BComplex) cur).get(SlotPath.escape(n));
      if (next == null) throw new IllegalArgumentException("Bad slot path " + path);
      cur = next;
    }
    return cur;
  }

  private static BComplex parentOf(String path)
  {
    int i = path.lastIndexOf('/');
    Object o = resolve(i <= 0 ? "/" : path.substring(0, i));
    if (!(o instanceof BComplex)) throw new IllegalArgumentException("Bad slot path " + path);
    return (BComplex) o;
  }

  private static String lastName(String path)
  {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /** The context of the station's administrator, a super user. */
  private static Context cx()
  {
    BUser admin = new BUser();
    admin.setBoolean(BUser.superUser, true, null);
    return new BasicContext(admin);
  }
}
