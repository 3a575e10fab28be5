// Stand-in for the Niagara host: Double value.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BDouble extends BSimple implements BIDataValue
{
  public static BDouble make(double value) { return new BDouble(value); }

  public static final BDouble DEFAULT = new BDouble(0d);

  private BDouble(double value) { this.value = value; }

  public double getDouble() { return value; }

  @Override
  public boolean equals(Object o) { return o instanceof BDouble && java.util.Objects.equals(((BDouble) o).value, value); }

  @Override
  public int hashCode() { return java.util.Objects.hashCode(value); }

  @Override
  public String toString() { return String.valueOf(value); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDouble.class);

  private final double value;
}
