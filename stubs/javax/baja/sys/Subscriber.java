// Stand-in for the Niagara framework's javax.baja.sys.Subscriber: holds only what cloudLink calls.
package javax.baja.sys;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps components subscribed, as a view of them does: a subscribed component is told so
 * (isSubscribed), as a proxy point's driver is, and each change of its properties reaches event().
 */
public abstract class Subscriber
{
  public abstract void event(BComponentEvent event);

  public void subscribe(BComponent c)
  {
    if (components.add(c)) c.subscribers.add(this);
  }

  public void unsubscribe(BComponent c)
  {
    if (components.remove(c)) c.subscribers.remove(this);
  }

  public void unsubscribeAll()
  {
    for (BComponent c : components) unsubscribe(c);
  }

  private final Set<BComponent> components = new CopyOnWriteArraySet<>();
}
