/*
 * Immutable description of an outgoing HTTP request, built through the nested builder and then
 * read by whatever transport sends it. The body takes one of three forms: an in-memory UTF-8 byte
 * array, a file to upload, or a callback that writes to an output stream. The builder keeps only
 * the last form set, so at most one of hasBody's three sources is non-null. toString prints the
 * headers through safeHdrs, which shortens the Authorization value.
 */
package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.CloudLinkConstants;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javax.baja.security.BCertificateAliasAndPassword;

public class HttpRequestMessage implements IMessage
{
  public enum HttpMethod
  {
    GET, POST, PUT, DELETE, PATCH, OPTIONS, HEAD, CONNECT, TRACE
  }

  /**
   * Takes the builder's header map and body array as they are, with no further copy, so building
   * twice from one builder gives messages that share them.
   */
  protected HttpRequestMessage(HttpRequestMessageBuilder builder)
  {
    this.method = builder.method;
    this.url = builder.url;
    this.requestHeaders = builder.requestHeaders;
    this.mimeType = builder.mimeType;
    this.certAliasAndPass = builder.certAliasAndPass;
    this.body = builder.body;
    this.fileToUpload = builder.fileToUpload;
    this.contentSupplier = builder.contentSupplier;
  }

  public HttpMethod getMethod()
  {
    return this.method;
  }

  public URL getUrl()
  {
    return this.url;
  }

  public String getMimeType()
  {
    return this.mimeType;
  }

  /**
   * Read-only view over the stored headers, so callers cannot add or remove entries.
   */
  public Map<String, Object> getRequestHeaders()
  {
    return Collections.unmodifiableMap(this.requestHeaders);
  }

  public boolean hasBody()
  {
    return this.body != null
        || this.contentSupplier != null
        || this.fileToUpload != null;
  }

  public boolean isBodyStreamed()
  {
    return this.contentSupplier != null;
  }

  public boolean isFileUpload()
  {
    return this.fileToUpload != null;
  }

  public String getBody()
  {
    return this.body != null
        ? new String(this.body, StandardCharsets.UTF_8)
        : null;
  }

  public Consumer<OutputStream> getBodyStream()
  {
    return this.contentSupplier;
  }

  public File getFileToUpload()
  {
    return this.fileToUpload;
  }

  /**
   * Only an in-memory body is counted, so a streamed or file-upload request reports 0 even though
   * it has a body.
   */
  public int getLength()
  {
    if ( this.body != null)
    {
      return this.body.length;
    }
    else
    {
      return 0;
    }
  }

  public byte[] getPayload()
  {
    // Returns the stored array itself, or the shared empty array when there is no in-memory body.
    return this.body != null ? this.body : CloudLinkConstants.EMPTY_BYTES;
  }

  public Map<String, Object> getMetadata()
  {
    return this.getRequestHeaders();
  }

  public Optional<BCertificateAliasAndPassword> getCertificateAliasAndPassword()
  {
    return Optional.ofNullable(this.certAliasAndPass);
  }

  @Override
  public String toString() {
    return String.valueOf(method) +
            ' ' +
            url +
            ' ' +
            mimeType +
            "\n  hdrs:" +
            safeHdrs() +
            '\n' +
            getBody();
  }

  /**
   * Formats the headers like a map's toString, but shortens the Authorization value. At 80
   * characters, 80-12-25=43 exceeds 35, so it prints the first 12 characters, "...", then the last
   * 25. At 60 characters, 23 does not exceed 35, so it prints only the first 12 characters and
   * "...". The tail is therefore shown only for values longer than 72 characters.
   */
  private String safeHdrs()
  {
    Iterator<Map.Entry<String, Object> > i = requestHeaders.entrySet().iterator();
    if (!i.hasNext())
      return "{}";

    StringBuilder sb = new StringBuilder();
    sb.append('{');
    for (;;) {
      Map.Entry<String, Object> e = i.next();
      String key = e.getKey();
      Object value = e.getValue();
      sb.append(key).append('=');
      if ( "Authorization".equals(key) ) {
        String s = Objects.toString(value);
        int slen = s.length();
        if ( slen - BT_PREFIX_LEN - BT_SUFFIX_LEN > BT_LENGTH_COMPARISON ) {
          sb.append(s, 0, BT_PREFIX_LEN).append("...").append(s.substring(slen - BT_SUFFIX_LEN) );
        } else {
          sb.append(s, 0, Math.min(BT_PREFIX_LEN, slen)).append("...");
        }
      } else {
        sb.append(value);
      }
      if (!i.hasNext())
        return sb.append('}').toString();
      sb.append(',').append(' ');
    }
  }

  public static class HttpRequestMessageBuilder
  {
    /**
     * The URL must be non-null, but the method is not checked. Headers are copied into a new
     * HashMap, and null becomes an empty map, so later changes to the caller's map do not reach
     * the request.
     */
    public HttpRequestMessageBuilder(HttpMethod method, URL url, Map<String, Object> requestHeaders)
    {
      Objects.requireNonNull(url, "HttpRequestMessage: url must not be null");
      this.method = method;
      this.url = url;
      this.requestHeaders = requestHeaders == null ? new HashMap<>() : new HashMap<>(requestHeaders);
    }

    public HttpRequestMessageBuilder mimeType(String mimeType)
    {
      this.mimeType = mimeType;
      return this;
    }

    public HttpRequestMessageBuilder certificateAliasAndPassword(BCertificateAliasAndPassword certAliasAndPass)
    {
      this.certAliasAndPass = certAliasAndPass;
      return this;
    }

    /**
     * Each body setter clears the other two, so the last one called decides the mode. A null
     * string throws here.
     */
    public HttpRequestMessageBuilder body(String body)
    {
      this.body = body.getBytes(StandardCharsets.UTF_8);
      this.fileToUpload = null;
      this.contentSupplier = null;
      return this;
    }

    public HttpRequestMessageBuilder body(byte[] body)
    {
      // The array is cloned, so the caller may reuse its buffer after this call.
      this.body = body.clone();
      this.fileToUpload = null;
      this.contentSupplier = null;
      return this;
    }

    public HttpRequestMessageBuilder fileToUpload(File fileToUpload)
    {
      this.fileToUpload = fileToUpload;
      this.body = null;
      this.contentSupplier = null;
      return this;
    }

    public HttpRequestMessageBuilder contentSupplier(Consumer<OutputStream> contentSupplier)
    {
      this.contentSupplier = contentSupplier;
      this.body = null;
      this.fileToUpload = null;
      return this;
    }

    public HttpRequestMessage build()
    {
      return new HttpRequestMessage(this);
    }

    private final HttpMethod method;
    private final URL url;
    private final Map<String, Object> requestHeaders;
    private String mimeType;
    private BCertificateAliasAndPassword certAliasAndPass;
    private byte[] body;
    private File fileToUpload;
    private Consumer<OutputStream> contentSupplier;
  }

  private static final int BT_LENGTH_COMPARISON = 35;
  private static final int BT_PREFIX_LEN = 12;
  private static final int BT_SUFFIX_LEN = 25;
  private static final int BT_NONTOKEN_PREFIX_LEN = 12;

  private final HttpMethod method;
  private final URL url;
  private final String mimeType;
  private final Map<String, Object> requestHeaders;
  private final byte[] body;
  private final BCertificateAliasAndPassword certAliasAndPass;
  private final File fileToUpload;
  private final Consumer<OutputStream> contentSupplier;
}
