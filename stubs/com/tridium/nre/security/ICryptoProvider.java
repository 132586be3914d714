// Stand-in for the Niagara framework's com.tridium.nre.security.ICryptoProvider: holds only what cloudLink calls.
package com.tridium.nre.security;

import java.security.Provider;

/** The JCA provider the platform makes keys with. */
public interface ICryptoProvider
{
  Provider getProvider();
}
