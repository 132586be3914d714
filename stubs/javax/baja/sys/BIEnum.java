// Stand-in for the Niagara framework's javax.baja.sys.BIEnum: holds only what cloudLink calls.
package javax.baja.sys;

public interface BIEnum extends BInterface
{
  BEnum getEnum();

  Type TYPE = Sys.loadType(BIEnum.class);
}
