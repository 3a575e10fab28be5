// Stand-in for the Niagara host: the ping health of a network or device.
package javax.baja.driver.ping;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPingHealth extends BStruct
{
  public static final Property down = newProperty(0, false, null);
  public static final Property lastOkTime = newProperty(0, BAbsTime.DEFAULT, null);
  public static final Property lastFailCause = newProperty(0, "", null);

  public void setDown(boolean v) { setBoolean(down, v, null); }

  public void setLastOkTime(BAbsTime v) { set(lastOkTime, v, null); }

  public void setLastFailCause(String v) { setString(lastFailCause, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPingHealth.class);
}
