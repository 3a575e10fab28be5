// Stand-in for the Niagara host: Integer value.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BInteger extends BSimple implements BIDataValue
{
  public static BInteger make(int value) { return new BInteger(value); }

  public static final BInteger DEFAULT = new BInteger(0);

  private BInteger(int value) { this.value = value; }

  public int getInt() { return value; }

  @Override
  public boolean equals(Object o) { return o instanceof BInteger && java.util.Objects.equals(((BInteger) o).value, value); }

  @Override
  public int hashCode() { return java.util.Objects.hashCode(value); }

  @Override
  public String toString() { return String.valueOf(value); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInteger.class);

  private final int value;
}
