// Stand-in for the Niagara framework's javax.baja.sys.TypeException: holds only what cloudLink calls.
package javax.baja.sys;

public class TypeException extends RuntimeException
{
  public TypeException(String msg) { super(msg); }
}
