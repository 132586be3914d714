// Stand-in for the Niagara framework's javax.baja.sys.BINumeric: holds only what cloudLink calls.
package javax.baja.sys;

public interface BINumeric extends BInterface
{
  double getNumeric();

  Type TYPE = Sys.loadType(BINumeric.class);
}
