package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.util.BICachingCertificateConsumer;
import com.tridium.crypto.core.io.CoreClientTrustManager;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CryptoCoreClientSocketFactory;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.IOException;
import java.net.URLPermission;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.Generated;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.BCertificateAliasAndPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

import okhttp3.Authenticator;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;

@NiagaraType
/**
 * HTTP Transport is used to send messages to an HTTP endpoint.
 */
@NiagaraProperty(
    name = "connectTimeout",
    type = "int",
    defaultValue = "15000",
    facets = {
        @Facet( name = "BFacets.MIN", value = "0"),
        @Facet( name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
    }
)
@NiagaraProperty(
    name = "readTimeout",
    type = "int",
    defaultValue = "30000",
    facets = {
        @Facet( name = "BFacets.MIN", value = "0"),
        @Facet( name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
    }
)
@NiagaraProperty(
    name = "writeTimeout",
    type = "int",
    defaultValue = "15000",
    facets = {
        @Facet( name = "BFacets.MIN", value = "0"),
        @Facet( name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")")
    }
)
@NiagaraProperty(
    name = "sslProtocol",
    type = "BTlsVersion",
    defaultValue = "BTlsVersion.TLSv1_2",
    facets = @Facet( "BFacets.make( BFacets.SECURITY, BBoolean.TRUE )" ),
    flags = 5
)
@NiagaraAction(
    name = "certificateUpdate",
    parameterType = "BString",
    defaultValue = "BString.DEFAULT",
    returnType = "BBoolean",
    flags = 4
)
public class BHttpTransport
    extends BAbstractConnectionlessTransport
    implements BICachingCertificateConsumer
{
  @Generated
  public static final Property connectTimeout = newProperty(0, 15000,
    BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  @Generated
  public int getConnectTimeout() { return getInt(connectTimeout); }

  @Generated
  public void setConnectTimeout(int v) { setInt(connectTimeout, v, null); }

  @Generated
  public static final Property readTimeout = newProperty(0, 30000,
    BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  @Generated
  public int getReadTimeout() { return getInt(readTimeout); }

  @Generated
  public void setReadTimeout(int v) { setInt(readTimeout, v, null); }

  @Generated
  public static final Property writeTimeout = newProperty(0, 15000,
    BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.UNITS, BUnit.getUnit("millisecond"))));

  @Generated
  public int getWriteTimeout() { return getInt(writeTimeout); }

  @Generated
  public void setWriteTimeout(int v) { setInt(writeTimeout, v, null); }

  @Generated
  public static final Property sslProtocol = newProperty(5, BTlsVersion.TLSv1_2,
    BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

  @Generated
  public BTlsVersion getSslProtocol() { return (BTlsVersion)get(sslProtocol); }

  @Generated
  public void setSslProtocol(BTlsVersion v) { set(sslProtocol, v, null); }

  @Generated
  public static final Action certificateUpdate = newAction(4, BString.DEFAULT, null);

  @Generated
  public BBoolean certificateUpdate(BString parameter) { return (BBoolean)invoke(certificateUpdate, parameter, null); }

  @Override
  @Generated
  public Type getType() { return TYPE; }

  @Generated
  public static final Type TYPE = Sys.loadType(BHttpTransport.class);

  private static final Logger log = Logger.getLogger("cloudLink.transport.http");
  protected static final String DEFAULT_CLIENT = "default";

  private final Map<String, OkHttpClient> clients = new HashMap<>();
  private Consumer<IMessage> messageLogger;

  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  @Override
  public String getTransportType()
  {
    return "HTTP";
  }

  @Override
  public void started()
    throws Exception
  {
    super.started();
    if (getConnectionService().map( c -> c.isFatalFault() ).orElse(true))
    {
      return;
    }
    try
    {
      BAbstractCloudLinkHandlerFactory factory = (BAbstractCloudLinkHandlerFactory)((BCloudConnectionService)getConnectionService()
          .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
          .getMessageHandlerFactory(getTransportType())
          .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

      messageLogger = factory.getMessageLogger();
    }
    catch (IllegalStateException ex)
    {
      configFatal(lex.getText("transport.noHandlerFactory"));
      log.log(Level.WARNING, "Unable to locate message handler for HTTP transport, are you missing a module?", log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  @Override
  public void stopped()
    throws Exception
  {
    super.stopped();
    clients.clear();
  }

  @Override
  public void changed(Property prop, Context context)
  {
    if(!isRunning() || getConnectionService().map( c -> c.isFatalFault() ).orElse(true))
    {
      return;
    }
    if (prop.equals(connectTimeout) || prop.equals(writeTimeout) || prop.equals(readTimeout) || prop.equals(sslProtocol))
    {
      clients.clear();
    }
  }

  private OkHttpClient getClient(final BCertificateAliasAndPassword certAliasAndPass)
    throws Exception
  {
    String certAlias = certAliasAndPass == null ? null : certAliasAndPass.getAlias();
    OkHttpClient client;
    if (certAlias == null)
    {
      client = clients.get(DEFAULT_CLIENT);
    }
    else
    {
      client = clients.get(certAlias);
    }
    if (client == null)
    {
      client = makeClient(certAliasAndPass);
    }
    return client;
  }

  private OkHttpClient makeClient(final BCertificateAliasAndPassword certAliasAndPass)
    throws Exception
  {
    try
    {
      return AccessController.doPrivileged((PrivilegedExceptionAction<OkHttpClient>)() -> {

        ConnectionSpec spec =
          new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(getSslProtocol().getDisplayTag(null))
            .cipherSuites(CryptoSupport.getRecommendedCipherSuites())
            .build();

        String certAlias = null;
        String password = null;
        if (certAliasAndPass != null)
        {
          certAlias = certAliasAndPass.getAlias();
          password = certAliasAndPass.getPassword().getValue();
        }
        ClientTlsParameters tlsParameters = new ClientTlsParameters(getSslProtocol().getDisplayTag(null), certAlias);

        if (password != null && !password.isEmpty())
        {
          tlsParameters.setKeyPassphrase(password);
        }
        CryptoCoreClientSocketFactory factory =
          new CryptoCoreClientSocketFactory(tlsParameters);
        CoreClientTrustManager trustManager =
          CoreClientTrustManager.make(CoreCryptoManager.get(), () -> null);  // use default setting
        OkHttpClient client =
          new OkHttpClient.Builder()
            .connectionSpecs(Collections.singletonList(spec))
            .sslSocketFactory(factory, trustManager)
            .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
            .writeTimeout(getWriteTimeout(), TimeUnit.MILLISECONDS)
            .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
            .proxyAuthenticator((route, response) -> {
              java.net.PasswordAuthentication auth = java.net.Authenticator.requestPasswordAuthentication(
                route.proxy().address().toString(), null, 0, "http", response.message(), "basic");
              return auth == null ? null : response.request().newBuilder().header("Proxy-Authorization",
                okhttp3.Credentials.basic(auth.getUserName(), new String(auth.getPassword()))).build();
            })
            .build();
        clients.put(certAlias != null ? certAlias : DEFAULT_CLIENT, client);
        return client;
      });
    }
    catch (PrivilegedActionException e)
    {
      throw e.getException();
    }
  }

///////////////////////////////////////////////////////////////
// Actions
///////////////////////////////////////////////////////////////
  @Override
  public Action getCertificateUpdateAction()
  {
    return certificateUpdate;
  }
  /**
   * When a certificate is updated we should clear the cache of clients.
   * This will ensure we do not continue to use an out of date certificate.
   * @param alias alias of the certificate being updated
   * @return true if a cached client for the alias was removed
   */
  @SuppressWarnings("unused")
  public final BBoolean doCertificateUpdate(BString alias)
  {
    return BBoolean.make(clients.remove(alias.getString()) != null);
  }
///////////////////////////////////////////////////////////////
// Send
///////////////////////////////////////////////////////////////

  @Override
  public void send(final MessageWrapper<? extends IMessage> payload)
    throws IOException
  {
    if (getStatus().isFault())
    {
      payload.getTransportFuture().completeExceptionally(new IOException("Unable to send while HTTP transport is in fault."));
      return;
    }
    if (getStatus().isDisabled())
    {
      payload.getTransportFuture().completeExceptionally(new IOException("Unable to send while HTTP transport is disabled."));
      return;
    }
    if (!canSend())
    {
      payload.getTransportFuture().completeExceptionally(new IOException("HTTP transport is unable to send."));
      return;
    }
    try
    {
     if ( payload.getMessage() instanceof HttpRequestMessage) {
       HttpRequestMessage message = (HttpRequestMessage)payload.getMessage();

       checkPermission(message);

       HttpResponseMessage responseMessage =
          AccessController.doPrivileged((PrivilegedExceptionAction<HttpResponseMessage>)() -> {
           OkHttpClient client = getClient((BCertificateAliasAndPassword)message.getCertificateAliasAndPassword().orElse(null));
            Request request = makeRequest( message );

            log.finest( () -> String.format("Sending : %s, %s, %s ",message.getMethod(), CloudLinkUtils.prepareUrlForLogging(message.getUrl()), message.getMimeType() ));
            Response response = client.newCall(request).execute();
            HttpResponseMessage resultMessage = new HttpResponseMessage( response );
            messageLogger.accept(resultMessage);
            if ( !response.isSuccessful() ) {
              String errorMessage = "";
              JSONObject jsonErr = null;
              //we must close all responses
              try {
                if (response.body() != null)
                {
                  MediaType contentType = response.body().contentType();
                  String respBody = response.body().string();
                  if (contentType != null && contentType.subtype().toLowerCase().contains("json")) {
                    try {
                      jsonErr = new JSONObject(new JSONTokener(respBody));
                      errorMessage = jsonErr.optString("message", Objects.toString(jsonErr));
                    } catch (JSONException e1)
                    {
                      log.fine(() -> String.format("JSON response body could not be parsed: %s", respBody));
                      errorMessage = respBody; // if problem with json just use for message
                    }
                  }
                  else
                  {
                    errorMessage = respBody; // not json
                  }
                }
                if (errorMessage.isEmpty())
                {
                  errorMessage = response.message(); // use generic http message from code
                }
              }
              finally
              {
                response.close();
              }
              final String finalErrorMessage = errorMessage;
              log.fine( () -> String.format("Sending : %s, %s, %s ",message.getMethod(), CloudLinkUtils.prepareUrlForLogging(message.getUrl()), message.getMimeType() ));
              throw new HttpStatusException(
                response.code(),
                errorMessage,
                response.headers().toMultimap(),
                jsonErr);
            }
            return resultMessage;
          });
        payload.getTransportFuture().complete(responseMessage);
      } else {
        IOException ioEx = new IOException("Invalid message type for HTTP transport " + payload.getMessage().getClass().getName());
        payload.getTransportFuture().completeExceptionally(ioEx);
        throw ioEx;
      }
    }
    catch (PrivilegedActionException e)
    {
      Exception inner = e.getException();
      payload.getTransportFuture().completeExceptionally(inner);
    }
  }

  @Override
  public boolean canSend()
  {
    return isOperational();
  }

  /**
   * Perform a permission check
   *
   * @param httpRequestMessage message to check
   */
  public static final void checkPermission(HttpRequestMessage httpRequestMessage)
  {
    SecurityManager sm = System.getSecurityManager();
    if (sm == null)
    {
      throw new SecurityException("Transport cannot send message because there is no security manager");
    }
    String methodName = httpRequestMessage.getMethod().name();
    String headers = String.join(",", httpRequestMessage.getRequestHeaders().keySet());
    String permissionActions = String.format("%s%s%s", methodName, headers.isEmpty() ? "" : ":", headers);
    sm.checkPermission(new URLPermission(httpRequestMessage.getUrl().toString(), permissionActions));
  }

  private static Request makeRequest( HttpRequestMessage message )
  {
    Request.Builder reqBuilder = new Request.Builder();
    reqBuilder.url( message.getUrl() );

    Map<String, Object> headers = message.getRequestHeaders();
    if ( message.hasBody() ) {
      MediaType mimeType = message.getMimeType() != null ? MediaType.get(message.getMimeType()) : null;
      RequestBody body;
      if ( message.isFileUpload() ) {
        body = new MultipartBody.Builder()
          .setType(MultipartBody.FORM)
          .addFormDataPart("file", message.getFileToUpload().getName(),
            RequestBody.create(mimeType, message.getFileToUpload()))
          .build();
      }
      else if ( message.isBodyStreamed() ) {
        body = new RequestBody() {
          public MediaType contentType() { return mimeType; }
          public void writeTo(BufferedSink bufferedSink)
            throws IOException
          {
            message.getBodyStream().accept( bufferedSink.outputStream() );
          }
        };
      }
      else {
        body = RequestBody.create( mimeType, message.getPayload(), 0, getMessageSize( message, headers));
      }

      if ( message.getMethod() == HttpRequestMessage.HttpMethod.POST )
      {
        reqBuilder.post( body );
      }
      else if ( message.getMethod() == HttpRequestMessage.HttpMethod.PUT )
      {
        reqBuilder.put( body );
      }
      else if ( message.getMethod() == HttpRequestMessage.HttpMethod.PATCH )
      {
        reqBuilder.patch( body );
      }
      else if ( message.getMethod() == HttpRequestMessage.HttpMethod.DELETE )
      {
        reqBuilder.delete( body );
      }
      else
      {
        //should never happen, but just in case.
        log.warning( () -> String.format("Unsupported: HTTP Message of type %s with a body, dropping body.", message.getMethod()));
      }
    }
    else {
      if ( message.getMethod() == HttpRequestMessage.HttpMethod.GET) {
        reqBuilder.get();
      }
      else if ( message.getMethod() == HttpRequestMessage.HttpMethod.DELETE )
      {
        reqBuilder.delete();
      }
      else if ( message.getMethod() == HttpRequestMessage.HttpMethod.POST )
      {
        reqBuilder.post(Util.EMPTY_REQUEST);
      }
      else
      {
        //should never happen, but just in case.
        log.warning( () -> String.format("Unsupported: HTTP Message of type %s with no body, using GET.", message.getMethod()));
      }
    }

    if (headers != null) // Allow null headers so this doesn't blow up in random places
    {
      headers.forEach((key, value) -> reqBuilder.addHeader(key, value.toString()));
    }

    return reqBuilder.build();
  }

  private static int getMessageSize(HttpRequestMessage message, Map<String, Object> headers)
  {
    if (headers.containsKey("Content-Length")){
      Object len = headers.get("Content-Length");
      int size;
      if (len instanceof Number)
      {
        size = ((Number)len).intValue();
      }
      else
      {
        size = Integer.parseInt(len.toString());
      }
      if (size >= 0 && size <= message.getPayload().length) {
        return size;
      }
      throw new IndexOutOfBoundsException("Content length is out of range of message payload");
    }
    return message.getPayload().length;
  }

  @Override
  protected boolean retriableError(Throwable err)
  {
    if (err instanceof HttpStatusException)
    {
      HttpStatusException httpErr = (HttpStatusException)err;
      // These status codes are considered non recoverable
      // Not found, Not Modified, or I'm a Teapot
      switch (httpErr.getStatusCode())
      {
        case 404: //Not found
        case 304: //Not modified
        case 418:
          return false;
        default:
          return true;
      }
    }
    return true;
  }
}
