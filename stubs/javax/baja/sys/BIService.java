// Stand-in for the Niagara framework's javax.baja.sys.BIService: holds only what cloudLink calls.
package javax.baja.sys;

public interface BIService extends BInterface
{
  Type[] getServiceTypes();
}
