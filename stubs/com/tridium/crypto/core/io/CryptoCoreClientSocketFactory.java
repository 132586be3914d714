// Stand-in for the Niagara framework's com.tridium.crypto.core.io.CryptoCoreClientSocketFactory: holds only what cloudLink calls.
package com.tridium.crypto.core.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import javax.baja.nre.security.ClientTlsParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * TLS client sockets with the protocol of the parameters, the client certificate of their alias (if
 * any) from the station's key store, and the station's trust stores (no exemptions).
 */
public final class CryptoCoreClientSocketFactory extends SSLSocketFactory
{
  public CryptoCoreClientSocketFactory(ClientTlsParameters tls) throws Exception
  {
    CoreCryptoManager manager = CoreCryptoManager.get();
    this.factory = manager.makeSslContext(tls, new TrustManager[] { CoreClientTrustManager.make(manager, () -> null) }).getSocketFactory();
    this.protocols = CoreCryptoManager.protocols(tls.getProtocol());
  }

  @Override public String[] getDefaultCipherSuites() { return factory.getDefaultCipherSuites(); }
  @Override public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }

  @Override public Socket createSocket() throws IOException { return tune(factory.createSocket()); }
  @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return tune(factory.createSocket(s, host, port, autoClose)); }
  @Override public Socket createSocket(String host, int port) throws IOException { return tune(factory.createSocket(host, port)); }
  @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return tune(factory.createSocket(host, port, local, localPort)); }
  @Override public Socket createSocket(InetAddress host, int port) throws IOException { return tune(factory.createSocket(host, port)); }
  @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return tune(factory.createSocket(host, port, local, localPort)); }

  private Socket tune(Socket s)
  {
    if (protocols != null && s instanceof SSLSocket) ((SSLSocket) s).setEnabledProtocols(protocols);
    return s;
  }

  private final SSLSocketFactory factory;
  private final String[] protocols;
}
