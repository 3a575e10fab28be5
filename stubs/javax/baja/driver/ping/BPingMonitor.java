// Stand-in for the Niagara host: the ping monitor settings of a network.
package javax.baja.driver.ping;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPingMonitor extends BStruct
{
  public static final Property pingEnabled = newProperty(0, true, null);

  public void setPingEnabled(boolean v) { setBoolean(pingEnabled, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPingMonitor.class);
}
