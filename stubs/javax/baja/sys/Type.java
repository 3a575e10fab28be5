// Stand-in for the Niagara host: the type of a host object; it finds the frozen slots that a class and its supers declare.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class Type
{
  Type(Class<?> cls)
  {
    this.cls = cls;
  }

  public Type[] getInterfaces()
  {
    List<Type> types = new ArrayList<>();
    for (Class<?> c = cls; c != null; c = c.getSuperclass())
    {
      for (Class<?> i : c.getInterfaces())
      {
        if (BInterface.class.isAssignableFrom(i)) types.add(Sys.loadType(i));
      }
    }
    return types.toArray(new Type[0]);
  }

  Class<?> getTypeClass() { return cls; }

  /** The frozen slots by name: static Property and Action fields, a subclass's field overriding its super's. */
  LinkedHashMap<String, SlotImpl> frozenSlots()
  {
    LinkedHashMap<String, SlotImpl> result = slots;
    if (result != null) return result;
    result = new LinkedHashMap<>();
    boolean complete = true;
    List<Class<?>> chain = new ArrayList<>();
    for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) chain.add(0, c);
    for (Class<?> c : chain)
    {
      for (Field f : c.getDeclaredFields())
      {
        if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) continue;
        try
        {
          f.setAccessible(true);
          SlotImpl slot = (SlotImpl) f.get(null);
          if (slot == null) { complete = false; continue; }
          if (slot.name == null) slot.name = f.getName();
          result.put(f.getName(), slot);
        }
        catch (IllegalAccessException | ClassCastException e)
        {
          complete = false;
        }
      }
    }
    if (complete) slots = result;
    return result;
  }

  @Override
  public String toString() { return cls.getSimpleName().startsWith("B") ? cls.getSimpleName().substring(1) : cls.getSimpleName(); }

  private final Class<?> cls;
  private volatile LinkedHashMap<String, SlotImpl> slots;
}
