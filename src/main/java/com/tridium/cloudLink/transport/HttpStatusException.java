/*
 * IOException that carries an HTTP status code, the response headers and, optionally, a parsed
 * JSON error body. Callers can react to the status code instead of the message text.
 */
package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class HttpStatusException extends IOException

{
  public HttpStatusException(int statusCode, String message, Map<String, List<String>> headers,
                             JSONObject body) {
    super(message);
    this.statusCode = statusCode;
    // A null body becomes an empty Optional, so getErrorBody never returns null.
    this.body = Optional.ofNullable(body);
    this.headers = headers;
  }

  public HttpStatusException(int statusCode, String message, Map<String, List<String>> headers) {
    super(message);
    this.statusCode = statusCode;
    this.body = Optional.empty();
    this.headers = headers;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public Map<String, List<String>> getHeaders() {
    // Read-only view over the map passed to the constructor, which is not copied.
    return Collections.unmodifiableMap(headers);
  }

  public Optional<JSONObject> getErrorBody() {
    return body;
  }

  @Override
  public String toString() {
    // When there is no error body, an empty JSON object is printed in its place.
    return String.format(
        "HttpStatusException: status code: %s, headers: %s, message: %s, body: %s", statusCode,
        CloudLinkUtils.makeMultiMapString(headers), this.getMessage(),
        body.orElseGet(() -> new JSONObject("{}")));
  }

  private final int statusCode;
  private final Optional<JSONObject> body;
  private final Map<String, List<String>> headers;
}
