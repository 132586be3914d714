// Stand-in for the Niagara framework's com.tridium.crypto.core.io.ICoreKeyStore: holds only what cloudLink calls.
package com.tridium.crypto.core.io;

import java.security.Key;
import java.security.cert.X509Certificate;
import javax.baja.security.crypto.IKeyStore;

public interface ICoreKeyStore extends IKeyStore
{
  /** Sets the key entry; writes the store to its file at once when save is true. */
  void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain, boolean save) throws Exception;
}
