// Stand-in for the Niagara framework's javax.baja.web.BWebServer: holds only what cloudLink calls.
package javax.baja.web;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecretChars;
import com.tridium.nre.security.SecurityInitializer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The web service's HTTPS server (Jetty's) on the loopback address, at the service's httpsPort. It
 * presents the key store entry that the service's serverCertificateHealth names, a self-signed
 * certificate made when the key store holds none. A request whose Host header the service's host
 * header validation settings do not name gets 400; a GET of a slot path gets the value there
 * (404 when it does not resolve). serverState is stopped, started or failed; restart stops and starts
 * the server on its own thread.
 */
public class BWebServer extends BComponent
{
  public static final Property serverState = newProperty(Flags.READONLY | Flags.TRANSIENT, "stopped", null);
  public static final Action restart = newAction(0, null);

  public static final Type TYPE = Sys.loadType(BWebServer.class);
  @Override public Type getType() { return TYPE; }

  public String getServerState() { return getString(serverState); }

  public void doRestart(Context cx)
  {
    executor().execute(() ->
    {
      stopServer();
      startServer();
    });
  }

  /** Starts (true) or stops the server on its thread. */
  void post(boolean start) { executor().execute(start ? this::startServer : this::stopServer); }

  /** Starts the server, unless it runs or the station stopped the web service since the start was asked for. */
  synchronized void startServer()
  {
    if (server != null || !isRunning()) return;
    BWebService service = (BWebService) getParent();
    Server s = new Server();
    try
    {
      SslContextFactory.Server tls = new SslContextFactory.Server();
      tls.setSslContext(sslContext(service.getServerCertificateHealth().getReturnedCert()));
      ServerConnector connector = new ServerConnector(s, new SslConnectionFactory(tls, "http/1.1"), new HttpConnectionFactory());
      connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
      connector.setPort(service.getHttpsPort().getPort());
      s.addConnector(connector);
      s.setHandler(new AbstractHandler()
      {
        @Override
        public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException
        {
          base.setHandled(true);
          answer(service, request, response);
        }
      });
      s.start();
      server = s;
      service.getHttpsPort().setPublicServerPort(connector.getLocalPort());
      setString(serverState, "started", null);
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot start the web server", e);
      stop(s);
      setString(serverState, "failed", null);
    }
  }

  synchronized void stopServer()
  {
    if (server == null) return;
    stop(server);
    server = null;
    ((BWebService) getParent()).getHttpsPort().setPublicServerPort(0);
    setString(serverState, "stopped", null);
  }

  private static void stop(Server s)
  {
    try
    {
      s.stop();
    }
    catch (Exception e)
    {
      log.log(Level.INFO, "Cannot stop the web server", e);
    }
  }

  private static void answer(BWebService service, HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    int code = 200;
    String text;
    if (!service.getHostHeaderValidationSettings().isValid(request.getServerName()))
    {
      code = 400;
      text = "Invalid Host header " + request.getServerName();
    }
    else
    {
      try
      {
        text = String.valueOf(BOrd.make("station:|slot:" + request.getRequestURI()).get());
      }
      catch (RuntimeException e)
      {
        code = 404;
        text = "No slot " + request.getRequestURI();
      }
    }
    byte[] bytes = (text + '\n').getBytes(StandardCharsets.UTF_8);
    response.setStatus(code);
    response.setContentType("text/plain;charset=utf-8");
    response.setContentLength(bytes.length);
    try (OutputStream os = response.getOutputStream()) { os.write(bytes); }
  }

  /** A TLS context presenting the key store entry of the alias, made as a self-signed certificate for localhost when missing. */
  private static SSLContext sslContext(String alias) throws Exception
  {
    ISecurityInfoProvider provider = SecurityInitializer.getInstance().getSecurityInfoProvider();
    ICoreKeyStore keyStore = CoreCryptoManager.get(provider).getKeyStore();
    try (SecretChars password = provider.getStorePassword())
    {
      char[] pw = password.get();
      if (!keyStore.isKeyEntry(alias))
      {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        String name = "CN=" + Sys.getStation().getStationName();
        long now = System.currentTimeMillis();
        keyStore.setKeyEntry(alias, keys.getPrivate(), pw, CertUtils.generateSelfSignedCert(keys, new NCertificateParameters(alias, name, name,
          new Date(now - 86_400_000L), new Date(now + 3650 * 86_400_000L), 0, null, new String[] { "localhost" }, null, null)).getCertificates(), true);
      }
      KeyStore entry = KeyStore.getInstance("PKCS12");
      entry.load(null, null);
      entry.setKeyEntry(alias, keyStore.getKey(alias, pw), pw, keyStore.getCertificateChain(alias));
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(entry, pw);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);
      return ssl;
    }
  }

  private synchronized ExecutorService executor()
  {
    if (executor == null) executor = ExecutorUtil.newSingleThreadBackgroundExecutor("WebServer", 1, TimeUnit.MINUTES);
    return executor;
  }

  private static final Logger log = Logger.getLogger("web");

  private Server server;
  private ExecutorService executor;
}
