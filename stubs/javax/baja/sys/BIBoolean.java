// Stand-in for the Niagara framework's javax.baja.sys.BIBoolean: holds only what cloudLink calls.
package javax.baja.sys;

public interface BIBoolean extends BInterface
{
  boolean getBoolean();

  Type TYPE = Sys.loadType(BIBoolean.class);
}
