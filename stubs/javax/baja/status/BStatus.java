// Stand-in for the Niagara host: status bits of a value or a component.
package javax.baja.status;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Tracks seven status bits and no facets, and isValid ignores the null bit, unlike Niagara's
 * BStatus, which also carries facets, has an unacked-alarm bit and fails isValid on null.
 */
public final class BStatus extends BSimple implements BIDataValue
{
  public static final int DISABLED = 0x01;
  public static final int FAULT = 0x02;
  public static final int DOWN = 0x04;
  public static final int ALARM = 0x08;
  public static final int STALE = 0x10;
  public static final int OVERRIDDEN = 0x20;
  public static final int NULL = 0x40;

  public static final BStatus ok = new BStatus(0);
  public static final BStatus disabled = new BStatus(DISABLED);
  public static final BStatus fault = new BStatus(FAULT);
  public static final BStatus down = new BStatus(DOWN);
  public static final BStatus stale = new BStatus(STALE);
  public static final BStatus nullStatus = new BStatus(NULL);
  public static final BStatus DEFAULT = ok;

  public static BStatus make(int bits) { return new BStatus(bits); }

  private BStatus(int bits) { this.bits = bits; }

  public int getBits() { return bits; }

  public boolean isDisabled() { return (bits & DISABLED) != 0; }

  public boolean isFault() { return (bits & FAULT) != 0; }

  public boolean isDown() { return (bits & DOWN) != 0; }

  public boolean isStale() { return (bits & STALE) != 0; }

  public boolean isNull() { return (bits & NULL) != 0; }

  /** Valid: none of disabled, fault, down or stale. */
  public boolean isValid() { return (bits & (DISABLED | FAULT | DOWN | STALE)) == 0; }

  @Override
  public boolean equals(Object o) { return o instanceof BStatus && ((BStatus) o).bits == bits; }

  @Override
  public int hashCode() { return bits; }

  @Override
  public String toString()
  {
    if (bits == 0) return "{ok}";
    StringBuilder s = new StringBuilder();
    String[] names = { "disabled", "fault", "down", "alarm", "stale", "overridden", "null" };
    for (int i = 0; i < names.length; i++)
    {
      if ((bits & (1 << i)) != 0) s.append(s.length() == 0 ? "" : ",").append(names[i]);
    }
    return "{" + s + "}";
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatus.class);

  private final int bits;
}
