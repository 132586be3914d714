package com.tridium.cloudLink.util;

import com.tridium.sys.license.NLicenseManager;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.status.BStatus;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

public interface LicenseLimit
{
  void setStatus(BStatus val);
  void setFaultCause(String faultCause);

  /**
   * Sets the status and fault cause from the current license and SMA state.
   */
  default void initLicenseProperty()
  {
    // The license is checked first. When the feature is missing, the method returns early, so the
    // fault cause shows the unlicensed text and not an SMA message.
    try
    {
      checkLicense();
    }
    catch (FeatureNotLicensedException e)
    {
      setStatus(BStatus.fault);
      setFaultCause(lexicon.get("unlicensedWarning"));
      // The stack trace is attached only when FINE logging is on.
      log.log(Level.WARNING, NO_LIC_MSG, log.isLoggable(Level.FINE) ? e : null);
      return;
    }

    try
    {
      checkSma();
      // Status becomes ok, with an empty fault cause, only after both the license and the SMA
      // checks pass.
      setStatus(BStatus.ok);
      setFaultCause("");
    }
    catch (FeatureNotLicensedException e)
    {
      setStatus(BStatus.fault);
      setFaultCause(e.getMessage());
      log.log(Level.WARNING, e.getMessage(), log.isLoggable(Level.FINE) ? e : null);
    }
  }

  /**
   * Checks if the cloudLink feature is found in the current license and if the SMA is valid.
   * Throws an appropriate exception if either is false.
   */
  static void checkSmaAndLicense()
  {
    checkLicense();
    checkSma();
  }

  /**
   * Confirm the cloudLink feature is found in the current license.
   *
   * @return The feature, if found in the current license.
   */
  static Feature checkLicense()
  {
    log.finest(() -> "Checking License");

    return Sys.getLicenseManager()
      .getFeature("tridium", LICENSE_FEATURE_NAME);
  }

  /**
   * Checks both the license and sma for an attribute. The attribute should be an attribute of the cloudLink feature.
   *
   * @param attributeName The attribute to confirm.
   */
  static void checkSmaAndLicenseAttribute(String attributeName)
  {
    if (!checkLicenseAttribute(attributeName))
    {
      throw new FeatureNotLicensedException(String.format("CloudLink license attribute %s missing", attributeName));
    }

    checkSma();
  }

  /**
   * @return Cloud Link SMA exempt.
   */
  static boolean isSmaExempt()
  {
    return checkLicenseAttribute(SMA_EXEMPT_ATTRIBUTE);
  }

  /**
   * Check if a license attribute is enabled. If the attribute is absent, returns false.
   *
   * @param attribute The attribute to check.
   * @return attribute enabled.
   */
  static boolean checkLicenseAttribute(String attribute)
  {
    try
    {
      // A missing attribute reads as false. Errors for an unlicensed feature or a failed license
      // database are logged and give false instead of being thrown.
      return checkLicense()
        .getb(attribute, false);
    }
    catch (FeatureNotLicensedException fnle)
    {
      log.info("Feature disabled by current license: " + attribute);
    }
    catch (LicenseDatabaseException unexpected)
    {
      log.log(Level.WARNING, "Unexpected error checking license attribute: " + attribute, log.isLoggable(Level.FINE) ? unexpected : null);
    }

    return false;
  }

  /**
   * Confirm that the current SMA is valid.
   */
  static void checkSma()
  {
    // An exempt license skips the expiry test. Without an exemption, an absent expiration counts
    // the same as a past one.
    if(!isSmaExempt()) {
      Optional<Long> sma = getSmaExpiration();
      if (!sma.isPresent() || (sma.isPresent() && (sma.get() < System.currentTimeMillis())))
      {
        throw new FeatureNotLicensedException(EXPIRED_SMA_MSG);
      }
    }
  }

  /**
   * @return SMA expiration
   */
  static Optional<Long> getSmaExpiration()
  {
    // The cast assumes the platform license manager is an NLicenseManager.
    NLicenseManager licenseManager = (NLicenseManager) Sys.getLicenseManager();
    Optional<Long> sma = licenseManager.getLicenseMaintenanceExpiration(Sys.getBajaVendor());
    return sma;
  }

  /**
   * Interface fields are implicitly public static final, so EXPIRED_SMA_MSG is resolved once, when
   * the interface is initialized.
   */
  Lexicon lexicon = Lexicon.make("cloudLink");
  Logger log = Logger.getLogger("cloudLink.licenseLimit");

  String LICENSE_FEATURE_NAME = "cloudLink";
  String SMA_EXEMPT_ATTRIBUTE = "sma.exempt";
  String NO_LIC_MSG = "Cloud Link not licensed. Please ensure you have the cloudLink feature and an active Software Maintenance Agreement.";
  String EXPIRED_SMA_MSG = lexicon.getText("smaExpired");
}
