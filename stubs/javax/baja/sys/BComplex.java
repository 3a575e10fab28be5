// Stand-in for the Niagara host: a value made of named slots, each holding a value with its flags.
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.baja.naming.SlotPath;

public abstract class BComplex extends BValue
{
  static final class Entry
  {
    Entry(SlotImpl slot, BValue value, int flags)
    {
      this.slot = slot;
      this.value = value;
      this.flags = flags;
    }

    final SlotImpl slot;
    volatile BValue value;
    volatile int flags;
  }

  protected static Property newProperty(int flags, BValue defaultValue, BFacets facets)
  {
    return new SlotImpl(false, flags, defaultValue, facets);
  }

  protected static Property newProperty(int flags, String defaultValue, BFacets facets)
  {
    return newProperty(flags, BString.make(defaultValue), facets);
  }

  protected static Property newProperty(int flags, boolean defaultValue, BFacets facets)
  {
    return newProperty(flags, BBoolean.make(defaultValue), facets);
  }

  protected static Property newProperty(int flags, int defaultValue, BFacets facets)
  {
    return newProperty(flags, BInteger.make(defaultValue), facets);
  }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  final synchronized LinkedHashMap<String, Entry> entries()
  {
    if (entries == null)
    {
      entries = new LinkedHashMap<>();
      for (SlotImpl slot : Sys.loadType(getClass()).frozenSlots().values())
      {
        BValue value = slot.action ? slot.defaultValue : copyOf(slot.defaultValue);
        entries.put(slot.name, new Entry(slot, value, slot.flags));
        if (!slot.action) adopt(value, slot.name);
      }
    }
    return entries;
  }

  final synchronized List<Entry> entryList()
  {
    return new ArrayList<>(entries().values());
  }

  final synchronized Entry entry(String name)
  {
    return entries().get(name);
  }

  /** The entry of a slot; the frozen slots are named when the type is first scanned, so scan first. */
  private Entry entryOf(Slot slot)
  {
    entries();
    return slot == null ? null : entry(slot.getName());
  }

  private Entry propertyEntry(Slot slot)
  {
    Entry e = entryOf(slot);
    if (e == null || e.slot.action) throw new IllegalArgumentException("No property " + slot + " on " + getType());
    return e;
  }

  /** Adds a dynamic property; the caller has checked the name and the value. */
  final Property addSlot(String name, BValue value, int flags)
  {
    SlotImpl slot = new SlotImpl(false, flags, null, null);
    slot.dynamic = true;
    synchronized (this)
    {
      if (name == null)
      {
        int i = 1;
        while (entries().containsKey("x" + i)) i++;
        name = "x" + i;
      }
      // A taken name throws IllegalArgumentException in this stub, where Niagara throws its
      // DuplicateSlotException.
      if (entries().containsKey(name)) throw new IllegalArgumentException("Duplicate slot " + name);
      slot.name = name;
      entries().put(name, new Entry(slot, value, flags));
    }
    adopt(value, name);
    return slot;
  }

  private void adopt(BValue value, String name)
  {
    if (value instanceof BComplex)
    {
      ((BComplex) value).parent = this;
      ((BComplex) value).name = name;
    }
  }

  private static BValue copyOf(BValue value)
  {
    return value instanceof BComplex ? value.newCopy() : value;
  }

  public Property[] getPropertiesArray()
  {
    return entryList().stream().filter(e -> !e.slot.action).map(e -> e.slot).toArray(Property[]::new);
  }

  public Slot getSlot(String name)
  {
    Entry e = entry(name);
    return e == null ? null : e.slot;
  }

  public Property getProperty(String name)
  {
    Entry e = entry(name);
    return e == null || e.slot.action ? null : e.slot;
  }

  public int getFlags(Slot slot)
  {
    Entry e = entryOf(slot);
    return e == null ? 0 : e.flags;
  }

