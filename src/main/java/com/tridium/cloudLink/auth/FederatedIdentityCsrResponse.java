/*
 * Turns the HTTP reply to a CSR request into a result message and an array of X509 certificates.
 * Unlike the other response classes, the constructor declares Exception. JSON, certificate
 * decoding and close errors propagate to the caller, and the finally block closes the message
 * first. A reply without a JSON content type leaves both fields null.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.security.cert.X509Certificate;
import java.util.List;

public final class FederatedIdentityCsrResponse
{
  public FederatedIdentityCsrResponse(HttpResponseMessage message)
    throws Exception
  {
    try
    {
      statusCode = message.getStatusCode();
      List<String> headers = message.getHeaders().get("content-type");
      if (headers != null && headers.contains("application/json"))
      {
        JSONObject data = new JSONObject(message.getBodyAsString());
        // message is read before the certificates, so a body missing it throws before any
        // certificate is decoded.
        resultMessage = data.getString(MESSAGE);

        JSONArray certs = data.getJSONArray(RESPONSE);
        // The array has one slot per JSON entry in the server's order; each entry is a string
        // decoded by NX509Certificate.make.
        certificates = new X509Certificate[certs.length()];
        for (int lcv = 0; lcv < certs.length(); ++lcv)
        {
          certificates[lcv] = NX509Certificate.make(certs.getString(lcv)).getCertificate();
        }
      }
    }
    finally
    {
      if (message != null)
      {
        // Unlike the sibling classes, close failures are not caught here and surface from the
        // constructor.
        message.close();
      }
    }
  }

  public boolean isSuccessful()
  {
    // Success needs status 200 and at least one certificate; an empty JSON array gives false.
    return statusCode == 200 && certificates != null && certificates.length > 0;
  }

  public String getMessage()
  {
    return resultMessage;
  }

  public X509Certificate[] getCertificates()
  {
    // Returns the array held by this object, so changes made by the caller are visible through
    // later calls.
    return certificates;
  }

  private final int statusCode;

  private String resultMessage;
  private X509Certificate[] certificates;

  private final static String MESSAGE = "message";
  private final static String RESPONSE = "response";
}
