package com.tridium.cloudLink.file;

import com.tridium.cloudLink.transport.IMessage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Object defining a request for uploading a file
 */
public class FileUploadRequest
  implements IMessage
{
  /**
   * Constructor for a FileUploadRequest object.
   *
   * @param fileName The name of the file to upload, including folder path.
   * @param metadata A key-value pairs of metadata describing the file to be uploaded
   */
  public FileUploadRequest(String fileName, Map<String, String> metadata)
  {
    // The file is opened only when upload is called, not here. A missing or unreadable file then
    // surfaces as a RuntimeException from upload.
    this(fileName, fileToOutputStreamFunc(fileName), metadata);
  }

  /**
   * Constructor for a FileUploadRequest object.
   *
   * @param remoteName The name of the file to upload on the remote service, including folder path if the service supports it.
   * @param fileData The data to upload as a file, pushed to the target.
   * @param metadata A key-value pairs of metadata describing the file to be uploaded
   */
  public FileUploadRequest(String remoteName, Consumer<OutputStream> fileData, Map<String, String> metadata)
  {
    this.name = remoteName;
    this.fileData = fileData;
    // The metadata is copied, so later changes to the caller's map do not reach this request. A
    // null map becomes an empty, unmodifiable map.
    this.metadata = metadata != null ? new HashMap<>(metadata) : Collections.emptyMap();
  }

  /**
   * Returns the file name
   *
   * @return The file name.
   */
  public String getFileName()
  {
    return name;
  }

  /**
   * Invoked when the cloudlink framework is ready to upload the file to the cloud. Should push the data using
   * this stream. Implementations of this function should not close this OutputStream when finished, the cloudlink
   * framework will handle that. Implementations must throw exceptions so if a problem occurs it can be handled.
   * @param outStream The stream to write to.
   */
  public void upload(OutputStream outStream)
  {
    // Exceptions from the consumer propagate to the caller. The stream is left open for the
    // framework to close.
    fileData.accept(outStream);
  }

  /**
   * Unused, returns 0.
   * @return 0
   */
  @Override
  public int getLength()
  {
    return 0;
  }

  /**
   * Unsupported for FileUploadRequest. Throws UnsupportedOperationException
   * @return Throws UnsupportedOperationException.
   */
  @Override
  public byte[] getPayload()
  {
    throw new UnsupportedOperationException("Method not available for files");
  }

  /**
   * Returns the metadata for this file upload request.
   * @return Returns the metadata for this file upload request.
   */
  @Override
  public Map<String, Object> getMetadata()
  {
    return metadata;
  }

  /**
   * @param fileName The name of the file to be uploaded
   * @return The consumer that will write to the specified output
   */
  protected static Consumer<OutputStream> fileToOutputStreamFunc(String fileName)
  {
    return outStream ->
    {
      try (FileInputStream inStream = new FileInputStream(fileName))
      {
        byte[] buf = new byte[FILE_READ_BUFFER_SIZE];
        int len;

        while ((len = inStream.read(buf)) != -1)
        {
          outStream.write(buf, 0, len);
        }

        // The output is flushed but not closed, as the upload contract requires. Only the input
        // file is closed, by try-with-resources.
        outStream.flush();
      }
      catch (IOException ex)
      {
        // Consumer cannot throw checked exceptions, so read and write failures are wrapped.
        throw new RuntimeException(ex);
      }
    };
  }

  //region Fields
  
  private final String name;
  private final Consumer<OutputStream> fileData;
  private final Map<String, Object> metadata;

  private static final int FILE_READ_BUFFER_SIZE = 8192;

  //endregion Fields
  
}
