// Stand-in for the Niagara host: an enum whose values are the static constants of its class; the field name is the tag.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class BFrozenEnum extends BEnum
{
  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  @Override
  public int getOrdinal() { return ordinal; }

  @Override
  public String getTag()
  {
    for (BFrozenEnum value : values(getClass()))
    {
      if (value == this) return value.tag;
    }
    return String.valueOf(ordinal);
  }

  @Override
  public BEnumRange getRange() { return BEnumRange.frozen(values(getClass())); }

  /** The constants of an enum class in declaration order, each under its first field name. */
  static List<BFrozenEnum> values(Class<?> cls)
  {
    List<BFrozenEnum> values = new ArrayList<>();
    for (Field f : cls.getDeclaredFields())
    {
      if (!Modifier.isStatic(f.getModifiers()) || !cls.isAssignableFrom(f.getType())) continue;
      try
      {
        f.setAccessible(true);
        BFrozenEnum value = (BFrozenEnum) f.get(null);
        if (value == null || values.contains(value)) continue;
        if (value.tag == null) value.tag = f.getName();
        values.add(value);
      }
      catch (IllegalAccessException e)
      {
        throw new IllegalStateException(e);
      }
    }
    return values;
  }

  @Override
  public boolean equals(Object o) { return o == this; }

  @Override
  public int hashCode() { return ordinal; }

  private final int ordinal;
  private String tag;
}
