package com.tridium.cloudLink.file;

import java.util.Collections;
import java.util.Map;

/**
 * Represents information received from a cloud server related to a particular file
 * upload
 */
public interface IFileUploadInfo
{
  /**
   * Returns the destination URL of the file upload
   */
  String getUrl();

  /**
   * Returns a correlation ID associated with the file upload.
   */
  String getCorrelationId();

  /**
   * Returns the upload metadata that the server returned to us. This could theoretically
   * be null.
   *
   * @see FileUploadRequest#getMetadata()
   */
  default Map<String, String> getServerUploadMetadata()
  {
    // Defaults to an empty map, so callers get no metadata instead of null unless an
    // implementation returns null.
    return Collections.emptyMap();
  }
}