  public void setFlags(Slot slot, int flags)
  {
    Entry e = entryOf(slot);
    if (e != null) e.flags = flags;
  }

////////////////////////////////////////////////////////////////
// Get and set
////////////////////////////////////////////////////////////////

  public BValue get(Property property)
  {
    return propertyEntry(property).value;
  }

  public BValue get(String name)
  {
    Entry e = entry(name);
    return e == null || e.slot.action ? null : e.value;
  }

  public String getString(Property property) { return ((BString) get(property)).getString(); }

  public boolean getBoolean(Property property) { return ((BBoolean) get(property)).getBoolean(); }

  public int getInt(Property property) { return ((BInteger) get(property)).getInt(); }

  public void set(Property property, BValue value, Context cx)
  {
    Entry e = propertyEntry(property);
    BValue old = e.value;
    if (old == value || (old instanceof BSimple && old.equals(value))) return;
    e.value = value;
    if (old instanceof BComplex && ((BComplex) old).parent == this) ((BComplex) old).parent = null;
    if (old instanceof BComponent) BComponent.stopTree((BComponent) old);
    adopt(value, e.slot.name);
    if (value instanceof BComponent) BComponent.attached(this, (BComponent) value);
    fireChanged(e.slot, cx);
  }

  /**
   * An unknown name reaches propertyEntry as a null slot and throws IllegalArgumentException in
   * this stub, where Niagara's set by name throws NoSuchSlotException.
   */
  public void set(String name, BValue value)
  {
    set(propertyEntry(getSlot(name)).slot, value, null);
  }

  public void setString(Property property, String value, Context cx) { set(property, BString.make(value), cx); }

  public void setBoolean(Property property, boolean value, Context cx) { set(property, BBoolean.make(value), cx); }

  public void setInt(Property property, int value, Context cx) { set(property, BInteger.make(value), cx); }

  /** A change inside a struct is reported by the component that holds it, on its own property. */
  void fireChanged(Property property, Context cx)
  {
    BComplex p = parent;
    if (p != null && name != null)
    {
      Entry e = p.entry(name);
      if (e != null && e.value == this) p.fireChanged(e.slot, cx);
    }
  }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public BComplex getParent() { return parent; }

  public BComponent getParentComponent()
  {
    for (BComplex p = parent; p != null; p = p.parent)
    {
      if (p instanceof BComponent) return (BComponent) p;
    }
    return null;
  }

  public String getName() { return name; }

  public SlotPath getSlotPath()
  {
    List<String> names = new ArrayList<>();
    for (BComplex c = this; c.parent != null; c = c.parent) names.add(0, c.name);
    return new SlotPath("/" + String.join("/", names));
  }

  @Override
  public BValue newCopy()
  {
    try
    {
      java.lang.reflect.Constructor<? extends BComplex> constructor = getClass().getDeclaredConstructor();
      constructor.setAccessible(true);
      BComplex copy = constructor.newInstance();
      for (Entry e : entryList())
      {
        if (e.slot.action) continue;
        BValue value = copyOf(e.value);
        if (e.slot.dynamic)
        {
          copy.addSlot(e.slot.name, value, e.flags);
        }
        else
        {
          Entry target = copy.entry(e.slot.name);
          target.value = value;
          target.flags = e.flags;
          copy.adopt(value, e.slot.name);
        }
      }
      return copy;
    }
    catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e)
    {
      throw new IllegalStateException("Cannot copy " + getType(), e);
    }
  }

  @Override
  public String toString(Context cx)
  {
    StringBuilder s = new StringBuilder();
    for (Entry e : entryList())
    {
      if (e.slot.action || e.value instanceof BComponent) continue;
      if (s.length() > 0) s.append(' ');
      s.append(e.slot.name).append('=').append(e.value == null ? "null" : e.value.toString(cx));
    }
    return "{" + s + "}";
  }

  @Override
  public String toString() { return toString(null); }

  volatile BComplex parent;
  volatile String name;
  private LinkedHashMap<String, Entry> entries;
}
