// Stand-in for the Niagara host: an event of a subscribed component.
package javax.baja.sys;

public class BComponentEvent
{
  /**
   * Niagara's own class also defines ids for added, removed and renamed properties; this stub has
   * only this one.
   */
  public static final int PROPERTY_CHANGED = 0;

  BComponentEvent(int id, BComponent source, Slot slot, BValue value)
  {
    this.id = id;
    this.source = source;
    this.slot = slot;
    this.value = value;
  }

  public int getId() { return id; }

  public BComponent getSourceComponent() { return source; }

  public Slot getSlot() { return slot; }

  public BValue getValue() { return value; }

  private final int id;
  private final BComponent source;
  private final Slot slot;
  private final BValue value;
}
