// Stand-in for the Niagara framework's javax.baja.sys.BServiceContainer: holds only what cloudLink calls.
package javax.baja.sys;

/** The station's Services folder. */
public class BServiceContainer extends BComponent
{
  public static final Type TYPE = Sys.loadType(BServiceContainer.class);
  @Override public Type getType() { return TYPE; }
}
