// Stand-in for the Niagara host: boolean value.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BBoolean extends BSimple implements BIDataValue
{
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);
  public static final BBoolean DEFAULT = FALSE;

  public static BBoolean make(boolean value) { return value ? TRUE : FALSE; }

  private BBoolean(boolean value) { this.value = value; }

  public boolean getBoolean() { return value; }

  @Override
  public boolean equals(Object o) { return o instanceof BBoolean && ((BBoolean) o).value == value; }

  @Override
  public int hashCode() { return value ? 1 : 0; }

  @Override
  public String toString() { return String.valueOf(value); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoolean.class);

  private final boolean value;
}
