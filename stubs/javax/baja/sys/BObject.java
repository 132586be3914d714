// Stand-in for the Niagara framework's javax.baja.sys.BObject: holds only what cloudLink calls.
package javax.baja.sys;

public abstract class BObject implements BIObject
{
  public static final Type TYPE = Sys.loadType(BObject.class);
  public abstract Type getType();

  public boolean isComponent() { return false; }
  public boolean isSimple() { return false; }
  public boolean isComplex() { return false; }
  public BComponent asComponent() { return (BComponent) this; }
  public BComplex asComplex() { return (BComplex) this; }
  public BSimple asSimple() { return (BSimple) this; }
  public BValue asValue() { return (BValue) this; }

  public BIcon getIcon() { return BIcon.NULL; }

  public boolean equivalent(Object o) { return equals(o); }

  public String toString(Context cx) { return toString(); }

}
