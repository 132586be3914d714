// Stand-in for the Niagara framework's javax.baja.sys.BajaException: holds only what cloudLink calls.
package javax.baja.sys;

public class BajaException extends Exception
{
  public BajaException() { }
  public BajaException(String msg) { super(msg); }
  public BajaException(String msg, Throwable cause) { super(msg, cause); }
}
