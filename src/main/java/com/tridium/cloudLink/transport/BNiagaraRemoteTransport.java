package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.audit.BCloudAuditRecord;
import com.tridium.cloudLink.util.BCompressionMode;
import com.tridium.cloudLink.util.BICachingCertificateConsumer;
import com.tridium.cloudLink.util.CertificateAliasAndPasswordWrapper;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.LruLinkedHashMap;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.crypto.core.cert.DefaultExemptionApprover;
import com.tridium.crypto.core.io.CoreClientTrustManager;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.net.HttpProxyUtil;
import com.tridium.niagararemoteclient.NiagaraRemoteClient;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.security.BServerCertificateHealth;
import com.tridium.web.BHostHeaderValidationSettings;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.BIpHost;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.BCertificateAliasAndPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.web.BWebServer;
import javax.baja.web.BWebService;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * NiagaraRemote transport allows remote client tunnelling through CloudLink.
 * There will be no hub involvement and consequently there is no direct messaging enabled.
 */
@NiagaraProperties
({
  @NiagaraProperty(
    name = "messageRetries",
    type = "int",
    defaultValue = "DEFAULT_MESSAGE_RETRIES",
    flags = Flags.HIDDEN,
    facets = { @Facet(name = "BFacets.MIN", value = "0"), @Facet(name = "BFacets.MAX", value = "MAX_MESSAGE_RETRIES") },
    override = true
  ),
  @NiagaraProperty(
    name = "compression",
    type = "BCompressionMode",
    defaultValue = "BCompressionMode.none",
    flags = Flags.HIDDEN,
    override = true
  ),
  @NiagaraProperty(
    name = "messageThrottlingLimit",
    type = "int",
    defaultValue = "0",
    flags = Flags.HIDDEN,
    facets = { @Facet(name = "BFacets.MIN", value = "0"), @Facet(name = "BFacets.MAX", value = "Integer.MAX_VALUE") },
    override = true
  ),
  @NiagaraProperty(
    name = "defaultMessageTimeout",
    type = "BRelTime",
    defaultValue = "BRelTime.make(DEFAULT_MESSAGE_TIMEOUT)",
    flags = Flags.HIDDEN,
    facets = { @Facet(name = "BFacets.MIN", value = "BRelTime.make(MIN_MESSAGE_TIMEOUT)"), @Facet(name = "BFacets.MAX", value = "BRelTime.make(MAX_MESSAGE_TIMEOUT)") },
    override = true
  ),
  @NiagaraProperty(
    name = "webServerState",
    type = "String",
    defaultValue = "",
    flags = Flags.TRANSIENT | Flags.HIDDEN
  )
})
@NiagaraType
@NiagaraAction(
  name = "certificateUpdate",
  parameterType = "BString",
  defaultValue = "BString.DEFAULT",
  returnType = "BBoolean",
  flags = Flags.HIDDEN
)
public final class BNiagaraRemoteTransport extends BAbstractConnectedTransport implements NiagaraRemoteClient.StatusCallback, BIRestrictedComponent,
  BICachingCertificateConsumer
{
  /*-  Metadata -*/

  @Generated
  public static final Property messageRetries = newProperty(Flags.HIDDEN, 2,
    BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.MAX, 10)));

  @Generated
  public static final Property compression = newProperty(Flags.HIDDEN, BCompressionMode.none, null);

  @Generated
  public static final Property messageThrottlingLimit = newProperty(Flags.HIDDEN, 0,
    BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.MAX, Integer.MAX_VALUE)));

  @Generated
  public static final Property defaultMessageTimeout = newProperty(Flags.HIDDEN, BRelTime.make(60000L),
    BFacets.make(BFacets.make(BFacets.MIN, BRelTime.make(1000L)), BFacets.make(BFacets.MAX, BRelTime.make(300000L))));

  @Generated
  public String getWebServerState()
  {
    return getString(webServerState);
  }

  @Generated
  public void setWebServerState(String v)
  {
    setString(webServerState, v, null);
  }

  @Generated
  public static final Property webServerState = newProperty(Flags.TRANSIENT | Flags.HIDDEN, "", null);

  @Generated
  public BBoolean certificateUpdate(BString alias)
  {
    return (BBoolean)invoke(certificateUpdate, alias, null);
  }

  @Generated
  public static final Action certificateUpdate = newAction(Flags.HIDDEN, BString.DEFAULT, null);

  /*-  Properties -*/

  @Override
  @Generated
  public Type getType()
  {
    return TYPE;
  }

  @Generated
  public static final Type TYPE = Sys.loadType(BNiagaraRemoteTransport.class);

  /*-  Transport Overrides -*/

  @Override
  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  @Override
  public final Feature getLicenseFeature()
  {
    BCloudConnectionService svc = (BCloudConnectionService)getConnectionService()
      .orElseThrow(() -> new FeatureNotLicensedException("Remote"));
    String vendorName = svc.getLicenseFeature().getVendorName();
    String platformType = svc.getPlatformType();

    // license check is skipped for NCS stations
    if ("NCS".equals(platformType))
    {
      log.fine("Niagara Remote license check skipped for NCS station");
      return null;
    }

    String featureName = svc.getPlatformType() + REMOTE_LICENSE_SUFFIX;
    return Sys.getLicenseManager().getFeature(vendorName, featureName);
  }

  @Override
  protected void fwChanged(Property property)
  {
    super.fwChanged(property);
    if (!isRunning())
    {
      return;
    }

    if (webServerState.equals(property))
    {
      // Web Server stopped or service failed, disconnect Niagara Remote client
      if (WEB_SERVER_STATE_STOPPED.equals(getWebServerState()) || WEB_SERVER_STATE_FAILED.equals(getWebServerState()))
      {
        disconnect();
      }
      // Web Server started, connect the Niagara Remote client unless it is disabled, connected or connecting
      else if (WEB_SERVER_STATE_STARTED.equals(getWebServerState()) && !getStatus().isDisabled() && !isConnected() && !isConnecting())
      {
        webServiceCertificate = getWebServiceCertificate();
        connectFuture = connect();
      }
    }
  }

  @Override
  public void descendantsStarted() throws Exception
  {
    if (getConnectionService().map(c -> c.isFatalFault()).orElse(true))
    {
      return;
    }

    webService = (BWebService)Sys.getService(BWebService.TYPE);
    getConnectionService().ifPresent(ccs -> ccs.registerForConnectionServiceReady(() ->
      executor.schedule(this::configureWebServer, 0, TimeUnit.SECONDS)));
  }

  private void updateHeader()
  {
    if (authenticator != null) // should not be null here but checking just in case
    {
      String deviceId = authenticator.getSystemId();
      BValue registrationHost = authenticator.get("registrationHost");

      if (registrationHost != null)
      {
        String registrationHostName = registrationHost.toString();
        BHostHeaderValidationSettings hhv = webService.getHostHeaderValidationSettings();
        String headers = hhv.getValidHostHeaders();
        String remoteHostName = deviceId + HOST_PART + (registrationHostName.indexOf('.') < 0 ? "" : registrationHostName.substring(registrationHostName.indexOf('.')));

        // Merge into the existing host headers if any are configured
        if (!headers.isEmpty())
        {
          List<String> headerList = new ArrayList<>();

          // Add any user provided host header that is not auto provisioned
          String[] headerArray = headers.split(",");
          for (String header : headerArray)
          {
            if (!header.startsWith(remoteHostName) && !header.equals(registrationHostName))
            {
              headerList.add(header);
            }
          }

          // Add auto provisioned host header
          headerList.add(remoteHostName);

          // Add registration host header
          headerList.add(registrationHostName);

          headers = String.join(",", headerList);
          hhv.setValidHostHeaders(headers);
        }
        else
        {
          hhv.setValidHostHeaders(remoteHostName + ',' + registrationHostName);
        }
      }
    }
  }

  private void configureWebServer()
  {
    BWebServer webServer = webService.getWebServer();
    // Restart web server to activate configuration changes
    if (Sys.isStationStarted())
    {
      webServer.doRestart(null);
    }

    webServiceCertificate = getWebServiceCertificate();

    // Create and add BLink for the web server status so that it can directly call this component's fwChanged()
    // to monitor web server state changes and instigate a connect or disconnect of the Niagara Remote connection
    BLink link = new BLink(webServer, BWebServer.serverState, webServerState);
    add(WEBSERVER_STATE_LINK, link, Flags.TRANSIENT | Flags.HIDDEN);

    // update host header validation
    updateHeader();

    webServerConfigured = true;

    // Do a post transport started to ensure that have attempted doing all the Niagara Remote related configuration
    // before proceeding with the generic sequence from the base class.
    transportStarted = true;
  }

  @Override
  public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BTransportsFolder.TYPE, false, cx);
  }

  @Override
  protected Logger getLogger()
  {
    return log;
  }

  @Override
  public boolean isConnected()
  {
    return client != null && client.isRunning();
  }

  @Override
  public CompletableFuture<?> connect()
  {
    if (!isOperational())
    {
      connectFail(false, "transport.nonoperational");
      return CompletableFuture.completedFuture(false);
    }

    if (authenticator == null)
    {
      connectFail(false, "transport.noAuthenticator");
      return CompletableFuture.completedFuture(false);
    }

    if (!webServerConfigured)
    {
      reconnectFuture = connectFail(true, "transport.webserver.config");
      return CompletableFuture.completedFuture(false);
    }

    try
    {
      return AccessController.doPrivileged(
        (PrivilegedExceptionAction<CompletableFuture<?>>)() ->
        {
          try
          {
            log.config("Connecting Niagara Remote");
            setStatusMessage(lex.getText("transport.connecting"));

            if (client != null)
            {
              log.fine("Connect called while CloudLink Niagara Remote client is not null, this should never happen.");
              client.stop();
              client = null;
            }

            if (clientConnectFuture != null)
            {
              clientConnectFuture.completeExceptionally(new Exception("reconnecting"));
              clientConnectFuture = null;
            }

            Map<String, IValueWrapper<?>> connectionInfo = authenticator.getConnectionInfo(getConnectionInfoName());

            if (connectionInfo.isEmpty())
            {
              reconnectFuture = connectFail(true, "transport.noConnectionInfo");
              return CompletableFuture.completedFuture(false);
            }

            Map<String, String> headers = null;

            // make sure we have a valid certificate reference
            if (webServiceCertificate == null)
            {
              webServiceCertificate = getWebServiceCertificate();
              if (webServiceCertificate == null)
              {
                return CompletableFuture.completedFuture(false);
              }
            }

            IValueWrapper<?> wrapper = connectionInfo.get("certAliasAndPassword");
            BCertificateAliasAndPassword certAliasAndPass = CertificateAliasAndPasswordWrapper.getCertificateAliasAndPassword(wrapper);
            if (certAliasAndPass == null)
            {
              reconnectFuture = connectFail(true, "transport.badConnectionInfo");
              return CompletableFuture.completedFuture(false);
            }

            SslContextFactory sslContextFactory = getSslContextFactory(certAliasAndPass);
            HttpClient httpClient = new HttpClient(sslContextFactory);
            HttpProxyUtil.configureHttpClient(httpClient,
              new BIpHost(StringWrapper.getString(connectionInfo.get("hostName"))));
            WebSocketClient wsClient = webSocketClientFactory.apply(httpClient);
            client = new NiagaraRemoteClient(wsClient, makeServerUrl(connectionInfo), headers, webServiceCertificate,
              Collections.singletonMap(DEFAULT_HTTPS_PORT, getWebServicePort()));

            client.addStatusCallback(BNiagaraRemoteTransport.this);

            clientConnectFuture = new CompletableFuture<>();
            client.start();

            return clientConnectFuture;
          }
          catch (Exception ex)
          {
            setStatus(BStatus.makeDown(getStatus(), true));
            reconnectFuture = connectFailWithBackOff("transport.connectionFailure", ex, ex.getMessage());
            if (client != null)
            {
              client.stop();
              client = null;
            }

            CompletableFuture<Void> future = new CompletableFuture<>();
            future.completeExceptionally(ex);
            return future;
          }
        }
      );
    }
    catch (PrivilegedActionException err)
    {
      connectFail(false, "transport.permissionFail");
      CompletableFuture<Void> future = new CompletableFuture<>();
      future.completeExceptionally(err.getCause());
      return future;
    }
  }

  @Override
  public boolean disconnect()
  {
    if (reconnectFuture != null)
    {
      reconnectFuture.cancel(true);
      reconnectFuture = null;
    }

    if (isConnected())
    {
      try
      {
        log.config("Disconnecting Niagara Remote");
        BStatus status = getStatus();
        if (status.isDisabled())
        {
          client.stop();
        }

        setStatus(BStatus.makeDown(status, true));
        setStatusMessage(lex.getText("transport.disconnected"));

        if (!status.isDisabled())
        {
          client.stop();
        }

        client = null;
      }
      catch (Exception ex)
      {
        log.log(Level.INFO, "Disconnect unable to stop client", (log.isLoggable(Level.FINE) ? ex : null));
        return false;
      }
    }

    return true;
  }

  @Override
  public void setupInboundMessaging()
  {
    // no inbound messaging over Niagara Remote
  }

  @Override
  protected String getThreadName()
  {
    return THREAD_NAME;
  }

  @Override
  public String getTransportType()
  {
    return "NIAGARA_REMOTE";
  }

  @Override
  public void send(MessageWrapper<? extends IMessage> payload) throws IOException
  {
    throw new UnsupportedOperationException("Direct messaging not supported by Niagara Remote transport");
  }

  /**
   * Callback to indicate when connection to cloud is established.
   */
  @Override
  public void connectionSuccess()
  {
    if (clientConnectFuture != null)
    {
      clientConnectFuture.complete(true);
      clientConnectFuture = null;
    }

    setStatus(BStatus.makeDown(getStatus(), false));
    setStatusMessage(lex.getText("transport.connected"));
    log.config("Niagara Remote connected.");

    for (IConnectionCallback cc : connectCallbacks)
    {
      try
      {
        cc.onConnect();
      }
      catch (Exception except)
      {
        log.log(Level.CONFIG, "Connection success, onConnect callback failed", (log.isLoggable(Level.FINE) ? except : null));
      }
    }
  }

  /**
   * Callback that indicates a connection could not be established.
   */
  @Override
  public void connectionFailed(Throwable throwable)
  {
    if (clientConnectFuture != null)
    {
      clientConnectFuture.completeExceptionally(throwable);
      clientConnectFuture = null;
    }

    setStatus(BStatus.makeDown(getStatus(), true));
    setStatusMessage(lex.getText("transport.connectionFailure", new Object[] { throwable.getLocalizedMessage() }));
    log.log(Level.CONFIG, "Niagara Remote connection failed", (log.isLoggable(Level.FINE) ? throwable : null));

    for (IConnectionCallback cc : connectCallbacks)
    {
      try
      {
        cc.onDisconnect();
      }
      catch (Exception except)
      {
        log.log(Level.CONFIG, "Connection failed, onDisconnect callback failed", (log.isLoggable(Level.FINE) ? except : null));
      }
    }
  }

  @Override
  public void connectionClosed(final String reason)
  {
    setStatus(BStatus.makeDown(getStatus(), true));
    String lastReason = (reason == null || reason.isEmpty()) ? lex.getText("transport.closed") : reason;
    setStatusMessage(lex.getText("transport.connectionLost", new Object[] { lastReason }));
    log.config(() -> "Niagara Remote connection lost: " + lastReason);

    for (IConnectionCallback cc : connectCallbacks)
    {
      try
      {
        cc.onDisconnect();
      }
      catch (Exception except)
      {
        log.log(Level.CONFIG, "Connection closed, onDisconnect callback failed", (log.isLoggable(Level.FINE) ? except : null));
      }
    }
  }

  /**
   * Called when a session is opened; each new session is audited once.
   */
  @Override
  public void sessionOpened(UUID sessionQualifier)
  {
    if ((sessionQualifier != null) && !sessionSet.contains(sessionQualifier))
    {
      getConnectionService().ifPresent(
        ccs ->
          ccs.getCloudAuditHistorySource().audit(
            new BCloudAuditRecord(BAbsTime.now(), NEW_REMOTE_SESSION, "", "", sessionQualifier.toString(), ""))
      );

      sessionSet.add(sessionQualifier);
    }
  }

  private X509Certificate getWebServiceCertificate()
  {
    BServerCertificateHealth certHealth = webService.getServerCertificateHealth();
    String alias = certHealth.getReturnedCert();
    ICoreKeyStore keyStore = CoreCryptoManager.get().getKeyStore();
    X509Certificate cert = null;

    try
    {
      cert = keyStore.getCertificate(alias);
    }
    catch (Exception ex)
    {
      log.log(Level.INFO, log.isLoggable(Level.FINE) ? ex : null, () -> "error retrieving certificate with alias '" + alias + '\'');
    }

    return cert;
  }

  /**
   * Construct the server portion of the url used for the niagara remote connection
   */
  private static String makeServerUrl(Map<String, IValueWrapper<?>> connectionInfo)
  {
    return WSS + StringWrapper.getString(connectionInfo.get("hostName")) + PATH;
  }

  private int getWebServicePort()
  {
    return webService.getHttpsPort().getPublicServerPort();
  }

  private SslContextFactory getSslContextFactory(BCertificateAliasAndPassword certAliasAndPass) throws Exception
  {
    ISecurityInfoProvider provider = SecurityInitializer.getInstance().getSecurityInfoProvider();
    X509TrustManager[] trustManagers = {
      CoreClientTrustManager.make(provider, DefaultExemptionApprover::new),
    };

    ClientTlsParameters tlsParams = new ClientTlsParameters(
      getSslProtocol().getDisplayTag(null),
      certAliasAndPass.getAlias());

    String password = certAliasAndPass.getPassword().getValue();
    if (!password.isEmpty())
    {
      tlsParams.setKeyPassphrase(password);
    }

    SslContextFactory factory = CoreCryptoManager.get()
      .getSslContextFactory(tlsParams, trustManagers, false);

    factory.setIncludeCipherSuites(CryptoSupport.getRecommendedCipherSuites());
    return factory;
  }

  @Override
  public Action getCertificateUpdateAction()
  {
    return certificateUpdate;
  }

  /**
   * Action that reconnects the transport, if connected, so that the
   * current certificate is used.
   *
   * @return true if a reconnect was started, false if not connected.
   */
  public final BBoolean doCertificateUpdate(BString alias)
  {
    if (isConnected())
    {
      reconnect();
      return BBoolean.TRUE;
    }

    return BBoolean.FALSE;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Private
  ///////////////////////////////////////////////////////////////////////////

  private final Set<UUID> sessionSet = Collections.newSetFromMap(new LruLinkedHashMap<>(10));
  private NiagaraRemoteClient client;
  private boolean webServerConfigured;
  private CompletableFuture<Boolean> clientConnectFuture;
  private final Function<HttpClient, WebSocketClient> webSocketClientFactory = WebSocketClient::new;
  private X509Certificate webServiceCertificate;
  private BWebService webService;

  private static final int DEFAULT_HTTPS_PORT = 443;
  private static final String HOST_PART = ".remote";
  private static final String NEW_REMOTE_SESSION = "Niagara Remote session opened";
  private static final String PATH = "/api/v1/nctunnel/";
  private static final String THREAD_NAME = "cloudLink.transport.niagaraRemote";
  private static final String WEBSERVER_STATE_LINK = "webServerStateLink";
  private static final String WEB_SERVER_STATE_FAILED = "failed";
  private static final String WEB_SERVER_STATE_STARTED = "started";
  private static final String WEB_SERVER_STATE_STOPPED = "stopped";
  private static final String WSS = "wss://";
  private static final String REMOTE_LICENSE_SUFFIX = "Remote";
  private static final Logger log = Logger.getLogger(THREAD_NAME);
}
