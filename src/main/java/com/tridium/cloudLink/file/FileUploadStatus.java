package com.tridium.cloudLink.file;

/**
 * Implementation of the IFileUploadStatus interface.
 */
public class FileUploadStatus
  implements IFileUploadStatus
{

  /**
   * Constructs FileUploadStatus object
   * @param request The file upload request that created this object
   * @param info The information object for this upload.
   */
  public FileUploadStatus(FileUploadRequest request, IFileUploadInfo info)
  {
    // Neither argument is checked for null.
    this.request = request;
    this.info = info;
  }

  /**
   * The information object for this upload.
   * 
   * @return The IFileUploadInfo object for this upload.
   */
  @Override
  public IFileUploadInfo getInfo()
  {
    return info;
  }

  /**
   * null if no error, Throwable if error was encountered.
   * 
   * @return null if no error, Throwable if error was encountered.
   */
  @Override
  public Throwable getError()
  {
    return error;
  }

  /**
   * Sets the error, null means no error, or any other Throwable can be provided if an error occurred.
   * 
   * @param error null if no error, or a Throwable if an error occurred.
   */
  @Override
  public void setError(Throwable error) { this.error = error; }

  /**
   * The request associated with this status.
   * @return The request associated with this status.
   */
  public FileUploadRequest getRequest()
  {
    return request;
  }

  //region Fields
  
  private final FileUploadRequest request;
  private final IFileUploadInfo info;
  /**
   * This starts as null, so the status reports no error until setError is called.
   */
  private Throwable error;

  //endregion Fields
  
}
