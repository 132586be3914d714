// Stand-in for the Niagara framework's javax.baja.license.LicenseException: holds only what cloudLink calls.
package javax.baja.license;

public class LicenseException extends RuntimeException
{
  public LicenseException(String msg) { super(msg); }
}
