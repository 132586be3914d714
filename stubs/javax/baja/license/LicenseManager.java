// Stand-in for the Niagara framework's javax.baja.license.LicenseManager: holds only what cloudLink calls.
package javax.baja.license;

public interface LicenseManager
{
  LicenseManager INSTANCE = new com.tridium.sys.license.NLicenseManager();

  Feature getFeature(String vendor, String feature) throws LicenseException;
}
