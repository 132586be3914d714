// Stand-in for the Niagara framework's com.tridium.clUtils.util.BProxyPointHelper: holds only what cloudLink calls.
package com.tridium.clUtils.util;

import java.io.IOException;
import java.util.Optional;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;

/**
 * The reference of a driver component to the remote object it reads: "/device/objectId", the name of
 * the enclosing device and the component's objectId slot. A proxy point and a history import of
 * the same remote object share it.
 */
public final class BProxyPointHelper
{
  /** The reference of the proxy extension's remote point; empty when it has no objectId or device. */
  public static Optional<String> getReference(BComponent proxyExt)
  {
    return reference(proxyExt);
  }

  static Optional<String> reference(BComponent component)
  {
    BValue objectId = component.get(OBJECT_ID);
    BComponent device = deviceOf(component);
    if (objectId == null || !objectId.isSimple() || device == null) return Optional.empty();
    try
    {
      String id = objectId.asSimple().encodeToString();
      return id.isEmpty() ? Optional.empty() : Optional.of('/' + device.getName() + '/' + id);
    }
    catch (IOException e)
    {
      return Optional.empty();
    }
  }

  private static BComponent deviceOf(BComponent component)
  {
    TypeInfo device = TypeInfo.make("driver:Device");
    for (BComplex p = component.getParent(); p != null; p = p.getParent())
      if (p instanceof BComponent && p.getType().is(device)) return (BComponent) p;
    return null;
  }

  static final String OBJECT_ID = "objectId";

  private BProxyPointHelper() {}
}
