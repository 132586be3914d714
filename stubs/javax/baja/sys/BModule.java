// Stand-in for the Niagara framework's javax.baja.sys.BModule: holds only what cloudLink calls.
package javax.baja.sys;

/** A module: its types share its name. */
public final class BModule
{
  BModule(String name) { this.name = name; }

  public String getModuleName() { return name; }
  @Override public String toString() { return name; }

  private final String name;
}
