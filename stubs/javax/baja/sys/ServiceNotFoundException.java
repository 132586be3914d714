// Stand-in for the Niagara framework's javax.baja.sys.ServiceNotFoundException: holds only what cloudLink calls.
package javax.baja.sys;

public class ServiceNotFoundException extends RuntimeException
{
  public ServiceNotFoundException(String msg) { super(msg); }
}
