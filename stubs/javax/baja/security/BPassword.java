// Stand-in for the Niagara host: a password.
package javax.baja.security;

import javax.baja.sys.BSimple;

public final class BPassword extends BSimple
{
  public static final BPassword DEFAULT = new BPassword("");

  public static BPassword make(String value) { return new BPassword(value); }

  private BPassword(String value) { this.value = value; }

  public String getValue() { return value; }

  @Override
  public boolean equals(Object o) { return o instanceof BPassword && ((BPassword) o).value.equals(value); }

  @Override
  public int hashCode() { return value.hashCode(); }

  @Override
  public String toString() { return value.isEmpty() ? "" : "****"; }

  private final String value;
}
