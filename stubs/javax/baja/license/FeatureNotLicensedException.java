// Stand-in for the Niagara framework's javax.baja.license.FeatureNotLicensedException: holds only what cloudLink calls.
package javax.baja.license;

public class FeatureNotLicensedException extends LicenseException
{
  public FeatureNotLicensedException(String msg) { super(msg); }
}
