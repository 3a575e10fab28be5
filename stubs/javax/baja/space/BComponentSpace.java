// Stand-in for the Niagara host: the space of a station's components, which gives each mounted component its handle.
package javax.baja.space;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;

public class BComponentSpace
{
  public BComponentSpace(BComponent root) { this.root = root; }

  public BComponent getRootComponent() { return root; }

  public BOrd getOrdInSession() { return BOrd.make("station:"); }

  /** Mounts a component and its child components, giving each a handle. */
  public void mount(BComponent c)
  {
    if (c.getComponentSpace() != this)
    {
      int handle = nextHandle.incrementAndGet();
      c.mountIn(this, handle);
      handles.put(Integer.toHexString(handle), c);
    }
    for (BComponent kid : c.getChildren(BComponent.class)) mount(kid);
  }

  public BComponent findByHandle(String handle) { return handles.get(handle); }

  public boolean isSteady() { return steady; }

  public void setSteady() { steady = true; }

  private final BComponent root;
  private final Map<String, BComponent> handles = new ConcurrentHashMap<>();
  private final AtomicInteger nextHandle = new AtomicInteger();
  private volatile boolean steady;
}
