package com.tridium.cloudLink.file;

/**
 * This interface is used to notify a server if there was an error during a file upload.
 * Note that the client is also notified of an error via a future from the uploader.
 */
public interface IFileUploadStatus
{
  /**
   * Returns information that was populated by the upload info future.
   */
  IFileUploadInfo getInfo();

  /**
   * Returns the error thrown during the file upload process. May be null.
   */
  Throwable getError();

  /**
   * Specifies an error that occurred during the file upload
   */
  void setError(Throwable error);
}
