// Stand-in for the Niagara host: a string control point.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStringPoint extends BControlPoint
{
  public static final Property out = newProperty(0, new BStatusString("", BStatus.ok), null);

  public BStatusString getOut() { return (BStatusString) get(out); }

  public void setOut(BStatusString v) { set(out, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringPoint.class);
}
