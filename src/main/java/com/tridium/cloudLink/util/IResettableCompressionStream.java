package com.tridium.cloudLink.util;

import java.io.IOException;

/**
 * Mirrors {@link java.util.zip.DeflaterOutputStream} with limited additional functionality.
 *
 * <p>Allows the user to utilize a single stream (i.e. object reference)
 * for all compression operations required by the application.  The functional benefit
 * is consolidating the number of constructor invocations and minimizing newly allocated objects by
 * doing so as well as consolidating the context of the compression operations to a
 * single location (the instance).
 *
 * <p>Resetting the compression stream resets all stateful attributes
 * of the compressor and restores it to its original state as if newly constructed
 * (i.e. all output sequence elements processed thus far are discarded and a new
 * sequence is assumed).
 *
 * <p>Implementations should take overflow restrictions into account
 * and ensure that data is handled properly in all cases.
 */
public interface IResettableCompressionStream
{
  /**
   * Writes data into the {@link java.io.ByteArrayOutputStream} internal byte array
   * held open by the interface implementation.
   *
   * @param data byte array to write into the internal buffer of compressed data
   * @throws IOException if an I/O error occurs
   */
  void write(byte[] data) throws IOException;

  /**
   * Fill any remaining data and finish the compressed output.
   *
   * @throws IOException if an I/O error occurs
   */
  void finish() throws IOException;

  /**
   * Closes the stream.
   *
   * @throws IOException if an I/O error occurs
   */
  void close() throws IOException;

  /**
   * Resets the compressor to the beginning of the output sequence
   * and prepares a fresh, clean instance.
   *
   * @throws IOException if an I/O error occurs
   */
  void reset() throws IOException;

  /**
   * If the underlying byte buffer supports it, produces the output sequence
   * as a new byte array.
   *
   * @return the byte array which contains the last compressed output
   */
   byte[] toCompressedByteArray();

  /**
   * Provides the suffix to be appended to the end of the base
   * content type e.g. {@code application/zip}.
   *
   * @return the string to be appended.
   */
   String getContentTypeExtension();
}
