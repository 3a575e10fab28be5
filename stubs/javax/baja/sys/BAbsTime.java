// Stand-in for the Niagara host: an absolute time in milliseconds since 1970.
package javax.baja.sys;

import java.time.Instant;

import javax.baja.data.BIDataValue;

/**
 * Holds only milliseconds, with no time zone, unlike Niagara's BAbsTime, which also carries a time
 * zone.
 */
public final class BAbsTime extends BSimple implements BIDataValue, Comparable<BAbsTime>
{
  public static final BAbsTime DEFAULT = new BAbsTime(0L);

  public static BAbsTime now() { return new BAbsTime(System.currentTimeMillis()); }

  public static BAbsTime make(long millis) { return new BAbsTime(millis); }

  private BAbsTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  public BAbsTime subtract(BRelTime time) { return new BAbsTime(millis - time.getMillis()); }

  @Override
  public int compareTo(BAbsTime o) { return Long.compare(millis, o.millis); }

  @Override
  public boolean equals(Object o) { return o instanceof BAbsTime && ((BAbsTime) o).millis == millis; }

  @Override
  public int hashCode() { return Long.hashCode(millis); }

  @Override
  public String toString() { return Instant.ofEpochMilli(millis).toString(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTime.class);

  private final long millis;
}
