// Stand-in for the Niagara framework's com.tridium.crypto.core.cert.KeyPurpose: holds only what cloudLink calls.
package com.tridium.crypto.core.cert;

import javax.baja.nre.security.IKeyPurpose;

public enum KeyPurpose implements IKeyPurpose
{
  CLIENT_CERT("1.3.6.1.5.5.7.3.2");

  KeyPurpose(String oid) { this.oid = oid; }

  @Override public String getExtendedKeyUsageOid() { return oid; }

  private final String oid;
}
