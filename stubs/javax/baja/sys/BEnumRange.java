// Stand-in for the Niagara host: the ordinals and tags an enum may take.
package javax.baja.sys;

import java.util.Arrays;
import java.util.List;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;

public final class BEnumRange extends BSimple implements BIDataValue
{
  public static final BEnumRange DEFAULT = new BEnumRange(new int[0], new String[0], null);

  public static BEnumRange make(int[] ordinals, String[] tags) { return new BEnumRange(ordinals.clone(), tags.clone(), null); }

  static BEnumRange frozen(List<BFrozenEnum> values)
  {
    int[] ordinals = new int[values.size()];
    String[] tags = new String[values.size()];
    for (int i = 0; i < ordinals.length; i++)
    {
      ordinals[i] = values.get(i).getOrdinal();
      tags[i] = values.get(i).getTag();
    }
    return new BEnumRange(ordinals, tags, values);
  }

  private BEnumRange(int[] ordinals, String[] tags, List<BFrozenEnum> frozen)
  {
    this.ordinals = ordinals;
    this.tags = tags;
    this.frozen = frozen;
  }

  public BEnum get(int ordinal, boolean dynamic)
  {
    for (int i = 0; i < ordinals.length; i++)
    {
      if (ordinals[i] == ordinal) return frozen != null && !dynamic ? frozen.get(i) : BDynamicEnum.make(ordinal, this);
    }
    if (frozen != null && !dynamic) throw new IllegalArgumentException("No ordinal " + ordinal);
    return BDynamicEnum.make(ordinal, this);
  }

  public BEnum get(String tag)
  {
    return get(tagToOrdinal(tag), false);
  }

  public int tagToOrdinal(String tag)
  {
    for (int i = 0; i < tags.length; i++)
    {
      if (tags[i].equals(tag)) return ordinals[i];
    }
    try
    {
      return Integer.parseInt(tag);
    }
    catch (NumberFormatException e)
    {
      throw new IllegalArgumentException("No tag " + tag);
    }
  }

  String getTag(int ordinal)
  {
    for (int i = 0; i < ordinals.length; i++)
    {
      if (ordinals[i] == ordinal) return tags[i];
    }
    return String.valueOf(ordinal);
  }

  /** The range as "0=a,1=b", tags slot-escaped. */
  @Override
  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < ordinals.length; i++)
    {
      if (i > 0) s.append(',');
      s.append(ordinals[i]).append('=').append(SlotPath.escape(tags[i]));
    }
    return s.toString();
  }

  static BEnumRange decode(String s)
  {
    if (s.isEmpty()) return DEFAULT;
    String[] parts = s.split(",");
    int[] ordinals = new int[parts.length];
    String[] tags = new String[parts.length];
    for (int i = 0; i < parts.length; i++)
    {
      int eq = parts[i].indexOf('=');
      ordinals[i] = Integer.parseInt(parts[i].substring(0, eq));
      tags[i] = SlotPath.unescape(parts[i].substring(eq + 1));
    }
    return new BEnumRange(ordinals, tags, null);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof BEnumRange && Arrays.equals(((BEnumRange) o).ordinals, ordinals) && Arrays.equals(((BEnumRange) o).tags, tags);
  }

  @Override
  public int hashCode() { return Arrays.hashCode(ordinals) * 31 + Arrays.hashCode(tags); }

  @Override
  public String toString() { return "{" + encodeToString() + "}"; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumRange.class);

  private final int[] ordinals;
  private final String[] tags;
  private final List<BFrozenEnum> frozen;
}
