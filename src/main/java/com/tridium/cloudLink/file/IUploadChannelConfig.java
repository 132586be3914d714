package com.tridium.cloudLink.file;

/**
 * Channel settings read by uploaders: cloud upload, file saving and the connection info name.
 */
public interface IUploadChannelConfig
{
  /**
   * Returns the upload to cloud property.
   *
   * @see FileUploader
   */
  boolean getUploadToCloud();

  /**
   * Returns the save to file property.
   *
   * @see FileUploader
   */
  boolean getSaveToFile();

  /**
   * Returns the connection info name.
   *
   * @see FileUploader
   */
  String getConnectionInfoName();
}
