// Stand-in for the Niagara host: a time zone.
package javax.baja.timezone;

import java.util.TimeZone;

import javax.baja.sys.BSimple;

public final class BTimeZone extends BSimple
{
  public static BTimeZone getLocal() { return new BTimeZone(TimeZone.getDefault().getID()); }

  private BTimeZone(String id) { this.id = id; }

  @Override
  public boolean equals(Object o) { return o instanceof BTimeZone && ((BTimeZone) o).id.equals(id); }

  @Override
  public int hashCode() { return id.hashCode(); }

  @Override
  public String toString() { return id; }

  private final String id;
}
