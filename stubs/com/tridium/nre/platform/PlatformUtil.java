// Stand-in for the Niagara framework's com.tridium.nre.platform.PlatformUtil: holds only what cloudLink calls.
package com.tridium.nre.platform;

import com.tridium.nre.security.SecretChars;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import javax.baja.sys.Sys;

public final class PlatformUtil
{
  public static PlatformProvider getPlatformProvider() { return PROVIDER; }

  /** The platform the station runs on. */
  public interface PlatformProvider
  {
    /** The platform's system passphrase. */
    SecretChars getSystemPassword();
  }

  public static final String PASSPHRASE_FILE = "systemPassphrase";
  private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

  /**
   * The system passphrase is kept in the file systemPassphrase of the station folder; when the file
   * is missing, a random passphrase is made and written there, as commissioning would set one.
   */
  private static final PlatformProvider PROVIDER = () ->
  {
    File f = new File(Sys.getStationHome(), PASSPHRASE_FILE);
    try
    {
      synchronized (PlatformUtil.class)
      {
        if (!f.exists())
        {
          StringBuilder sb = new StringBuilder();
          SecureRandom r = new SecureRandom();
          for (int i = 0; i < 24; i++) sb.append(CHARS.charAt(r.nextInt(CHARS.length())));
          f.getAbsoluteFile().getParentFile().mkdirs();
          Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new SecretChars(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim().toCharArray(), false);
      }
    }
    catch (IOException e)
    {
      throw new UncheckedIOException("Cannot read the system passphrase", e);
    }
  };

  private PlatformUtil() {}
}
