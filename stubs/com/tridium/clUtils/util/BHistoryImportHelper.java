// Stand-in for the Niagara framework's com.tridium.clUtils.util.BHistoryImportHelper: holds only what cloudLink calls.
package com.tridium.clUtils.util;

import java.util.Optional;
import javax.baja.sys.BComponent;

/** The reference of a history import to the remote object whose history it imports (see BProxyPointHelper). */
public final class BHistoryImportHelper
{
  public static Optional<String> getReference(BComponent historyImport)
  {
    return BProxyPointHelper.reference(historyImport);
  }

  private BHistoryImportHelper() {}
}
