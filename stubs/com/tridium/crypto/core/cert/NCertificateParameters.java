// Stand-in for the Niagara framework's com.tridium.crypto.core.cert.NCertificateParameters: holds only what cloudLink calls.
package com.tridium.crypto.core.cert;

import java.util.Date;
import javax.baja.nre.security.IKeyPurpose;

/**
 * What a new certificate holds: alias, issuer and subject names, validity, serial number (0 for a
 * random one), key purpose, and subject alternative names (DNS names, IP addresses, e-mail
 * addresses; each may be null).
 */
public final class NCertificateParameters
{
  public NCertificateParameters(String alias, String issuerDn, String subjectDn, Date notBefore, Date notAfter,
                                long serialNumber, IKeyPurpose purpose, String[] dnsNames, String[] ipAddresses, String[] emails)
  {
    this.alias = alias;
    this.issuerDn = issuerDn;
    this.subjectDn = subjectDn;
    this.notBefore = notBefore;
    this.notAfter = notAfter;
    this.serialNumber = serialNumber;
    this.purpose = purpose;
    this.dnsNames = dnsNames;
    this.ipAddresses = ipAddresses;
    this.emails = emails;
  }

  final String alias;
  final String issuerDn;
  final String subjectDn;
  final Date notBefore;
  final Date notAfter;
  final long serialNumber;
  final IKeyPurpose purpose;
  final String[] dnsNames;
  final String[] ipAddresses;
  final String[] emails;
}
