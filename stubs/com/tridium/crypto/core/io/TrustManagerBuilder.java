// Stand-in for the Niagara framework's com.tridium.crypto.core.io.TrustManagerBuilder: holds only what cloudLink calls.
package com.tridium.crypto.core.io;

import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.util.Set;
import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class TrustManagerBuilder
{
  /** PKIX trust managers that trust chains ending at one of the anchors (no revocation checks). */
  public static TrustManager[] getTrustManagers(Set<TrustAnchor> anchors) throws Exception
  {
    PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, new X509CertSelector());
    params.setRevocationEnabled(false);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(new CertPathTrustManagerParameters(params));
    return tmf.getTrustManagers();
  }

  private TrustManagerBuilder() {}
}
