// Stand-in for the Niagara framework's javax.baja.security.crypto.IKeyStore: holds only what cloudLink calls.
package javax.baja.security.crypto;

import java.security.Key;
import java.security.cert.X509Certificate;

/** A key store: private keys with their certificate chains, each key under its own password. Changes reach the file on save(). */
public interface IKeyStore
{
  boolean containsAlias(String alias) throws Exception;
  boolean isKeyEntry(String alias) throws Exception;
  Key getKey(String alias, char[] password) throws Exception;
  X509Certificate getCertificate(String alias) throws Exception;
  X509Certificate[] getCertificateChain(String alias) throws Exception;
  void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain) throws Exception;
  void deleteEntry(String alias) throws Exception;
  void save() throws Exception;
}
