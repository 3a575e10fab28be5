// Stand-in for the Niagara host: when a network writes its proxy points.
package javax.baja.driver.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Only the three write-on flags exist here; Niagara's tuning policy also holds write and stale
 * times.
 */
public class BTuningPolicy extends BComponent
{
  public static final Property writeOnStart = newProperty(0, true, null);
  public static final Property writeOnUp = newProperty(0, true, null);
  public static final Property writeOnEnabled = newProperty(0, true, null);

  public void setWriteOnStart(boolean v) { setBoolean(writeOnStart, v, null); }

  public void setWriteOnUp(boolean v) { setBoolean(writeOnUp, v, null); }

  public void setWriteOnEnabled(boolean v) { setBoolean(writeOnEnabled, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTuningPolicy.class);
}
