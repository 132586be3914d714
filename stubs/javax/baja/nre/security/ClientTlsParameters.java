// Stand-in for the Niagara framework's javax.baja.nre.security.ClientTlsParameters: holds only what cloudLink calls.
package javax.baja.nre.security;

/** What a TLS client connection uses: the protocol, and the key store alias and key passphrase of the client certificate (none when the alias is null). */
public final class ClientTlsParameters
{
  public ClientTlsParameters(String protocol, String certAlias)
  {
    this.protocol = protocol;
    this.certAlias = certAlias;
  }

  public String getProtocol() { return protocol; }
  public String getCertAlias() { return certAlias; }

  public void setKeyPassphrase(String passphrase) { keyPassphrase = passphrase == null ? null : passphrase.toCharArray(); }
  public char[] getKeyPassphrase() { return keyPassphrase == null ? new char[0] : keyPassphrase.clone(); }

  private final String protocol;
  private final String certAlias;
  private char[] keyPassphrase;
}
