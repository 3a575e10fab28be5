// Stand-in for the Niagara host: a numeric control point.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumericPoint extends BControlPoint
{
  public static final Property out = newProperty(0, new BStatusNumeric(0, BStatus.ok), null);

  public BStatusNumeric getOut() { return (BStatusNumeric) get(out); }

  public void setOut(BStatusNumeric v) { set(out, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericPoint.class);
}
