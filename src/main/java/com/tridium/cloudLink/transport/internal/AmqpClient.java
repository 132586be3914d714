package com.tridium.cloudLink.transport.internal;

import com.microsoft.azure.proton.transport.proxy.impl.ProxyHandlerImpl;
import com.microsoft.azure.proton.transport.proxy.impl.ProxyImpl;
import com.microsoft.azure.proton.transport.ws.impl.WebSocketImpl;
import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.transport.BAmqpAuthenticationType;
import com.tridium.cloudLink.transport.BAmqpConfiguration;
import com.tridium.cloudLink.util.AmqpConfigurationWrapper;
import com.tridium.cloudLink.util.CertificateAliasAndPasswordWrapper;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.PasswordWrapper;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.crypto.core.io.AliasedKeyManagerBuilder;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.TrustManagerBuilder;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecretChars;
import com.tridium.nre.security.SecurityInitializer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.security.cert.TrustAnchor;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BIpHost;
import javax.baja.net.BHttpProxyService;
import javax.baja.nre.security.IX509CertificateEntry;
import javax.baja.util.ExecutorUtil;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.HandlerException;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.SslDomain;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.engine.impl.TransportInternal;
import org.apache.qpid.proton.engine.impl.ssl.SslPeerDetailsImpl;
import org.apache.qpid.proton.reactor.Handshaker;
import org.apache.qpid.proton.reactor.Reactor;
import org.apache.qpid.proton.reactor.ReactorOptions;

/**
 * The AmqpClient is the primary interface to the Azure IoTHub and is mainly
 * responsible for making connections and sending telemetry data.
 * <br>
 * The client uses the Proton library to do all of the underlying AMQP work.
 * It can be thought of as a thin wrapper on top of Proton with some
 * updated functionality that is more specific to the needs of this
 * driver.
 * <br>
 * Several different forms of authentication are supported.
 * Configuration settings on the driver network will ultimately determine
 * how the connection is established and which authentication method is used.
 * <p>
 * Connecting creates a reactor with this client as its handler (a Handshaker
 * is added to this client on construction) and runs the reactor on a worker.
 * </p><p>
 * Proceed when handling a REACTOR_INIT event:
 * <ul>
 * <li>Connect to the broker using the reactor and this AMQP client, through a proxy when
 * using web sockets and a proxy is available.</li>
 * </ul>
 * <p>Proceed when handling a REACTOR_FINAL event:
 * <ul>
 * <li>Set reactor to null since it will no longer function now that it has been stopped</li>
 * </ul>
 * Proceed when handling a CONNECTION_INIT event:
 * <ul>
 * <li>Open the connection, create the auth session for SAS authentication and the device session.</li>
 * <li>Open the telemetry links directly for certificate authentication.</li>
 * </ul>
 * Proceed when handling a CONNECTION_BOUND event:
 * <ul>
 * <li>Set the proper sasl setup:
 * <ul>
 *   <li>EXTERNAL for certificate authentication</li>
 *   <li>ANONYMOUS for SAS authentication</li>
 *   <li>a SASL listener with the token otherwise</li></ul></li>
 * <li>If using web sockets:
 * <ul><li>Create and add a WebSocket layer to the transport</li></ul></li>
 * <li>Create and add an ssl layer to the transport</li>
 * <li>If a proxy is used, create and add a Proxy layer to the transport</li>
 * </ul>
 * If handling CONNECTION_REMOTE_CLOSE or TRANSPORT_ERROR:
 * <ul>
 * <li>Close the connection and report the lost connection</li>
 * <li>If a connect was in progress on a transport error, complete it exceptionally</li>
 * </ul>
 * </p>
 *
 */
