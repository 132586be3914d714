/*
 * Resolves paths under the station's protected home directory, and creates a named folder there
 * when it is absent.
 */
package com.tridium.cloudLink.util;

import java.io.File;
import java.io.IOException;

import javax.baja.sys.Sys;

public final class ProtectedFileUtil
{

  private ProtectedFileUtil()
  {

  }

  public static File makeProtectedFile(String child)
  {
    return new File(Sys.getProtectedStationHome(), child);
  }

  public static File getOrCreateProtectedFolder(String folderName) throws IOException {
    File folder = makeProtectedFile(folderName);

    if (!folder.exists())
    {
      // mkdir creates only the last path segment, so a missing parent folder makes this fail with
      // an IOException.
      boolean isCreated = folder.mkdir();
      if (!isCreated)
      {
        throw new IOException(String.format("The folder %s was not created in protected station home.", folderName));
      }
    }

    return folder;
  }
}
