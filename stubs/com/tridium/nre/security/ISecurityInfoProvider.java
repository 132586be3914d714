// Stand-in for the Niagara framework's com.tridium.nre.security.ISecurityInfoProvider: holds only what cloudLink calls.
package com.tridium.nre.security;

import java.io.File;

/** Where the platform keeps its key store and user trust store, and the password that opens them. */
public interface ISecurityInfoProvider
{
  File getKeyStoreFile();
  File getTrustStoreFile();
  SecretChars getStorePassword();
}
