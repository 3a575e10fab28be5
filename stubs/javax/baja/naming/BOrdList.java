// Stand-in for the Niagara host: a list of ords.
package javax.baja.naming;

import java.util.Arrays;
import java.util.List;

import javax.baja.sys.BSimple;

public final class BOrdList extends BSimple
{
  public static BOrdList make(BOrd ord) { return new BOrdList(Arrays.asList(ord)); }

  private BOrdList(List<BOrd> ords) { this.ords = ords; }

  @Override
  public boolean equals(Object o) { return o instanceof BOrdList && ((BOrdList) o).ords.equals(ords); }

  @Override
  public int hashCode() { return ords.hashCode(); }

  @Override
  public String toString() { return ords.toString(); }

  private final List<BOrd> ords;
}
