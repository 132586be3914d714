// Stand-in for the Niagara framework's javax.baja.sys.TypeNotFoundException: holds only what cloudLink calls.
package javax.baja.sys;

public class TypeNotFoundException extends TypeException
{
  public TypeNotFoundException(String msg) { super(msg); }
}
