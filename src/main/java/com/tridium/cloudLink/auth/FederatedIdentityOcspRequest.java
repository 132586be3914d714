/*
 * Builds an HTTP POST carrying a DER-encoded OCSP request for one certificate, addressed to the
 * responder named in that certificate's Authority Information Access extension. toMessage reads
 * the responder URL, forms the certificate ID from the issuer and the serial number, adds a
 * time-based nonce and wraps the encoding in a request message. The certificate ID is kept so the
 * reply can be matched later, and each checked failure logs and yields null instead of throwing.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.util.TraceContextUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BCertificateAliasAndPassword;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class FederatedIdentityOcspRequest
  implements IMessageBuilder
{
  public FederatedIdentityOcspRequest(BCertificateAliasAndPassword certAliasPw, X509Certificate cert, X509Certificate issuer)
  {
    this.alias  = certAliasPw;
    this.cert   = cert;
    this.issuer = issuer;
  }

  /**
   * Construct HTTP request message containing the OCSP request
   */
  public IMessage toMessage(boolean secure)
  {
    try
    {
      // getExtensionValue returns the DER OCTET STRING wrapper, or null when there is no AIA
      // extension; parseExtensionValue strips that wrapper before parsing.
      byte[]                     aiaExtensionValue = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
      if (aiaExtensionValue == null)
      {
        log.info("Unable to get access description with OCSP server.");
        return null;
      }
      AuthorityInformationAccess aia               = AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(aiaExtensionValue));

      AccessDescription[] ads = aia.getAccessDescriptions();
      if (ads == null || ads.length == 0)
      {
        log.info("Unable to get access description with OCSP server.");
        return null;
      }

      // Falls back to the first access description when none uses the OCSP method, so a
      // certificate with only a CA issuers entry still yields that entry's location as the URL.
      AccessDescription ocspAd = ads[0];
      for (AccessDescription ad : ads)
      {
        if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod()))
        {
          ocspAd = ad;
          break;
        }
      }

      URL ocspUrl;
      try {
        ocspUrl = new URL(ocspAd.getAccessLocation().getName().toString());
      } catch (MalformedURLException ex) {
        log.log(Level.INFO, "Unable to build URL for OCSP server", log.isLoggable(Level.FINE) ? ex : null);
        return null;
      }

      DigestCalculatorProvider calculatorProviderBuilder = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
      // SHA-1 hashes the issuer's name and public key, paired with the serial number; the field is
      // set before the request is built, so it stays set even if a later step fails.
      certificateID = new CertificateID(calculatorProviderBuilder.get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer), cert.getSerialNumber());

      OCSPReqBuilder ocspReqBuilder = new OCSPReqBuilder();
      ocspReqBuilder.addRequest(certificateID);

      // Generate request nonce
      BigInteger requestNonce = BigInteger.valueOf(System.currentTimeMillis());
      // The nonce is the current time in milliseconds as two's-complement bytes in an OCTET
      // STRING, and the extension is flagged critical.
      Extension ocspNonceExtension = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce,
        true, new DEROctetString(requestNonce.toByteArray()));

      ocspReqBuilder.setRequestExtensions(new Extensions(new Extension[] { ocspNonceExtension }));

      OCSPReq ocspReq = ocspReqBuilder.build();

      HttpRequestMessage.HttpRequestMessageBuilder b = new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.POST, ocspUrl, TraceContextUtil.makeHttpTraceHeaders(log, "OCSP"))
        .mimeType("application/ocsp-request")
        .body(ocspReq.getEncoded());

      // A null alias sends the request without a client certificate.
      if (alias != null)
        b.certificateAliasAndPassword(alias);

      return b.build();
    } catch (OCSPException | CertificateEncodingException | IOException | OperatorCreationException ex) {
      // The stack trace is logged only when FINE is enabled.
      log.log(Level.INFO, "Error building OCSP request", log.isLoggable(Level.FINE) ? ex : null);
      return null;
    }
  }

  /**
   * Null until toMessage reaches the CertificateID step; pass it to
   * FederatedIdentityOcspResponse.getCertStatus.
   */
  public CertificateID getCertificateID() { return certificateID; }

  private final BCertificateAliasAndPassword alias;
  private final X509Certificate              cert;
  private final X509Certificate              issuer;
  private CertificateID                      certificateID;

  private final static Logger log = Logger.getLogger("cloudLink.auth.federated");
}
