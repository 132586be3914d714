/*
 * Builds an HTTPS POST that sends a PKCS#10 certificate signing request as JSON to one of three
 * certificate endpoints. The nested builder requires a server and a CSR. It then takes one
 * credential, a device code or a certificate alias, plus a rolling flag, and the constructor
 * copies these into final fields. toMessage encodes the CSR, chooses the path from the flag and
 * credential, and adds the device code as a header when it applies. It returns null when the CSR
 * cannot be encoded or the URL cannot be built.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.util.TraceContextUtil;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BCertificateAliasAndPassword;

public class FederatedIdentityCsrRequest implements IMessageBuilder
{
  /**
   * Holds the request's settings until build(); device code and certificate alias replace each
   * other, so the last one set decides the credential.
   */
  public static class FederatedIdentityCsrRequestBuilder
  {
    public FederatedIdentityCsrRequestBuilder(String server, NPKCS10CertificationRequest request)
    {
      Objects.requireNonNull(server, "FederatedIdentityCsrRequest: server must not be null");
      Objects.requireNonNull(request, "FederatedIdentityCsrRequest: request must not be null");

      this.server = server;
      this.request = request;
    }

    public FederatedIdentityCsrRequestBuilder deviceCode(String deviceCode)
    {
      // Setting a device code clears any certificate and resets isRolling, so isRolling(true)
      // called before deviceCode(...) is lost.
      this.deviceCode = deviceCode;
      certAliasAndPass = null;
      isRolling = false;

      return this;
    }

    public FederatedIdentityCsrRequestBuilder certificateAliasAndPassword(BCertificateAliasAndPassword certAliasAndPass)
    {
      // Clears the device code but leaves isRolling as it was, so the rolling flag and certificate
      // can be set in either order.
      this.certAliasAndPass = certAliasAndPass;
      deviceCode = null;

      return this;
    }

    public FederatedIdentityCsrRequestBuilder isRolling(boolean isRolling)
    {
      this.isRolling = isRolling;
      return this;
    }

    public FederatedIdentityCsrRequest build()
    {
      return new FederatedIdentityCsrRequest(this);
    }

    private final String server;
    private final NPKCS10CertificationRequest request;

    private String deviceCode;
    private BCertificateAliasAndPassword certAliasAndPass;
    private boolean isRolling;
  }

  /**
   * Copies every builder field, so changing the builder after build() does not affect this
   * request.
   */
  protected FederatedIdentityCsrRequest(FederatedIdentityCsrRequestBuilder builder)
  {
    federatedIdentityHost = builder.server;
    csr = builder.request;
    deviceCode = builder.deviceCode;
    certAliasAndPass = builder.certAliasAndPass;
    isRolling = builder.isRolling;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonSerializer = QuickJSONWriter.make(stringWriter);
    jsonSerializer.object();
    try
    {
      // encodeToString may throw any exception; it is caught broadly and null is returned, so
      // callers must expect no message.
      jsonSerializer.key(CSR).value(csr.encodeToString());
    }
    catch (Exception ex)
    {
      log.log(Level.INFO, "Unable to serialize csr request",
        log.isLoggable(Level.FINE) ? ex : null);
      return null;
    }
    jsonSerializer.endObject();
    stringWriter.flush();

    // isRolling wins first, then a device code selects bootstrap, and otherwise bootstrap-renew is
    // used. For example, deviceCode("x") alone gives /api/v1/certificate/bootstrap;
    // certificateAliasAndPassword(c).isRolling(true) gives /rolling;
    // certificateAliasAndPassword(c) alone gives /bootstrap-renew.
    String apiPath = isRolling ? ROLLING_API_PATH : deviceCode != null ? BOOTSTRAP_API_PATH : BOOTSTRAP_RENEW_API_PATH;
    String urlString = "https://" + federatedIdentityHost + apiPath;

    URL url;
    try
    {
      url = new URL(urlString);
    }
    catch (MalformedURLException ex)
    {
      log.log(Level.INFO, "Unable to build URL for federated identity csr request url = ["+urlString+']',
        log.isLoggable(Level.FINE) ? ex : null);
      return null;
    }

    // The returned map is modified below, so it must accept put.
    Map<String, Object> requestHeaders = TraceContextUtil.makeHttpTraceHeaders(log, "csr request");

    // isRolling(true) called after deviceCode(...) keeps the device code in the builder; this test
    // keeps it out of the rolling request. The code travels as a header named "deviceCode", not in
    // the body.
    if (!isRolling && deviceCode != null)
    {
      requestHeaders.put(DEVICE_CODE, deviceCode);
    }

    // certAliasAndPass is null in the device-code flow, so those requests carry no client
    // certificate.
    return new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.POST, url, requestHeaders)
        .mimeType("application/json")
        .certificateAliasAndPassword(certAliasAndPass)
        .body(stringWriter.getBuffer().toString())
        .build();
  }

  private final static Logger log = Logger.getLogger("cloudLink.auth.federated");

  private final String federatedIdentityHost;
  private final String deviceCode;
  private final NPKCS10CertificationRequest csr;
  private final BCertificateAliasAndPassword certAliasAndPass;
  private final boolean isRolling;

  private final static String DEVICE_CODE = "deviceCode";
  private final static String CSR = "certificateSigningRequest";

  private final static String BOOTSTRAP_API_PATH = "/api/v1/certificate/bootstrap";
  private final static String BOOTSTRAP_RENEW_API_PATH = "/api/v1/certificate/bootstrap-renew";
  private final static String ROLLING_API_PATH = "/api/v1/certificate/rolling";
}
