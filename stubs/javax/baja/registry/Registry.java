// Stand-in for the Niagara framework's javax.baja.registry.Registry: holds only what cloudLink calls.
package javax.baja.registry;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import javax.baja.sys.BConversionLink;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BConverter;

/**
 * Finds the types among the classes on the classpath: the B-classes of the framework's,
 * the module's and the stand-ins' packages, named "module:Name".
 */
public final class Registry
{
  public static final Registry INSTANCE = new Registry();

  /** The concrete types that are, or extend, the given one. */
  public TypeInfo[] getConcreteTypes(TypeInfo base)
  {
    List<TypeInfo> out = new ArrayList<>();
    for (Class<?> c : classes().values())
    {
      if (Modifier.isAbstract(c.getModifiers()) || c.isInterface()) continue;
      if (!base.getType().getTypeClass().isAssignableFrom(c)) continue;
      out.add(Sys.loadType(c).getTypeInfo());
    }
    return out.toArray(new TypeInfo[0]);
  }

  /** The converters from the type from to the type to: the concrete BConverter types that convert them. */
  public TypeInfo[] getAdapters(TypeInfo from, TypeInfo to)
  {
    List<TypeInfo> out = new ArrayList<>();
    for (TypeInfo t : getConcreteTypes(BConverter.TYPE.getTypeInfo()))
      if (((BConverter) t.getInstance()).converts(from, to)) out.add(t);
    return out.toArray(new TypeInfo[0]);
  }

  /** True when the agent type is an agent on the type: converters are the agents of conversion links. */
  public boolean isAgent(TypeInfo agent, TypeInfo on)
  {
    return agent.is(BConverter.TYPE) && on.is(BConversionLink.TYPE);
  }

  public TypeInfo getType(String spec)
  {
    Type t = lookup(spec);
    if (t == null) throw new javax.baja.sys.TypeNotFoundException("Type not found: " + spec);
    return t.getTypeInfo();
  }

  /** The type named "module:Name", or null. */
  public Type lookup(String spec)
  {
    for (Class<?> c : classes().values())
    {
      String n = c.getSimpleName();
      if ((n.equals('B' + spec.substring(spec.indexOf(':') + 1)) || n.equals(spec.substring(spec.indexOf(':') + 1))))
      {
        Type t = Sys.loadType(c);
        if (t.toString().equals(spec)) return t;
      }
    }
    return null;
  }

  /** True when a class of the module is on the classpath. */
  public boolean hasModule(String module)
  {
    for (Class<?> c : classes().values()) if (Sys.loadType(c).getModuleName().equals(module)) return true;
    return false;
  }

  private synchronized Map<String, Class<?>> classes()
  {
    if (classes != null) return classes;
    Map<String, Class<?>> map = new TreeMap<>();
    ClassLoader loader = Registry.class.getClassLoader();
    for (String root : new String[] { "javax/baja", "com/tridium", "standin" })
    {
      try
      {
        for (Enumeration<URL> e = loader.getResources(root); e.hasMoreElements(); )
        {
          URL url = e.nextElement();
          List<String> names = new ArrayList<>();
          if (url.getProtocol().equals("file")) walk(new File(url.toURI()), root + '/', names);
          else if (url.getProtocol().equals("jar"))
          {
            JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
            for (Enumeration<JarEntry> je = jar.entries(); je.hasMoreElements(); ) names.add(je.nextElement().getName());
          }
          for (String n : names) add(n, loader, map);
        }
      }
      catch (IOException | URISyntaxException ignored) { }
    }
    classes = map;
    return map;
  }

  private static void add(String n, ClassLoader loader, Map<String, Class<?>> map)
  {
    if (!n.endsWith(".class") || n.contains("$")) return;
    String simple = n.substring(n.lastIndexOf('/') + 1);
    if (simple.length() < 2 || simple.charAt(0) != 'B' || !Character.isUpperCase(simple.charAt(1))) return;
    String cn = n.substring(0, n.length() - 6).replace('/', '.');
    try
    {
      Class<?> c = Class.forName(cn, false, loader);
      if (BIObject.class.isAssignableFrom(c)) map.put(cn, c);
    }
    catch (Throwable ignored) { }
  }

  private static void walk(File dir, String prefix, List<String> names)
  {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files)
    {
      if (f.isDirectory()) walk(f, prefix + f.getName() + '/', names);
      else names.add(prefix + f.getName());
    }
  }

  private Map<String, Class<?>> classes;
}
