// Stand-in for the Niagara host: the poll scheduler of a network.
package javax.baja.driver.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPollScheduler extends BComponent
{
  public static final Property pollEnabled = newProperty(0, true, null);

  public void setPollEnabled(boolean v) { setBoolean(pollEnabled, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPollScheduler.class);
}
