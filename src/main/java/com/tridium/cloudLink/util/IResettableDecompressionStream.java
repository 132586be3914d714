package com.tridium.cloudLink.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Mirrors {@link java.util.zip.InflaterInputStream} with additional reset().
 *
 *  <p>Allows the user to utilize a single stream (i.e. object reference)
 * for all decompression operations required by the application.  The functional benefit
 * is consolidating the number of constructor invocations and minimizing newly allocated objects by
 * doing so as well as consolidating the context of the compression operations to a
 * single location (the instance).
 *
 * <p>Resetting the decompression stream resets all stateful attributes
 * of the decompressor and restores it to its original state as if newly constructed
 * (i.e. all compressed elements processed thus far are discarded and a new
 * input compressed sequence is assumed).
 *
 * <p>Implementations should take overflow restrictions into account
 * and ensure that data is handled properly in all cases.
 */
public interface IResettableDecompressionStream
{

  /**
   * Reads uncompressed data into an array of bytes. If len is not zero, the method
   * will block until some input can be decompressed; otherwise, no bytes are read
   * and 0 is returned.
   *
   * @param b the input buffer
   * @param off the start offset of the data
   * @param len the maximum number of bytes to read
   * @return the actual number of bytes read, or -1 if the end of the
   * compressed input stream is reached
   * @throws NullPointerException If b is null
   * @throws IndexOutOfBoundsException If len is negative, or the sum of off
   *                                   and len is greater than the length of the array b.
   */
   int read(byte[] b, int off, int len) throws IOException;

  /**
   * Closes underlying stream (if any).
   */
  void close() throws IOException;

  /**
   * Resets the internal decompression buffer to decompress new compressed data from
   * the byte array.
   * @param buffer the input buffer
   */
   void reset(byte[] buffer) throws IOException;

  /**
   * Resets the internal decompression buffer to decompress new compressed data from
   * the input stream.
   * @param stream the input stream
   */
   void reset(InputStream stream) throws IOException;
}
