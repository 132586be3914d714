// Stand-in for the Niagara framework's javax.baja.sys.ModuleException: holds only what cloudLink calls.
package javax.baja.sys;

public class ModuleException extends RuntimeException
{
  public ModuleException(String msg) { super(msg); }
}
