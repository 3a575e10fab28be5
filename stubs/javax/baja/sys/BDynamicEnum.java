// Stand-in for the Niagara host: an enum value made of an ordinal and a range.
package javax.baja.sys;

import java.util.Objects;

public final class BDynamicEnum extends BEnum
{
  public static final BDynamicEnum DEFAULT = new BDynamicEnum(0, BEnumRange.DEFAULT);

  public static BDynamicEnum make(int ordinal) { return new BDynamicEnum(ordinal, BEnumRange.DEFAULT); }

  public static BDynamicEnum make(int ordinal, BEnumRange range) { return new BDynamicEnum(ordinal, range == null ? BEnumRange.DEFAULT : range); }

  private BDynamicEnum(int ordinal, BEnumRange range)
  {
    this.ordinal = ordinal;
    this.range = range;
  }

  @Override
  public int getOrdinal() { return ordinal; }

  @Override
  public String getTag() { return range.getTag(ordinal); }

  @Override
  public BEnumRange getRange() { return range; }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof BDynamicEnum && ((BDynamicEnum) o).ordinal == ordinal && ((BDynamicEnum) o).range.equals(range);
  }

  @Override
  public int hashCode() { return Objects.hash(ordinal, range); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicEnum.class);

  private final int ordinal;
  private final BEnumRange range;
}
