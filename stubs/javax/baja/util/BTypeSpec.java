// Stand-in for the Niagara host: a type named by module and type name.
package javax.baja.util;

import javax.baja.sys.BSimple;

public final class BTypeSpec extends BSimple
{
  public static BTypeSpec make(String module, String type) { return new BTypeSpec(module + ":" + type); }

  private BTypeSpec(String spec) { this.spec = spec; }

  @Override
  public boolean equals(Object o) { return o instanceof BTypeSpec && ((BTypeSpec) o).spec.equals(spec); }

  @Override
  public int hashCode() { return spec.hashCode(); }

  @Override
  public String toString() { return spec; }

  private final String spec;
}
