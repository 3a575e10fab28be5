// Stand-in for the Niagara host: a unit of measure, known by its name.
package javax.baja.units;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUnit extends BSimple implements BIDataValue
{
  /**
   * Unknown names make a default-dimension unit here; Niagara's getUnit throws UnitException
   * instead.
   */
  public static BUnit getUnit(String name) { return UNITS.computeIfAbsent(name, n -> new BUnit(n, BDimension.DEFAULT)); }

  public static BUnit make(String name, BDimension dimension) { return UNITS.computeIfAbsent(name, n -> new BUnit(n, dimension)); }

  private BUnit(String name, BDimension dimension)
  {
    this.name = name;
    this.dimension = dimension;
  }

  public String getUnitName() { return name; }

  @Override
  public String toString() { return name; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnit.class);

  private final String name;
  private final BDimension dimension;
  private static final Map<String, BUnit> UNITS = new ConcurrentHashMap<>();
}
