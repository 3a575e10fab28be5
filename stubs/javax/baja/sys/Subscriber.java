// Stand-in for the Niagara host: receives the events of the components it subscribes to.
package javax.baja.sys;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Subscriber
{
  public Subscriber() {}

  public void event(BComponentEvent event) {}

  public void setMask(BComponentEventMask mask) { this.mask = mask; }

  public void subscribe(BComponent component)
  {
    if (!components.contains(component)) components.add(component);
    component.addSubscriber(this);
  }

  public void unsubscribe(BComponent component)
  {
    components.remove(component);
    component.removeSubscriber(this);
  }

  public void unsubscribeAll()
  {
    for (BComponent c : components) unsubscribe(c);
  }

  BComponentEventMask mask;
  private final List<BComponent> components = new CopyOnWriteArrayList<>();
}
