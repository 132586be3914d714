// Stand-in for the Niagara framework's javax.baja.license.Feature: holds only what cloudLink calls.
package javax.baja.license;

public interface Feature
{
  String getVendorName();
  String getFeatureName();
  boolean isExpired();
  void check() throws FeatureNotLicensedException;
  long getExpiration();
  String[] list();
  String get(String key);
  String get(String key, String def);
  boolean getb(String key, boolean def);
  int geti(String key, int def);
}
