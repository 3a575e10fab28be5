// Stand-in for the Niagara host: String value.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BString extends BSimple implements BIDataValue
{
  public static BString make(String value) { return new BString(value); }

  public static final BString DEFAULT = new BString("");

  private BString(String value) { this.value = value; }

  public String getString() { return value; }

  @Override
  public boolean equals(Object o) { return o instanceof BString && java.util.Objects.equals(((BString) o).value, value); }

  @Override
  public int hashCode() { return java.util.Objects.hashCode(value); }

  @Override
  public String toString() { return String.valueOf(value); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BString.class);

  private final String value;
}