public class AmqpClient
  extends BaseHandler
{
  /**
   * Constructor.
   */
  public AmqpClient(boolean useWebSockets, String sslProtocol)
  {
    this.useWebSockets = useWebSockets;
    this.sslProtocol = sslProtocol;

    // add the qpid handshaker support
    add(new Handshaker());
  }

  /**
   * Connect to the AMQP endpoint.
   *
   * @param callbackHandler Interface for performing completion and failure tasks
   * @return CompletableFuture completed with true once connected
   */
  public CompletableFuture<Boolean> connect(IAmqpCallbacks callbackHandler, Map<String, IValueWrapper<?>> connectionInfo)
    throws IOException
  {
    this.callbackHandler = callbackHandler;
    connectFuture = new CompletableFuture<>();

    this.connectionInfo = Collections.unmodifiableMap(connectionInfo);

    final BAmqpConfiguration amqpConfiguration = AmqpConfigurationWrapper.getConfiguration(
      connectionInfo.get("amqpConfiguration"));
    if (Objects.isNull(amqpConfiguration))
    {
      final Exception ex = new Exception("AMQP configuration information not found");
      connectFuture.completeExceptionally(ex);
      return connectFuture;
    }

    final ReactorOptions options = new ReactorOptions();
    if (useWebSockets)
    {
      options.setMaxFrameSize(MAX_WS_FRAME_SIZE);
    }

    // only enable SASL if the auth type is SAS
    if (!BAmqpAuthenticationType.sas.equals(amqpConfiguration.getAuthenticationType()))
    {
      options.setEnableSaslByDefault(false);
    }

    // create the reactor.  this is the thing that actually does all the heavy lifting
    reactor = Proton.reactor(options, this);
    final Reactor running = reactor; // the field is cleared when the reactor's final event is handled
    worker = ExecutorUtil.newSingleThreadBackgroundExecutor("amqp.client.worker", 1, TimeUnit.MINUTES);
    worker.submit(() ->
    {
      try
      {
        AccessController.doPrivileged(
          (PrivilegedExceptionAction<Object>)() ->
          {
            try
            {
              running.setTimeout(10);
              // start the reactor and process until it is stopped
              running.start();
              while (running.process() && reactor == running) // disconnect clears the field
              {
              }
              running.stop();
              running.process();
              running.free();
            }
            catch (HandlerException hEx)
            {
              // connection lost call the callback
              if (Objects.nonNull(AmqpClient.this.callbackHandler))
              {
                AmqpClient.this.callbackHandler.onConnectionLost(AmqpClient.this, hEx);
              }
              running.free();
            }
            return null;
          });

      }
      catch (PrivilegedActionException ex)
      {
        if (log.isLoggable(Level.FINE))
        {
          log.log(Level.INFO, "exception running reactor", ex);
        }
        else
        {
          log.log(Level.INFO, "exception running reactor");
        }
      }
    });

    return connectFuture;
  }

  /**
   * Check if the client has finished connecting.
   *
   * @return true if connected
   */
  public boolean isConnected()
  {
    if (Objects.isNull(connectionInfo))
    {
      return false;
    }

    final BAmqpConfiguration amqpConfiguration = AmqpConfigurationWrapper.getConfiguration(
      connectionInfo.get("amqpConfiguration"));
    return !Objects.isNull(amqpConfiguration) && (
      !BAmqpAuthenticationType.sas.equals(amqpConfiguration.getAuthenticationType())
        || (Objects.nonNull(authSessionHandler) && authSessionHandler.isConnected()))
      && Objects.nonNull(deviceSessionHandler) && deviceSessionHandler.isConnected();
  }

  /**
   * Disconnect from the AMQP broker.
   */
  public void disconnect()
  {
    callbackHandler = null;
    if (Objects.nonNull(deviceSessionHandler))
    {
      deviceSessionHandler.close();
      deviceSessionHandler = null;
    }
    if (Objects.nonNull(authSessionHandler))
    {
      authSessionHandler.close();
      authSessionHandler = null;
    }
    if (Objects.nonNull(connection))
    {
      connection.close();
      connection = null;
    }

    if (Objects.nonNull(reactor))
    {
      // the reactor is not thread safe: its worker stops and frees it once the field is cleared
      final Reactor stopping = reactor;
      reactor = null;
      stopping.wakeup();
    }
    if (Objects.nonNull(worker))
    {
      worker.shutdownNow();
      worker = null;
    }
  }

  /**
   * Sends the message through the device session.
   *
   * @param message AmqpMessage type that contains a Proton type Message and our proprietary stuff
   * @return a future that will be completed with the delivery receipt
   */
  public CompletableFuture<Delivery> send(final AmqpMessage message)
  {
    if (!isConnected())
    {
      final CompletableFuture<Delivery> future = new CompletableFuture<>();
      future.completeExceptionally(new IOException("Client not connected"));
      return future;
    }
    return deviceSessionHandler.send(message);
  }

  @Override
  public void onReactorInit(Event event)
  {
    log.finest(event.toString());

    String hostname = StringWrapper.getString(connectionInfo.get("hostName"));
    port = AMQP_PORT;

    if (useWebSockets)
    {
      // get the default proxy selector
      final ProxySelector proxySelector = ProxySelector.getDefault();

      final List<Proxy> proxies = proxySelector.select(URI.create("https://" + hostname));

      // if there are any proxies set and they are not direct
      // connections then use the first proxy in the list
      if (isProxyValid(proxies))
      {
        proxy = proxies.get(0);
        final InetSocketAddress address = (InetSocketAddress)proxy.address();
        hostname = address.getHostName();
        port = address.getPort();
      }
      else
      {
        port = AMQP_WS_PORT;
      }
    }

    // start the connection to the broker
    event.getReactor().connectionToHost(hostname, port, this);
  }

  @Override
  public void onReactorFinal(Event event)
  {
    log.finest(event.toString());
    reactor = null;
  }

  @Override
  public void onConnectionInit(Event event)
  {
    log.finest(event.toString());

    connection = event.getConnection();
    connection.setHostname(StringWrapper.getString(connectionInfo.get("hostName")));
    connection.open();

    final BAmqpConfiguration amqpConfiguration = AmqpConfigurationWrapper.getConfiguration(
      connectionInfo.get("amqpConfiguration"));
    if (Objects.isNull(amqpConfiguration))
    {
      log.info("No AMQP configuration found");
      return;
    }

    final int authType = amqpConfiguration.getAuthenticationType().getOrdinal();
    if (authType == 1)
    {
      authSessionHandler = new AmqpAuthSessionHandler(connection.session(), this);
    }

    deviceSessionHandler = new AmqpDeviceSessionHandler(connection.session(), this);

    // open the telemetry links up front for certificate authentication
    if (authType == 0)
    {
      deviceSessionHandler.openLinks();
    }
  }

  @Override
  public void onConnectionBound(Event event)
  {
    log.finest(event.toString());

    Connection connection = event.getConnection();
    Transport transport = connection.getTransport();

    final BAmqpConfiguration amqpConfiguration = AmqpConfigurationWrapper.getConfiguration(
      connectionInfo.get("amqpConfiguration"));
    final int authType = amqpConfiguration.getAuthenticationType().getOrdinal();

    // token authentication needs an initial remote max frame size of 4096
    if (authType == 2)
    {
      transport.setInitialRemoteMaxFrameSize(MAX_WS_FRAME_SIZE);
    }

    Sasl sasl = transport.sasl();
    boolean isSasAuth = false;
    boolean isCertAuth = false;
    switch (authType)
    {
      case 0:
        // certificate authentication, the client certificate is provided at the SSL level
        sasl.setMechanisms(EXTERNAL);
        isCertAuth = true;
        break;
      case 1:
        // SAS authentication is done through the separate auth session
        sasl.setMechanisms(ANONYMOUS);
        isSasAuth = true;
        break;
      case 2:
        // set a sasl listener class to handle auth events with the token
        sasl.setListener(new AmqpSaslListener(this,
          "station", PasswordWrapper.getPassword(connectionInfo.get("token"))));
        break;
      default:
        log.info("unknown AMQP authentication type " + amqpConfiguration.getAuthenticationType());
        break;
    }

    // add in the web socket layer if needed
    if (useWebSockets)
    {
      final WebSocketImpl webSocket = new WebSocketImpl();
      final String queryParams = String.format(amqpConfiguration.getWebSocketQuery(), isSasAuth);
      webSocket.configure(StringWrapper.getString(connectionInfo.get("hostName")),
        amqpConfiguration.getWebSocketPath(),
        queryParams,
        0,
        amqpConfiguration.getWebSocketProtocol(),
        null,
        null);
      ((TransportInternal)transport).addTransportLayer(webSocket);
    }

    // set our ssl domain as client mode with the configured SSL protocol
    final SslDomain domain = Proton.sslDomain();
    try
    {
      SSLContext sslContext = SSLContext.getInstance(sslProtocol);

      // Get the platform-specific security info provider
      final ISecurityInfoProvider securityInfoProvider = SecurityInitializer.getInstance().getSecurityInfoProvider();
      final CoreCryptoManager coreCryptoManager = CoreCryptoManager.get(securityInfoProvider);

      // Use the appropriate certificate for authentication when using device certificate authentication
      KeyManager[] keyManagers = null;
      if (isCertAuth)
      {
        final CertificateAliasAndPasswordWrapper certAliasAndPassword =
          (CertificateAliasAndPasswordWrapper)connectionInfo.get("certAliasAndPassword");

        final SecretChars keyStorePassword = CertificateAliasAndPasswordWrapper.getPassword(certAliasAndPassword).getSecretChars();
        try (SecretChars ignored = keyStorePassword)
        {
          keyManagers = new AliasedKeyManagerBuilder(securityInfoProvider,
            CertificateAliasAndPasswordWrapper.getAlias(certAliasAndPassword),
            keyStorePassword).getKeyManagers();
        }
      }

      // Build the array of trust anchors from the system and user trust stores
      final Set<TrustAnchor> trustAnchors = new HashSet<>();

      // Add all of the certificates from the system and user trust stores
      for (final IX509CertificateEntry systemTrustEntry : coreCryptoManager.getSystemTrustStore().getCertificateEntries())
      {
        trustAnchors.add(new TrustAnchor(systemTrustEntry.getCertificate(0).getCertificate(), null));
      }
      for (final IX509CertificateEntry userTrustEntry : coreCryptoManager.getUserTrustStore().getCertificateEntries())
      {
        trustAnchors.add(new TrustAnchor(userTrustEntry.getCertificate(0).getCertificate(), null));
      }

      sslContext.init(keyManagers, TrustManagerBuilder.getTrustManagers(trustAnchors), new SecureRandom());
      domain.setSslContext(sslContext);
    }
    catch (Exception ex)
    {
      if (log.isLoggable(Level.FINE))
      {
        log.log(Level.INFO, "Unable to create AMQP SSL context", ex);
      }
      else
      {
        log.log(Level.INFO, "Unable to create AMQP SSL context");
      }
    }

    // make sure the peer certificate is validated
    domain.setPeerAuthentication(SslDomain.VerifyMode.VERIFY_PEER);
    domain.init(SslDomain.Mode.CLIENT);

    // we also need to set the hostname for the SSL peer validation
    transport.ssl(domain, new SslPeerDetailsImpl(StringWrapper.getString(connectionInfo.get("hostName")), port));

    // finally add in the proxy layer that tunnels to the broker host on port 443
    if (Objects.nonNull(proxy))
    {
      BIpHost host = new BIpHost(StringWrapper.getString(connectionInfo.get("hostName")));
      BHttpProxyService proxyService = BHttpProxyService.get(host);
      Map<String, String> headers = null;
      // basic proxy authentication
      if (proxyService.getAuthenticationScheme().getOrdinal() == 1)
      {
        headers = new HashMap<>();
        headers.put("Proxy-Authorization", "Basic " + new String(Base64.getEncoder().encode(
          (proxyService.getUser() + ':' +
            AccessController.doPrivileged((PrivilegedAction<String>)() ->
            proxyService.getPassword().getValue())).getBytes(StandardCharsets.UTF_8))));
      }

      ProxyImpl proxyImpl = new ProxyImpl();
      proxyImpl.configure("https://" + event.getConnection().getHostname() + ':' + AMQP_WS_PORT,
        headers,
        new ProxyHandlerImpl(),
        transport);
      ((TransportInternal)transport).addTransportLayer(proxyImpl);
    }
  }

  @Override
  public void onConnectionLocalClose(Event event)
  {
    log.finest(event.toString());

    if (Objects.nonNull(deviceSessionHandler))
    {
      deviceSessionHandler.close();
      deviceSessionHandler = null;
    }
    if (Objects.nonNull(authSessionHandler))
    {
      authSessionHandler.close();
      authSessionHandler = null;
    }

    event.getReactor().stop();
  }

  @Override
  public void onConnectionRemoteClose(Event event)
  {
    log.finest(event.toString());

    final Connection conn = event.getConnection();

    if (conn.getLocalState() == EndpointState.ACTIVE)
    {
      connection.close();
    }
    else
    {
      event.getReactor().stop();
    }

    if (Objects.nonNull(callbackHandler))
    {
      callbackHandler.onConnectionLost(this, new IOException("Remote connection closed"));
    }
  }

  @Override
  public void onTransportError(final Event event)
  {
    log.finest(event.toString());

    String errorString;

    if (!(event.getTransport() == null || event.getTransport().getCondition() == null))
    {
      errorString = event.getTransport().getCondition().toString();
    }
    else
    {
      errorString = "unknown transport error occurred";
    }

    final Connection connection = event.getConnection();

    if (!(connection == null))
    {
      connection.close();
    }
    if (!(connectFuture == null || connectFuture.isDone()))
    {
      connectFuture.completeExceptionally(new IOException(errorString));
      connectFuture = null;
    }
    if (Objects.nonNull(callbackHandler))
    {
      callbackHandler.onConnectionLost(this, new IOException(errorString));
    }
  }

  IAmqpCallbacks getCallbackHandler()
  {
    return callbackHandler;
  }

  Map<String, IValueWrapper<?>> getConnectionInfo()
  {
    return connectionInfo;
  }

  void authenticated()
  {
    // open up the links when the session is authenticated
    deviceSessionHandler.openLinks();
  }

  void connected()
  {
    // complete the connection future when both links are connected
    connectFuture.complete(true);
    connectFuture = null;
  }

  private static boolean isProxyValid(final List<Proxy> proxies)
  {
    // check if there is a non-null proxy and it is not a direct connection
    // i.e. if it is an instance of InetSocketAddress then it is a proxy object
    // that will actually have a socket address
    return Objects.nonNull(proxies) && !proxies.isEmpty()
      && Objects.nonNull(proxies.get(0).address())
      && proxies.get(0).address() instanceof InetSocketAddress;
  }

  private int port; // port to connect to
  Map<String, IValueWrapper<?>> connectionInfo;

  private volatile Reactor reactor; // underlying proton class for managing amqp communications
  private Connection connection; // main amqp connection to send and receive on

  private AmqpAuthSessionHandler authSessionHandler; // session for sending and receiving auth messages
  private AmqpDeviceSessionHandler deviceSessionHandler; // session for sending and receiving telemetry

  private ExecutorService worker; // executor to run the reactor on

  private IAmqpCallbacks callbackHandler; // callbacks for connection events

  private final boolean useWebSockets; // use web sockets for comms or not
  private final String sslProtocol; // SSL/TLS protocol version

  private CompletableFuture<Boolean> connectFuture;

  private Proxy proxy; // proxy used for connecting to the AMQP broker

  private static final int AMQP_PORT = 5671;
  private static final int AMQP_WS_PORT = 443;
  private static final int MAX_WS_FRAME_SIZE = 4096;
  private static final String ANONYMOUS = "ANONYMOUS";
  private static final String EXTERNAL = "EXTERNAL";

  private static final Logger log = Logger.getLogger("cloudLink.transport.amqp.client");
}
