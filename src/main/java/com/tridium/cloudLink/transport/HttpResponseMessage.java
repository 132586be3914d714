/*
 * Wraps an OkHttp Response to expose its status, headers and body as an IMessageResponse. close
 * must be called to release the underlying response. The string and byte accessors read the OkHttp
 * body, which can be consumed only once. Read errors are logged and give empty results instead of
 * exceptions.
 */
package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.CloudLinkConstants;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpResponseMessage implements IMessageResponse, Closeable
{
  //////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////

  public HttpResponseMessage(Response response)
  {
    Objects.requireNonNull(response, "The HTTP Response cannot be null.");
    this.response = response;
  }

  ///////////////////////////////////////////////////////////
  // Public Methods
  ///////////////////////////////////////////////////////////

  public int getStatusCode()
  {
    return this.response.code();
  }

  public Map<String, List<String>> getHeaders()
  {
    return this.response.headers().toMultimap();
  }

  public InputStream getBody()
  {
    return this.getResponseBody().byteStream();
  }

  public String getBodyAsString()
  {
    try
    {
      if ( this.getResponseBody() == null ) return "";
      // Reading consumes the body, so a later getPayload or getBody call cannot read it again.
      return this.getResponseBody().string();
    }
    catch(Exception ex)
    {
      log.log(Level.INFO, "Error getting message payload: " + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
      return "";
    }
  }

  /**
   * Always 0, whatever the body holds.
   */
  public int getLength()
  {
    return 0;
  }

  public byte[] getPayload()
  {
    try
    {
      if ( this.getResponseBody() == null ) return CloudLinkConstants.EMPTY_BYTES;
      return this.getResponseBody().bytes();
    }
    catch(Exception ex)
    {
      log.log(Level.INFO, "Error getting message payload: ", log.isLoggable(Level.FINE) ? ex : null);
      return CloudLinkConstants.EMPTY_BYTES;
    }
  }

  /**
   * Each header's values are joined with commas. For example, two Set-Cookie values "a" and "b"
   * become the single value "a,b".
   */
  public Map<String, Object> getMetadata()
  {
    return this.response.headers()
      .toMultimap()
      .entrySet()
      .stream()
      .collect(Collectors.toMap(Map.Entry::getKey, e -> String.join(",", e.getValue())));
  }

  private static final Logger log = Logger.getLogger("cloudLink.transport.http");

  /**
   * Closing the OkHttp response releases its body and connection resources.
   */
  @Override
  public void close() throws IOException
  {
    this.response.close();
  }

  protected ResponseBody getResponseBody()
  {
    return this.response.body();
  }

  private final Response response;
}
