// Stand-in for the Niagara host: how many records a history keeps.
package javax.baja.history;

import javax.baja.sys.BSimple;

public final class BCapacity extends BSimple
{
  public static final BCapacity UNLIMITED = new BCapacity(-1);

  public static BCapacity makeByRecordCount(int maxRecords) { return new BCapacity(maxRecords); }

  private BCapacity(int maxRecords) { this.maxRecords = maxRecords; }

  public boolean isUnlimited() { return maxRecords < 0; }

  public int getMaxRecords() { return maxRecords; }

  @Override
  public boolean equals(Object o) { return o instanceof BCapacity && ((BCapacity) o).maxRecords == maxRecords; }

  @Override
  public int hashCode() { return maxRecords; }

  @Override
  public String toString() { return isUnlimited() ? "unlimited" : maxRecords + " records"; }

  private final int maxRecords;
}
