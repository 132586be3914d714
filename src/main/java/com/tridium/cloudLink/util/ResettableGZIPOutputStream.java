package com.tridium.cloudLink.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public final class ResettableGZIPOutputStream extends GZIPOutputStream implements IResettableCompressionStream {

  public ResettableGZIPOutputStream(int size) throws IOException
  {
    // Every constructor passes a fresh ByteArrayOutputStream, which keeps the memoryStream cast
    // valid. The superclass writes the first header during construction.
    super(new ByteArrayOutputStream(), size);
  }

  public ResettableGZIPOutputStream(int size, boolean syncFlush) throws IOException
  {
    super(new ByteArrayOutputStream(), size, syncFlush);
  }

  public ResettableGZIPOutputStream() throws IOException
  {
    super(new ByteArrayOutputStream());
  }

  public ResettableGZIPOutputStream(boolean syncFlush) throws IOException
  {
    super(new ByteArrayOutputStream(), syncFlush);
  }

  /**
   * The buffer is cleared first so the new header starts at offset 0. Resetting def lets a later
   * finish() write a fresh trailer. The CRC is reset so the trailer's checksum covers only data
   * written after this call.
   */
  public void reset() throws IOException
  {
    // Reset memory. Recall that out refers to a ByteArrayOutputStream,
    // which is why we had to save localized version of this object.
    memoryStream.reset();

    // Reset def
    def.reset();

    // Write the header out
    myWriteHeader();

    crc.reset();
  }

  /**
   * If the underlying byte buffer supports it, produces the output sequence
   * as a new byte array.
   *
   * @return the byte array which contains the last compressed output
   */
  public byte[] toCompressedByteArray()
  {
    // Return the output stream as a byte array.
    return memoryStream.toByteArray();
  }

  /**
   * Provides the suffix to be appended to the end of the base
   * content type e.g. {@code application/zip}.
   *
   * @return the string to be appended.
   */
  public String getContentTypeExtension()
  {
    return "+gzip";
  }

  /**
   * A handle to the underlying data storage object of the {@link GZIPOutputStream} class.
   */
  private final ByteArrayOutputStream memoryStream = (ByteArrayOutputStream) out;

  /**
   * The magic value is written low byte first, so the stream begins 0x1f, 0x8b.
   */
  private static final int GZIP_MAGIC = 0x8b1f;

  /**
   * Writes GZIP member header to output stream.
   *
   * @throws IOException when a {@link ByteArrayOutputStream} error is encountered
   */
  private void myWriteHeader() throws IOException {
    // This is a fixed 10-byte header. Flags 0 means no file name, comment or extra field follows,
    // and the modification time is zero.
    out.write(new byte[]{
      (byte) GZIP_MAGIC,        // Magic number (short)
      (byte) (GZIP_MAGIC >> 8),  // ..
      Deflater.DEFLATED,        // Compression method (CM)
      0,              // Flags (FLG)
      0,              // Modification time MTIME (int)
      0,              // ..
      0,              // ..
      0,              // ..
      0,              // Extra flags (XFLG)
      0                  // Operating system (OS)
    });
  }
}
