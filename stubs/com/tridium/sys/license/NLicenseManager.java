// Stand-in for the Niagara framework's com.tridium.sys.license.NLicenseManager: holds only what cloudLink calls.
// This stand-in holds no licences: every feature is refused, and no key, flag or setting grants one.
package com.tridium.sys.license;

import java.util.Optional;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseManager;

public final class NLicenseManager implements LicenseManager
{
  @Override
  public Feature getFeature(String vendor, String feature)
  {
    throw new FeatureNotLicensedException("Feature " + vendor + ":" + feature + " is not licensed");
  }

  /** The Software Maintenance Agreement expiration of the vendor's licence: none is installed. */
  public Optional<Long> getLicenseMaintenanceExpiration(String vendor) { return Optional.empty(); }
}
