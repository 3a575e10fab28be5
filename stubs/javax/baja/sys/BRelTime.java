// Stand-in for the Niagara host: a relative time in milliseconds.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BRelTime extends BSimple implements BIDataValue
{
  public static final BRelTime DEFAULT = new BRelTime(0L);

  public static BRelTime make(long millis) { return new BRelTime(millis); }

  public static BRelTime makeSeconds(int seconds) { return new BRelTime(seconds * 1000L); }

  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  public int getSeconds() { return (int) (millis / 1000L); }

  @Override
  public boolean equals(Object o) { return o instanceof BRelTime && ((BRelTime) o).millis == millis; }

  @Override
  public int hashCode() { return Long.hashCode(millis); }

  @Override
  public String toString() { return millis + "ms"; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelTime.class);

  private final long millis;
}
