// Stand-in for the Niagara framework's com.tridium.net.HttpProxyUtil: holds only what cloudLink calls.
package com.tridium.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import javax.baja.naming.BIpHost;
import javax.baja.net.BHttpProxyService;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.eclipse.jetty.http.HttpHeader;

/** Points a Jetty client at the HTTP proxy the JVM's proxy selector gives for the host, with the station's proxy credentials. */
public final class HttpProxyUtil
{
  public static void configureHttpClient(HttpClient client, BIpHost host)
  {
    List<Proxy> proxies = ProxySelector.getDefault().select(URI.create("https://" + host.getHostname()));
    if (proxies.isEmpty() || proxies.get(0).type() != Proxy.Type.HTTP) return;
    InetSocketAddress address = (InetSocketAddress) proxies.get(0).address();
    HttpProxy proxy = new HttpProxy(address.getHostString(), address.getPort());
    client.getProxyConfiguration().getProxies().add(proxy);
    BHttpProxyService service = BHttpProxyService.get(host);
    if (service.getAuthenticationScheme().getOrdinal() == 1)
      client.getAuthenticationStore().addAuthenticationResult(new BasicAuthentication.BasicResult(proxy.getURI(), HttpHeader.PROXY_AUTHORIZATION,
        service.getUser(), AccessController.doPrivileged((PrivilegedAction<String>) service.getPassword()::getValue)));
  }

  private HttpProxyUtil() { }
}
