// Stand-in for the Niagara framework's javax.baja.registry.TypeInfo: holds only what cloudLink calls.
package javax.baja.registry;

import java.util.Objects;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * What the registry knows of a type by its name "module:Name"; the type itself is loaded on demand.
 */
public final class TypeInfo
{
  public static TypeInfo of(Type type) { return new TypeInfo(type.toString(), type); }

  /** The named type, looked up when first needed. */
  public static TypeInfo make(String spec) { return new TypeInfo(spec, null); }

  private TypeInfo(String spec, Type type)
  {
    this.spec = spec;
    this.type = type;
  }

  public String getModuleName() { return spec.substring(0, spec.indexOf(':')); }
  public String getTypeName() { return spec.substring(spec.indexOf(':') + 1); }
  public BTypeSpec getTypeSpec() { return BTypeSpec.make(spec); }

  public Type getType()
  {
    if (type == null) type = Registry.INSTANCE.lookup(spec);
    if (type == null) throw new javax.baja.sys.TypeException("Type not found: " + spec);
    return type;
  }

  public BObject getInstance() { return getType().getInstance(); }

  public boolean isAbstract() { return getType().isAbstract(); }

  public boolean is(Type t) { return is(t.getTypeInfo()); }

  /** True when this type is, or extends, the given one. */
  public boolean is(TypeInfo t)
  {
    if (equals(t)) return true;
    try { return getType().is(t.getType()); }
    catch (javax.baja.sys.TypeException e) { return false; }
  }

  @Override public boolean equals(Object o) { return o instanceof TypeInfo && ((TypeInfo) o).spec.equals(spec); }
  @Override public int hashCode() { return Objects.hash(spec); }
  @Override public String toString() { return spec; }

  private final String spec;
  private Type type;
}
