/*
 * Decompresses gzip data from a stream or byte array, and lets one instance be pointed at fresh
 * input without being rebuilt. The superclass constructor reads the first header, then init looks
 * up the private header reader by reflection. reset clears the end-of-stream flag, the checksum
 * and the inflater, swaps in the new source and re-runs that header reader, so the next read
 * starts on the new member.
 */
package com.tridium.cloudLink.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public final class ResettableGZIPInputStream extends GZIPInputStream implements IResettableDecompressionStream {

  public ResettableGZIPInputStream(InputStream in, int size) throws IOException {
    super(in, size);
    init();
  }

  public ResettableGZIPInputStream(InputStream in) throws IOException {
    super(in);
    init();
  }

  public ResettableGZIPInputStream(byte[] in, int size) throws IOException {
    this(new ByteArrayInputStream(in), size);
  }

  public ResettableGZIPInputStream(byte[] in) throws IOException {
    this(new ByteArrayInputStream(in));
  }

  /**
   * Runs after the superclass has already consumed the first header. A lookup or access failure is
   * only logged here.
   */
  private void init() {
    try {
      // Grab the reference to the readHeader method
      readHeaderMethod = GZIPInputStream.class.getDeclaredMethod("readHeader", InputStream.class);
      // Set the method to be accessible - may throw an exception if in stricter security mode
      AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> {
        readHeaderMethod.setAccessible(true);
        return readHeaderMethod;
      });
    } catch (NoSuchMethodException | PrivilegedActionException ex) {
      log.log(Level.INFO, "unable to initialize ResettableGZIPInputStream", (log.isLoggable(Level.FINE) ? ex : null));
    }
  }

  public void close() throws IOException
  {
    eos = true;
    in.close();
  }

  public void reset(byte[] buffer) throws IOException
  {
    // Reset the stream
    this.reset(new ByteArrayInputStream(buffer));
  }

  public void reset(InputStream in) throws IOException
  {
    // Clearing eos, the CRC and the inflater returns the stream to a start-of-member state, so
    // later reads decompress only the new input.
    eos = false;
    crc.reset();
    inf.reset();
    this.in = in;
    try
    {
      // Read the header.
      readHeaderMethod.invoke(this, in);
    }
    catch (IllegalAccessException | InvocationTargetException ex) {
      log.log(Level.INFO, "unable to reset ResettableGZIPInputStream", (log.isLoggable(Level.FINE) ? ex : null));
      // An IOException raised inside the header reader is rethrown unwrapped, so callers see the
      // same error a constructor gives for a bad header.
      if (ex.getCause() instanceof IOException) throw (IOException) ex.getCause();
      throw new IOException("unable to reset ResettableGZIPInputStream", ex);
    }
  }

  public static String getContentTypeExtension()
  {
    return "+gzip";
  }

  // the private readHeader method from GZIPInputStream, invoked reflectively on reset
  private Method readHeaderMethod;
  private static final Logger log = Logger.getLogger("cloudLink.util");
}
