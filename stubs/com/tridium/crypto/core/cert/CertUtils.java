// Stand-in for the Niagara framework's com.tridium.crypto.core.cert.CertUtils: holds only what cloudLink calls.
package com.tridium.crypto.core.cert;

import com.tridium.nre.security.SecurityInitializer;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import javax.baja.nre.security.IX509CertificateEntry;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/** Makes self-signed certificates and certificate signing requests (BouncyCastle). */
public final class CertUtils
{
  public static IX509CertificateEntry generateSelfSignedCert(KeyPair keyPair, NCertificateParameters p) throws Exception
  {
    BigInteger serial = p.serialNumber != 0 ? BigInteger.valueOf(p.serialNumber) : new BigInteger(63, new SecureRandom()).add(BigInteger.ONE);
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(p.issuerDn), serial, p.notBefore, p.notAfter,
      new X500Name(p.subjectDn), keyPair.getPublic());
    boolean rsa = "RSA".equals(keyPair.getPrivate().getAlgorithm());
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(rsa ? KeyUsage.digitalSignature | KeyUsage.keyEncipherment : KeyUsage.digitalSignature));
    if (p.purpose != null)
      b.addExtension(Extension.extendedKeyUsage, false,
        new ExtendedKeyUsage(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(p.purpose.getExtendedKeyUsageOid()))));
    List<GeneralName> names = new ArrayList<>();
    addNames(names, GeneralName.dNSName, p.dnsNames);
    addNames(names, GeneralName.iPAddress, p.ipAddresses);
    addNames(names, GeneralName.rfc822Name, p.emails);
    if (!names.isEmpty())
      b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(signer(keyPair.getPrivate())));
    return new X509CertificateEntry(p.alias, keyPair.getPrivate(), new X509Certificate[] { cert });
  }

  /** A request for a CA to sign the entry's certificate: its subject, public key, extended key usage and alternative names, signed with its private key. */
  public static NPKCS10CertificationRequest generateCSR(IX509CertificateEntry entry) throws Exception
  {
    if (entry.getPrivateKey() == null) throw new IllegalArgumentException("Certificate entry " + entry.getAlias() + " has no private key");
    X509Certificate cert = entry.getCertificates()[0];
    PKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(cert.getSubjectX500Principal(), cert.getPublicKey());
    List<Extension> ext = new ArrayList<>();
    for (ASN1ObjectIdentifier oid : new ASN1ObjectIdentifier[] { Extension.extendedKeyUsage, Extension.subjectAlternativeName })
    {
      byte[] v = cert.getExtensionValue(oid.getId());
      if (v != null) ext.add(new Extension(oid, false, ASN1OctetString.getInstance(v)));
    }
    if (!ext.isEmpty())
      b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new Extensions(ext.toArray(new Extension[0])));
    return new NPKCS10CertificationRequest(b.build(signer(entry.getPrivateKey())));
  }

  private static ContentSigner signer(PrivateKey key) throws Exception
  {
    String alg = "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA";
    return new JcaContentSignerBuilder(alg).setProvider(SecurityInitializer.bouncyCastle()).build(key);
  }

  private static void addNames(List<GeneralName> names, int tag, String[] values)
  {
    if (values == null) return;
    for (String v : values) names.add(new GeneralName(tag, v));
  }

  private CertUtils() {}
}
