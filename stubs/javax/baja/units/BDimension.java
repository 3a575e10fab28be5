// Stand-in for the Niagara host: the physical dimension of a unit.
package javax.baja.units;

import javax.baja.sys.BSimple;

public final class BDimension extends BSimple
{
  public static final BDimension DEFAULT = new BDimension();

  private BDimension() {}
}
