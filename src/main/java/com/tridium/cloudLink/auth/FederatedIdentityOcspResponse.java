/*
 * Parses an HTTP OCSP reply, checks its signature against the issuer certificate and keeps the
 * single responses for lookup by certificate ID. A non-200 status, a non-successful OCSP status or
 * a non-basic response leaves no responses, and the HTTP message is closed in every case. A bad
 * signature or untrusted responder throws from the constructor, so no object exists for a reply
 * that fails validation.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public final class FederatedIdentityOcspResponse
{
  public FederatedIdentityOcspResponse(HttpResponseMessage resp, X509Certificate issuerCert)
    throws Exception
  {
    try
    {
      statusCode = resp.getStatusCode();

      if (statusCode != 200)
      {
        responses = EMPTY_RESPONSES;
        return;
      }

      OCSPResp response = new OCSPResp(resp.getPayload());
      Object responseObj = response.getResponseObject();

      if (response.getStatus() == OCSPResponseStatus.SUCCESSFUL && (responseObj instanceof BasicOCSPResp))
      {
        BasicOCSPResp ocspResponseData = (BasicOCSPResp)responseObj;

        validateOcspSignature(ocspResponseData, issuerCert);

        responses = ocspResponseData.getResponses();
      }
      else
      {
        responses = EMPTY_RESPONSES;
      }
    }
    finally
    {
      if (resp != null)
        resp.close();
    }
  }

  public CertificateStatus getCertStatus(CertificateID certificateID)
  {
    for (SingleResp currResp : responses)
    {
      if (currResp.getCertID().equals(certificateID))
        return currResp.getCertStatus();
    }

    // No matching entry, including after a rejected reply, reports UnknownStatus rather than good.
    return new UnknownStatus();
  }

  private static void validateOcspSignature(BasicOCSPResp basicResp, X509Certificate issuer)
    throws Exception
  {
    X509CertificateHolder[] certs = basicResp.getCerts();
    // With no embedded certificates, or when the first one is the issuer, the issuer signed
    // directly and only its signature is checked.
    if ((certs.length == 0) || new X509CertificateHolder(issuer.getEncoded()).equals(certs[0]))
    {
      if (!basicResp.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer)))
        throw new Exception("Invalid signature in OCSP response");
      return;
    }

    // Otherwise the first embedded certificate is a delegated responder: it must verify the
    // signature, carry the OCSP-signing extended key usage and chain to the issuer.
    X509CertificateHolder signerHolder = certs[0];

    if (!basicResp.isSignatureValid(new JcaContentVerifierProviderBuilder()
      .build(signerHolder)))
      throw new Exception("Invalid signature in OCSP response");

    X509Certificate signer = new JcaX509CertificateConverter().getCertificate(signerHolder);

    List<String> extendedKeyUsage = signer.getExtendedKeyUsage();
    if ((extendedKeyUsage == null) || (!extendedKeyUsage.contains(KeyPurposeId.id_kp_OCSPSigning.getId())))
      throw new Exception("OCSP signer does not include OCSP signing extended key usage");

    List<Certificate> certList = new ArrayList<>();
    JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
    for (X509CertificateHolder holder : basicResp.getCerts())
    {
      certList.add(converter.getCertificate(holder));
    }

    Set<TrustAnchor> trustAnchors = Collections.singleton(new TrustAnchor(issuer, null));

    CertificateFactory fact = CertificateFactory.getInstance("X.509");
    CertPath path = fact.generateCertPath(certList);

    CertPathValidator validator = CertPathValidator.getInstance("PKIX");
    PKIXParameters params = new PKIXParameters(trustAnchors);
    // The issuer is the only trust anchor, and revocation checking is off so the chain check needs
    // no further revocation lookups; validate throws on any break in the chain.
    params.setRevocationEnabled(false);

    validator.validate(path, params);
  }

  private static final SingleResp[] EMPTY_RESPONSES = new SingleResp[0];

  private final int          statusCode;
  private final SingleResp[] responses;
}
