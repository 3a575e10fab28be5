// Stand-in for the Niagara host: a component: dynamic slots, actions, tags, subscribers and the start/stop life cycle.
package javax.baja.sys;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.nav.BINavNode;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;
import javax.baja.util.IFuture;

public class BComponent extends BComplex implements BINavNode
{
  public BComponent() {}

  protected static Action newAction(int flags, BFacets facets)
  {
    return new SlotImpl(true, flags, null, facets);
  }

  protected static Action newAction(int flags, BValue parameter, BFacets facets)
  {
    return new SlotImpl(true, flags, parameter, facets);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponent.class);

////////////////////////////////////////////////////////////////
// Children
////////////////////////////////////////////////////////////////

  public Property add(String name, BValue value)
  {
    // Only checkAdd and the child's isParentLegal are consulted, unlike Niagara, which also asks
    // the parent's isChildLegal before adding.
    checkAdd(name, value, 0, BFacets.NULL, null);
    if (value instanceof BComponent && !((BComponent) value).isParentLegal(this))
    {
      throw new IllegalArgumentException(value.getType() + " is not allowed under " + getType());
    }
    Property property = addSlot(name, value, 0);
    // Neither an added callback nor an added event follows in this stub, unlike Niagara, which
    // reports each new child through added and to subscribers.
    if (value instanceof BComponent) attached(this, (BComponent) value);
    return property;
  }

  /** A component placed in a mounted tree is mounted, and started where the tree runs. */
  static void attached(BComplex parent, BComponent kid)
  {
    BComponent owner = parent instanceof BComponent ? (BComponent) parent : parent.getParentComponent();
    if (owner == null || owner.space == null) return;
    owner.space.mount(kid);
    if (owner.running)
    {
      startTree(kid);
      if (owner.space.isSteady()) steadyTree(kid);
    }
  }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> kids = new ArrayList<>();
    for (Entry e : entryList())
    {
      if (!e.slot.action && cls.isInstance(e.value)) kids.add((T) e.value);
    }
    return kids.toArray((T[]) Array.newInstance(cls, kids.size()));
  }

  @Override
  public BINavNode[] getNavChildren()
  {
    return getChildren(BComponent.class);
  }

  public boolean isParentLegal(BComponent parent) { return true; }

  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) {}

////////////////////////////////////////////////////////////////
// Space and ords
////////////////////////////////////////////////////////////////

  public BComponentSpace getComponentSpace() { return space; }

  public BOrd getHandleOrd() { return BOrd.make("h:" + Integer.toHexString(handle)); }

  public BOrd getSlotPathOrd() { return BOrd.make(getSlotPath().toString()); }

  /** Mounts this component and its child components in a space; done by the space itself. */
  public final void mountIn(BComponentSpace space, int handle)
  {
    this.space = space;
    this.handle = handle;
  }

  public final int getHandle() { return handle; }

////////////////////////////////////////////////////////////////
// Life cycle
////////////////////////////////////////////////////////////////

  public boolean isRunning() { return running; }

  public void started() throws Exception {}

  public void descendantsStarted() throws Exception {}

  public void atSteadyState() throws Exception {}

  public void stopped() throws Exception {}

  public void changed(Property property, Context cx) {}

  /** Called when the first subscriber subscribes to this component. */
  protected void subscribed() {}

  /** Called when the last subscriber unsubscribes. */
  protected void unsubscribed() {}

  /** Starts this component and its child components: started, then descendantsStarted. */
  static void startTree(BComponent c)
  {
    c.running = true;
    call(c, "started");
    for (BComponent kid : c.getChildren(BComponent.class))
    {
      if (!kid.running) startTree(kid);
    }
    call(c, "descendantsStarted");
  }

  static void steadyTree(BComponent c)
  {
    call(c, "atSteadyState");
    for (BComponent kid : c.getChildren(BComponent.class)) steadyTree(kid);
  }

  /** Stops the child components, then this one. */
  static void stopTree(BComponent c)
  {
    for (BComponent kid : c.getChildren(BComponent.class)) stopTree(kid);
    if (!c.running) return;
    call(c, "stopped");
    c.running = false;
  }

  private static void call(BComponent c, String callback)
  {
    try
    {
      switch (callback)
      {
        case "started": c.started(); break;
        case "descendantsStarted": c.descendantsStarted(); break;
        case "atSteadyState": c.atSteadyState(); break;
        default: c.stopped();
      }
    }
    catch (Exception e)
    {
      LOG.log(Level.WARNING, c.getSlotPath() + " " + callback + " failed", e);
    }
  }

