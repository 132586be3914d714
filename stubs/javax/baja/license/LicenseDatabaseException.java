// Stand-in for the Niagara framework's javax.baja.license.LicenseDatabaseException: holds only what cloudLink calls.
package javax.baja.license;

public class LicenseDatabaseException extends LicenseException
{
  public LicenseDatabaseException(String msg) { super(msg); }
}
