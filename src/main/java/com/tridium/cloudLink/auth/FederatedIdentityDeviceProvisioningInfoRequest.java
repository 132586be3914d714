/*
 * Builds an HTTPS GET for device provisioning manifests, authenticated by a client certificate.
 * The URL is built once in the constructor, with the vendor version of BCloudConnectionService's
 * type in the path. toMessage adds trace headers and an If-None-Match header carrying the previous
 * provisioning id when one is known. The isFinal argument is not read.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.util.TraceContextUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BCertificateAliasAndPassword;

public class FederatedIdentityDeviceProvisioningInfoRequest implements IMessageBuilder
{
  public FederatedIdentityDeviceProvisioningInfoRequest(String server, String provisioningId, BCertificateAliasAndPassword certAliasAndPass)
  {
    try
    {
      // The vendor version fills the single %s in API_PATH after the server is joined in front of
      // it.
      url = new URL(String.format("https://" + server + API_PATH, BCloudConnectionService.TYPE.getVendorVersion().toString()));
    }
    catch (MalformedURLException ex)
    {
      // On failure url stays null and toMessage still passes it to the request builder.
      log.log(Level.INFO, "Unable to build URL for device provisioning info request",
          log.isLoggable(Level.FINE) ? ex : null);
    }

    eTag = provisioningId;
    this.certAliasAndPass = certAliasAndPass;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    Map<String, Object> requestHeaders = TraceContextUtil.makeHttpTraceHeaders(log, "device provisioning info");

    // Under HTTP conditional requests, a server may answer 304 Not Modified when this tag still
    // matches, so the manifest need not be sent again. An empty or null id sends no header, which
    // asks for the full manifest.
    if (eTag != null && !eTag.isEmpty())
    {
      requestHeaders.put(IF_NONE_MATCH, eTag);
    }

    // A GET, so no body or MIME type is set; only trace headers, the optional tag and the
    // certificate go with it.
    return new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.GET, url, requestHeaders)
        .certificateAliasAndPassword(certAliasAndPass)
        .build();
  }

  private final static Logger log = Logger.getLogger("cloudLink.auth.federated");

  private final BCertificateAliasAndPassword certAliasAndPass;
  private URL url;
  private final String eTag;

  private final static String IF_NONE_MATCH = "If-None-Match";

  private static final String API_PATH = "/api/v1/deviceprovisioning/versions/%s/manifests";
}