////////////////////////////////////////////////////////////////
// Changes and subscribers
////////////////////////////////////////////////////////////////

  @Override
  void fireChanged(Property property, Context cx)
  {
    changed(property, cx);
    if (subscribers.isEmpty()) return;
    BComponentEvent event = new BComponentEvent(BComponentEvent.PROPERTY_CHANGED, this, property, get(property.getName()));
    for (Subscriber s : subscribers)
    {
      try
      {
        s.event(event);
      }
      catch (RuntimeException e)
      {
        LOG.log(Level.WARNING, "Subscriber failed on " + getSlotPath(), e);
      }
    }
  }

  final void addSubscriber(Subscriber s)
  {
    if (subscribers.addIfAbsent(s) && subscribers.size() == 1) subscribed();
  }

  final void removeSubscriber(Subscriber s)
  {
    if (subscribers.remove(s) && subscribers.isEmpty()) unsubscribed();
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public Action[] getActionsArray()
  {
    return entryList().stream().filter(e -> e.slot.action).map(e -> e.slot).toArray(Action[]::new);
  }

  /** Invokes an action: an ASYNC one through post, any other at once; returns its result. */
  public BValue invoke(Action action, BValue argument, Context cx)
  {
    if ((getFlags(action) & Flags.ASYNC) != 0)
    {
      post(action, argument, cx);
      return null;
    }
    return doInvoke(action, argument, cx);
  }

  /** Runs an ASYNC action; by default on a background thread. */
  public IFuture post(Action action, BValue argument, Context cx)
  {
    POSTED.execute(() -> doInvoke(action, argument, cx));
    return null;
  }

  /** Calls the action's do method, with its argument where it takes one. */
  public BValue doInvoke(Action action, BValue argument, Context cx)
  {
    entries();
    Entry e = entry(action.getName());
    if (e == null || !e.slot.action) throw new IllegalArgumentException("No action " + action + " on " + getType());
    String methodName = "do" + Character.toUpperCase(e.slot.name.charAt(0)) + e.slot.name.substring(1);
    BValue arg = argument != null ? argument : (e.slot.defaultValue == null ? null : e.slot.defaultValue.newCopy());
    for (Method m : getClass().getMethods())
    {
      if (!m.getName().equals(methodName)) continue;
      Class<?>[] params = m.getParameterTypes();
      Object[] args = new Object[params.length];
      boolean fits = true;
      for (int i = 0; i < params.length; i++)
      {
        if (params[i] == Context.class) args[i] = cx;
        else if (i == 0 && (arg == null || params[i].isInstance(arg))) args[i] = arg;
        else fits = false;
      }
      if (!fits) continue;
      try
      {
        Object result = m.invoke(this, args);
        return result instanceof BValue ? (BValue) result : null;
      }
      catch (InvocationTargetException ex)
      {
        Throwable cause = ex.getCause();
        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
        if (cause instanceof Error) throw (Error) cause;
        throw new RuntimeException(cause);
      }
      catch (IllegalAccessException ex)
      {
        throw new IllegalStateException(ex);
      }
    }
    throw new IllegalArgumentException("No method " + methodName + " on " + getType());
  }

////////////////////////////////////////////////////////////////
// Tags
////////////////////////////////////////////////////////////////

  public Tags tags() { return tags; }

  private final class ComponentTags implements Tags
  {
    @Override
    public Optional<BIDataValue> get(Id id)
    {
      for (Tag t : list) if (t.getId().equals(id)) return Optional.of(t.getValue());
      return Optional.empty();
    }

    @Override
    public boolean contains(Id id) { return get(id).isPresent(); }

    @Override
    public synchronized boolean merge(java.util.Collection<Tag> tagsToMerge)
    {
      boolean changed = false;
      for (Tag t : tagsToMerge)
      {
        Optional<BIDataValue> old = get(t.getId());
        if (old.isPresent() && old.get().equals(t.getValue())) continue;
        list.removeIf(x -> x.getId().equals(t.getId()));
        list.add(t);
        changed = true;
      }
      return changed;
    }

    @Override
    public Iterator<Tag> iterator() { return list.iterator(); }

    private final List<Tag> list = new CopyOnWriteArrayList<>();
  }

  volatile boolean running;
  private volatile BComponentSpace space;
  private volatile int handle;
  private final Tags tags = new ComponentTags();
  private final CopyOnWriteArrayList<Subscriber> subscribers = new CopyOnWriteArrayList<>();
  private static final ExecutorService POSTED = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "PostedAction");
    t.setDaemon(true);
    return t;
  });
  private static final Logger LOG = Logger.getLogger("sys.component");
}
