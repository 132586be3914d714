// Stand-in for the Niagara framework's com.tridium.clUtils.util.BProxyPointTagsHelper: holds only what cloudLink calls.
package com.tridium.clUtils.util;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

/** Asks a proxy point's extension to fetch the tags of its remote point. */
public final class BProxyPointTagsHelper
{
  /** Invokes the extension's fetchRemoteTags action; false when the extension has none. */
  public static boolean fetchRemoteTags(BComponent proxyExt, Context cx)
  {
    Action fetch = proxyExt.getAction(FETCH_REMOTE_TAGS);
    if (fetch == null) return false;
    proxyExt.invoke(fetch, null, cx);
    return true;
  }

  static final String FETCH_REMOTE_TAGS = "fetchRemoteTags";

  private BProxyPointTagsHelper() {}
}
