// Stand-in for the Niagara host: an enum control point.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnumPoint extends BControlPoint
{
  public static final Property out = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.ok), null);

  public BStatusEnum getOut() { return (BStatusEnum) get(out); }

  public void setOut(BStatusEnum v) { set(out, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumPoint.class);
}
