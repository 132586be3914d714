// Stand-in for the Niagara framework's javax.baja.util.BTypeSpec: holds only what cloudLink calls.
package javax.baja.util;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The name of a type, "module:Name". */
public final class BTypeSpec extends BSimple implements BIDataValue
{
  public static final BTypeSpec NULL = new BTypeSpec("");
  public static final BTypeSpec DEFAULT = NULL;

  public static BTypeSpec make(String spec) { return spec == null || spec.isEmpty() ? NULL : new BTypeSpec(spec); }
  public static BTypeSpec make(String module, String name) { return make(module + ':' + name); }
  public static BTypeSpec make(Type type) { return make(type.toString()); }
  private BTypeSpec(String spec) { this.spec = spec; }

  public boolean isNull() { return spec.isEmpty(); }
  public String getModuleName() { return spec.substring(0, Math.max(0, spec.indexOf(':'))); }
  public String getTypeName() { return spec.substring(spec.indexOf(':') + 1); }
  public Type getResolvedType() { return Sys.getType(spec); }
  public javax.baja.registry.TypeInfo getTypeInfo() { return Sys.getRegistry().getType(spec); }
  public BObject getInstance() { return getResolvedType().getInstance(); }

  @Override public String encodeToString() { return spec; }
  @Override public BObject decodeFromString(String s) { return make(s.trim()); }

  public static final Type TYPE = Sys.loadType(BTypeSpec.class);
  @Override public Type getType() { return TYPE; }
  private final String spec;
}
