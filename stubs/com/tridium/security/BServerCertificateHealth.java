// Stand-in for the Niagara framework's com.tridium.security.BServerCertificateHealth: holds only what cloudLink calls.
package com.tridium.security;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Which key store entry a TLS server presents as its certificate. */
public class BServerCertificateHealth extends BStruct
{
  public static final Property returnedCert = newProperty(0, "tridium", null);

  public static final Type TYPE = Sys.loadType(BServerCertificateHealth.class);
  @Override public Type getType() { return TYPE; }

  /** The key store alias of the certificate the server presents. */
  public String getReturnedCert() { return getString(returnedCert); }
}
