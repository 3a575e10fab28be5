// Stand-in for the Niagara host: a notification raised to the station's user interfaces; here it is logged.
package javax.baja.util;

import java.util.logging.Logger;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNotification extends BComponent
{
  public BNotification() {}

  public void raise(boolean async)
  {
    Logger.getLogger("sys.notification").fine(() -> "notification " + getType() + " " + this);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNotification.class);
}
