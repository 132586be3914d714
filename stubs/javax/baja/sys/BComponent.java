// Stand-in for the Niagara framework's javax.baja.sys.BComponent: holds only what cloudLink calls.
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.tag.BIEntity;
import javax.baja.util.IFuture;

/**
 * A complex with identity in the station tree: dynamic slots, actions, topics, links and the
 * lifecycle callbacks (started, descendantsStarted, stationStarted, changed, added, removed, stopped).
 */
public class BComponent extends BComplex
  implements BIEntity, javax.baja.security.BIProtected, javax.baja.category.BICategorizable, BIPropertyContainer, javax.baja.nav.BINavNode
{
  public static final Type TYPE = Sys.loadType(BComponent.class);
  @Override public Type getType() { return TYPE; }

  /** The fw codes: sent before the callback of the same name. */
  public static final int FW_CHANGED = 2, FW_ADDED = 3, FW_REMOVED = 4, FW_STARTED = 11, FW_STOPPED = 12,
    FW_DESCENDANTS_STARTED = 13, FW_DESCENDANTS_STOPPED = 14, FW_SERVICE_STARTED = 15, FW_SERVICE_STOPPED = 16,
    FW_STATION_STARTED = 23;

  @Override public boolean isComponent() { return true; }

////////////////////////////////////////////////////////////////
// Dynamic slots
////////////////////////////////////////////////////////////////

  public Property add(String name, BValue value) { return add(name, value, 0, BFacets.NULL, null); }
  public Property add(String name, BValue value, int flags) { return add(name, value, flags, BFacets.NULL, null); }
  public Property add(String name, BValue value, int flags, Context cx) { return add(name, value, flags, BFacets.NULL, cx); }
  public Property add(String name, BValue value, Context cx) { return add(name, value, 0, BFacets.NULL, cx); }
  public Property add(String name, BValue value, int flags, BFacets facets, Context cx)
  {
    if (value instanceof BComponent)
    {
      BComponent child = (BComponent) value;
      if (!isChildLegal(child) || !child.isParentLegal(this))
        throw new IllegalChildException(child.getType() + " is not legal in " + getType());
      if (child instanceof javax.baja.util.BIRestrictedComponent)
        ((javax.baja.util.BIRestrictedComponent) child).checkParentForRestrictedComponent(this, cx);
    }
    Property p = addDynamic(name == null ? null : name, value, flags, facets);
    if (isRunning())
    {
      if (value instanceof BComponent) ((BComponent) value).start();
      fw(FW_ADDED, p, cx, null, null);
      added(p, cx);
      childParented(p, value, cx);
      if (value instanceof BLink) activate((BLink) value, cx);
    }
    return p;
  }

  /** A property link, once added, sets its target slot to its source's value, when that differs. */
  private void activate(BLink link, Context cx)
  {
    BComponent source = link.getSourceComponent();
    Slot ss = source == null ? null : source.getSlot(link.getSourceSlotName()), ts = getSlot(link.getTargetSlotName());
    if (!(ss instanceof Property) || !(ts instanceof Property) || !link.getEnabled()) return;
    BValue v = link.convert(source.get((Property) ss));
    if (!v.equivalent(get((Property) ts))) set((Property) ts, v.newCopy(), cx);
  }

  public void remove(String name) { remove(getProperty(name), null); }
  public void remove(String name, Context cx) { remove(getProperty(name), cx); }
  public void remove(Property p) { remove(p, null); }
  public void remove(BComplex child) { remove(child.getPropertyInParent(), null); }
  public void remove(Property p, Context cx)
  {
    if (p == null) throw new IllegalArgumentException("No such slot");
    if (p.isFrozen()) throw new IllegalArgumentException("Cannot remove frozen slot " + p);
    for (BLink link : getLinks(p)) remove(link.getPropertyInParent(), cx); // the links into it go with it
    BValue old = get(p);
    removeDynamic(p);
    if (isRunning())
    {
      fw(FW_REMOVED, p, old, cx, null);
      removed(p, old, cx);
      childUnparented(p, old, cx);
    }
  }

  public void rename(Property p, String newName) { rename(p, newName, null); }
  public void rename(Property p, String newName, Context cx)
  {
    if (p.isFrozen()) throw new IllegalArgumentException("Cannot rename frozen slot " + p);
    if (getSlot(newName) != null) throw new IllegalArgumentException("Duplicate name " + newName);
    String old = p.getName();
    renameDynamic(p, newName);
    if (isRunning()) renamed(p, old, cx);
  }

  public void setFacets(Slot slot, BFacets facets) { setFacets(slot, facets, null); }
  public void setFacets(Slot slot, BFacets facets, Context cx) { if (slot.isDynamic()) slot.facets = facets; }

  /** Gives the slot a display name, kept in the hidden name map "displayNames". */
  public void setDisplayName(Slot slot, javax.baja.util.BFormat format, Context cx)
  {
    BValue names = get("displayNames");
    javax.baja.util.BNameMap map = javax.baja.util.BNameMap.make(names instanceof javax.baja.util.BNameMap ? (javax.baja.util.BNameMap) names : javax.baja.util.BNameMap.NULL, slot.getName(), format);
    if (names == null) add("displayNames", map, Flags.HIDDEN | Flags.READONLY, cx);
    else set("displayNames", map, cx);
  }

  public BComponent[] getChildComponents() { return getChildren(BComponent.class); }

////////////////////////////////////////////////////////////////
// Actions and topics
////////////////////////////////////////////////////////////////

  public BValue invoke(Action action, BValue arg) { return invoke(action, arg, null); }

  /** Invokes the action: an ASYNC one is posted, any other runs now through doInvoke. */
  public BValue invoke(Action action, BValue arg, Context cx)
  {
    if ((getFlags(action) & Flags.ASYNC) != 0)
    {
      post(action, arg, cx);
      return null;
    }
    return doInvoke(action, arg, cx);
  }

  /** Calls doXxx for the action, passing what its parameters take: the argument and the context. */
  public BValue doInvoke(Action action, BValue arg, Context cx)
  {
    if (arg == null && action.getParameterDefault() != null) arg = action.getParameterDefault();
    String name = "do" + Character.toUpperCase(action.getName().charAt(0)) + action.getName().substring(1);
    for (Method m : getClass().getMethods())
    {
      if (!m.getName().equals(name)) continue;
      Class<?>[] pt = m.getParameterTypes();
      Object[] args = new Object[pt.length];
      int i = 0;
      if (pt.length > 0 && !Context.class.isAssignableFrom(pt[0])) args[i++] = arg;
      if (i < pt.length) args[i] = cx;
      try
      {
        Object r = m.invoke(this, args);
        return r instanceof BValue ? (BValue) r : null;
      }
      catch (InvocationTargetException e)
      {
        if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
        if (e.getCause() instanceof Error) throw (Error) e.getCause();
        throw new ActionInvokeException(e.getCause());
      }
      catch (IllegalAccessException | IllegalArgumentException e)
      {
        throw new RuntimeException(e);
      }
    }
    if (action.isDynamic()) return null;
    throw new IllegalStateException("No method " + name + " on " + getClass().getName());
  }

  /** A new copy of the action's parameter default, null for an action without a parameter. */
  public BValue getActionParameterDefault(Action action)
  {
    return action.getParameterDefault() == null ? null : action.getParameterDefault().newCopy();
  }

  /** Runs the action on the station's worker thread; components override this to use their own queue. */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    java.util.concurrent.Future<?> f = worker.submit(() -> {
      try { doInvoke(action, arg, cx); }
      catch (Throwable e) { log.log(Level.WARNING, "Cannot invoke " + action + " on " + toPathString(), e); }
    });
    return f::isDone;
  }

  private static final java.util.concurrent.ExecutorService worker =
    javax.baja.util.ExecutorUtil.newSingleThreadBackgroundExecutor("Station:Worker", 1, java.util.concurrent.TimeUnit.MINUTES);

  /** Fires the topic to every link whose source is this component's topic. */
  public void fire(Topic topic, BValue event, Context cx)
  {
    BStation station = Sys.station;
    if (station == null || !isRunning()) return;
    for (BLink link : station.linksFrom(this))
    {
      if (!link.getSourceSlotName().equals(topic.getName()) || !link.getEnabled()) continue;
      BComponent target = link.getTargetComponent();
      Slot ts = target == null ? null : target.getSlot(link.getTargetSlotName());
      try
      {
        if (ts instanceof Action) target.invoke((Action) ts, link.convert(event), cx);
        else if (ts instanceof Topic) target.fire((Topic) ts, link.convert(event), cx);
      }
      catch (RuntimeException e)
      {
        log.log(Level.WARNING, "Cannot propagate " + topic + " to " + target, e);
      }
    }
  }

  /** Links the source's slot to the named slot of this component, as a dynamic BLink property. */
  public BLink linkTo(String name, BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    initSlots();
    source.initSlots();
    BLink link = new BLink(source, sourceSlot, targetSlot);
    add(name, link, 0, BFacets.NULL, null);
    return link;
  }

  /** Links the source's slot to the target slot of this component, under a new unique name. */
  public BLink linkTo(BComponent source, Slot sourceSlot, Slot targetSlot) { return linkTo("link?", source, sourceSlot, targetSlot); }

  public BLink[] getLinks() { return getChildren(BLink.class); }

  /** The links into the slot. */
  public BLink[] getLinks(Slot slot)
  {
    return java.util.Arrays.stream(getLinks()).filter(l -> l.getTargetSlotName().equals(slot.getName())).toArray(BLink[]::new);
  }

  /** The links, anywhere in the station, whose source is this component. */
  public Knob[] getKnobs()
  {
    BStation station = Sys.station;
    if (station == null) return new Knob[0];
    return station.linksFrom(this).stream().map(Knob::new).toArray(Knob[]::new);
  }



  public String getHandle() { return handle; }

  /** What the context's user may do here; everything without a user. */
  public javax.baja.security.BPermissions getPermissions(Context cx)
  {
    javax.baja.user.BUser u = cx == null ? null : cx.getUser();
    return u == null ? javax.baja.security.BPermissions.all : u.getPermissionsFor(this);
  }

  public javax.baja.category.BCategoryMask getCategoryMask() { return categoryMask; }
  public void setCategoryMask(javax.baja.category.BCategoryMask m) { categoryMask = m; }

  /** The component's own mask, else its parent's applied mask. */
  public javax.baja.category.BCategoryMask getAppliedCategoryMask()
  {
    if (!categoryMask.isNull()) return categoryMask;
    BComponent p = getParentComponent();
    return p == null ? javax.baja.category.BCategoryMask.NULL : p.getAppliedCategoryMask();
  }

  private javax.baja.category.BCategoryMask categoryMask = javax.baja.category.BCategoryMask.NULL;

  public javax.baja.naming.BOrd getSlotPathOrd() { return getHandleOrd(); }

  /** The component's direct tags, and those its smart tag dictionaries imply. */
  public javax.baja.tag.Tags tags() { return new com.tridium.sys.tag.ComponentTags(this); }
  public javax.baja.tag.Relations relations() { return new com.tridium.sys.tag.ComponentRelations(this); }

  public javax.baja.naming.BOrd getHandleOrd()
  {
    return getSlotPath() == null ? javax.baja.naming.BOrd.NULL : javax.baja.naming.BOrd.make("station:|" + getSlotPath());
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public boolean isRunning() { return running; }
  /** True while a Subscriber keeps the component subscribed. */
  public boolean isSubscribed() { return !subscribers.isEmpty(); }
  public boolean isMounted() { return getComponentSpace() != null; }

  public BComponentSpace getComponentSpace()
  {
    BComplex c = this;
    while (c.getParent() != null) c = c.getParent();
    return c instanceof BStation && Sys.station == c ? ((BStation) c).space : null;
  }

  /**
   * Starts this component and then its child components: fw(FW_STARTED), started(),
   * the children, descendantsStarted().
   */
  public void start()
  {
    if (running) return;
    running = true;
    if (handle == null) handle = Integer.toHexString(++handles);
    try
    {
      fw(FW_STARTED, null, null, null, null);
      started();
      startedHook();
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Cannot start " + toPathString(), e);
    }
    for (BComponent child : getChildComponents()) child.start();
    try { fw(FW_DESCENDANTS_STARTED, null, null, null, null); descendantsStarted(); }
    catch (Throwable e) { log.log(Level.SEVERE, "Cannot start " + toPathString(), e); }
  }

  void startedHook() throws Exception { }

  public void stop()
  {
    if (!running) return;
    for (BComponent child : getChildComponents()) child.stop();
    try { fw(FW_DESCENDANTS_STOPPED, null, null, null, null); descendantsStopped(); }
    catch (Throwable e) { log.log(Level.WARNING, "descendantsStopped", e); }
    running = false;
    try { stoppedHook(); fw(FW_STOPPED, null, null, null, null); stopped(); }
    catch (Throwable e) { log.log(Level.WARNING, "stopped", e); }
  }

  void stoppedHook() throws Exception { }

  /** Calls stationStarted(), or atSteadyState(), on this component and its descendants. */
  void fireStationStarted(boolean steady)
  {
    try
    {
      if (steady) atSteadyState();
      else { fw(FW_STATION_STARTED, null, null, null, null); stationStarted(); }
    }
    catch (Throwable e) { log.log(Level.WARNING, steady ? "atSteadyState" : "stationStarted", e); }
    for (BComponent child : getChildComponents()) child.fireStationStarted(steady);
  }

  final void fireChanged(Property p, Context cx)
  {
    if (!running) return;
    fw(FW_CHANGED, p, cx, null, null);
    changedHook(p);
    changed(p, cx);
    propagate(p, cx);
    for (Subscriber s : subscribers) s.event(new BComponentEvent(BComponentEvent.PROPERTY_CHANGED, this, p, cx));
  }

  /** Sets a copy of the property's new value into the target slot of each link from it. */
  private void propagate(Property p, Context cx)
  {
    BStation station = Sys.station;
    if (station == null) return;
    for (BLink link : station.linksFrom(this))
    {
      BComponent target = link.getTargetComponent();
      Slot ts = target.getSlot(link.getTargetSlotName());
      if (link.getSourceSlotName().equals(p.getName()) && link.getEnabled() && ts instanceof Property && target.isRunning())
        target.set((Property) ts, link.convert(get(p)).newCopy(), cx);
    }
  }

  void changedHook(Property p) { }

  public void started() throws Exception { }
  public void stopped() throws Exception { }
  public void descendantsStarted() throws Exception { }
  public void descendantsStopped() throws Exception { }
  public void stationStarted() throws Exception { }
  public void atSteadyState() throws Exception { }
  public void changed(Property property, Context cx) { }
  public void added(Property property, Context cx) { }
  public void removed(Property property, BValue oldValue, Context cx) { }
  public void renamed(Property property, String oldName, Context cx) { }
  public void childParented(Property property, BValue newChild, Context cx) { }
  public void childUnparented(Property property, BValue oldChild, Context cx) { }

  /** Framework hook; subclasses answer the codes they know. */
  public Object fw(int code, Object a, Object b, Object c, Object d) { return null; }

  public void spy(SpyWriter out) throws Exception { }

  public void lease() { }
  public void lease(int depth, long timeout) { }

  @Override
  public String toString() { return toPathString().isEmpty() ? getType().toString() : toPathString(); }

  private static final Logger log = Logger.getLogger("sys.component");
  private static int handles;
  private volatile boolean running;
  final java.util.Set<Subscriber> subscribers = new java.util.concurrent.CopyOnWriteArraySet<>();
  private String handle;
}
