// Stand-in for the Niagara framework's javax.baja.sys.BStruct: holds only what cloudLink calls.
package javax.baja.sys;

/** A complex with only frozen properties and no identity of its own. */
public abstract class BStruct extends BComplex
{
  public static final Type TYPE = Sys.loadType(BStruct.class);
}
