// Stand-in for the Niagara framework's javax.baja.sys.Type: holds only what cloudLink calls.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.baja.registry.TypeInfo;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * The type of a BObject: its module, name and frozen slots (the class's public static final
 * Property, Action and Topic fields, named after the fields).
 */
public final class Type
{
  /** The vendor version every module of this stand-in reports. */
  public static final Version VERSION = new Version("4.14.0");

  Type(Class<?> javaClass)
  {
    this.javaClass = javaClass;
    this.moduleName = moduleOf(javaClass);
    String n = javaClass.getSimpleName();
    this.typeName = n.length() > 1 && n.charAt(0) == 'B' && Character.isUpperCase(n.charAt(1)) ? n.substring(1) : n;
  }

  static String moduleOf(Class<?> cls)
  {
    String[] parts = cls.getPackage().getName().split("\\.");
    if (parts[0].equals("standin")) return "cloudLink" + Character.toUpperCase(parts[1].charAt(0)) + parts[1].substring(1);
    if (parts.length < 3) return parts[parts.length - 1];
    if (parts[0].equals("javax"))
      return Collections.binarySearch(JAVAX_MODULES, parts[2]) >= 0 ? parts[2] : "baja";
    return Collections.binarySearch(TRIDIUM_BAJA, parts[2]) >= 0 ? "baja" : parts[2];
  }

  public Class<?> getTypeClass() { return javaClass; }
  public String getModuleName() { return moduleName; }
  public BModule getModule() { return new BModule(moduleName); }
  public String getTypeName() { return typeName; }
  public BTypeSpec getTypeSpec() { return BTypeSpec.make(moduleName, typeName); }
  public TypeInfo getTypeInfo() { return TypeInfo.of(this); }
  public Version getVendorVersion() { return VERSION; }
  public Type getSuperType()
  {
    Class<?> s = javaClass.getSuperclass();
    return s == null || !BIObject.class.isAssignableFrom(s) ? null : Sys.loadType(s);
  }

  public boolean isAbstract() { return Modifier.isAbstract(javaClass.getModifiers()); }
  public boolean isInterface() { return javaClass.isInterface(); }
  public boolean isComponent() { return BComponent.class.isAssignableFrom(javaClass); }
  public boolean isSimple() { return BSimple.class.isAssignableFrom(javaClass); }
  public boolean isComplex() { return BComplex.class.isAssignableFrom(javaClass); }

  public boolean is(Type t) { return t != null && t.javaClass.isAssignableFrom(javaClass); }
  public boolean is(TypeInfo t) { return t != null && getTypeInfo().is(t); }

  public String getDisplayName(Context cx)
  {
    return Lexicon.make(moduleName).get(typeName + ".displayName", Lexicon.toFriendly(typeName));
  }

  /** A new instance made by the public no-argument constructor, or the DEFAULT of a simple. */
  public BObject getInstance()
  {
    try
    {
      if (isSimple())
      {
        Field f = javaClass.getField("DEFAULT");
        return (BObject) f.get(null);
      }
      java.lang.reflect.Constructor<?> c = javaClass.getDeclaredConstructor();
      accessible(c);
      return (BObject) c.newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new TypeException(this + ": " + e);
    }
  }

  /** The framework's own reflection, allowed on any thread, a common pool's without permissions too. */
  private static void accessible(java.lang.reflect.AccessibleObject o)
  {
    java.security.AccessController.doPrivileged((java.security.PrivilegedAction<Void>) () ->
    {
      o.setAccessible(true);
      return null;
    });
  }

  /** The frozen slots, superclass slots first, in field order. */
  public synchronized List<Slot> getSlots()
  {
    if (slots != null) return slots;
    List<Slot> list = new ArrayList<>();
    Type sup = getSuperType();
    if (sup != null) list.addAll(sup.getSlots());
    for (Field f : javaClass.getDeclaredFields())
    {
      int m = f.getModifiers();
      if (!Modifier.isStatic(m) || !Modifier.isFinal(m) || !Slot.class.isAssignableFrom(f.getType())) continue;
      try
      {
        accessible(f);
        Slot s = (Slot) f.get(null);
        if (s == null || s.declaringType != null && s.declaringType != this) continue;
        s.name = f.getName();
        s.declaringType = this;
        int i = 0;
        while (i < list.size() && !list.get(i).name.equals(s.name)) ++i;
        if (i < list.size()) list.set(i, s); else list.add(s);
      }
      catch (ReflectiveOperationException e)
      {
        throw new TypeException(this + ": " + e);
      }
    }
    slots = Collections.unmodifiableList(list);
    return slots;
  }

  @Override public String toString() { return moduleName + ':' + typeName; }

  private static final List<String> JAVAX_MODULES = List.of("alarm", "bql", "control", "driver", "history", "neql", "schedule", "tagdictionary", "web");
  private static final List<String> TRIDIUM_BAJA = List.of("authn", "crypto", "json", "nre", "sys", "util");

  private final Class<?> javaClass;
  private final String moduleName;
  private final String typeName;
  private List<Slot> slots;
}
