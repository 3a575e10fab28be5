// Stand-in for the Niagara host: an enumerated value: an ordinal with a tag from its range.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public abstract class BEnum extends BSimple implements BIDataValue
{
  public abstract int getOrdinal();

  public abstract String getTag();

  public abstract BEnumRange getRange();

  @Override
  public String toString() { return getTag(); }
}
