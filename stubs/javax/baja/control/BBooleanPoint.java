// Stand-in for the Niagara host: a boolean control point.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBooleanPoint extends BControlPoint
{
  public static final Property out = newProperty(0, new BStatusBoolean(false, BStatus.ok), null);

  public BStatusBoolean getOut() { return (BStatusBoolean) get(out); }

  public void setOut(BStatusBoolean v) { set(out, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanPoint.class);
}
