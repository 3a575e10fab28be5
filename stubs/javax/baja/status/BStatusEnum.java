// Stand-in for the Niagara host: a BDynamicEnum value with its status.
package javax.baja.status;

import javax.baja.sys.*;

public class BStatusEnum extends BStatusValue
{
  public static final Property value = newProperty(0, BDynamicEnum.DEFAULT, null);

  public BStatusEnum() {}


  public BStatusEnum(BDynamicEnum v, BStatus s)
  {
    set(value, v, null);
    setStatus(s);
  }

  public BDynamicEnum getValue() { return (BDynamicEnum) get(value); }

  public void setValue(BDynamicEnum v) { set(value, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusEnum.class);
}
