// Stand-in for the Niagara framework's com.tridium.crypto.core.io.CoreClientTrustManager: holds only what cloudLink calls.
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.IExemptionApprover;
import com.tridium.nre.security.ISecurityInfoProvider;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.function.Supplier;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the chains that end at a certificate of the system or user trust store (read at each
 * check). An untrusted chain goes to the exemption approver, if the supplier gives one; without
 * one it is refused.
 */
public final class CoreClientTrustManager implements X509TrustManager
{
  public static CoreClientTrustManager make(CoreCryptoManager manager, Supplier<? extends IExemptionApprover> approver)
  {
    return new CoreClientTrustManager(manager, approver);
  }

  public static CoreClientTrustManager make(ISecurityInfoProvider provider, Supplier<? extends IExemptionApprover> approver)
  {
    return new CoreClientTrustManager(CoreCryptoManager.get(provider), approver);
  }

  private CoreClientTrustManager(CoreCryptoManager manager, Supplier<? extends IExemptionApprover> approver)
  {
    this.manager = manager;
    this.approver = approver;
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    try
    {
      delegate().checkServerTrusted(chain, authType);
    }
    catch (CertificateException e)
    {
      IExemptionApprover a = approver == null ? null : approver.get();
      if (a == null || !a.approve(chain, authType, e)) throw e;
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    delegate().checkClientTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    try
    {
      return anchors().stream().map(TrustAnchor::getTrustedCert).toArray(X509Certificate[]::new);
    }
    catch (CertificateException e)
    {
      return new X509Certificate[0];
    }
  }

  private Set<TrustAnchor> anchors() throws CertificateException
  {
    try
    {
      return manager.getTrustAnchors();
    }
    catch (Exception e)
    {
      throw new CertificateException("Cannot read the trust stores", e);
    }
  }

  private X509TrustManager delegate() throws CertificateException
  {
    try
    {
      for (TrustManager tm : TrustManagerBuilder.getTrustManagers(anchors()))
        if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
    }
    catch (CertificateException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new CertificateException("Cannot make a trust manager", e);
    }
    throw new CertificateException("No X.509 trust manager");
  }

  private final CoreCryptoManager manager;
  private final Supplier<? extends IExemptionApprover> approver;
}
