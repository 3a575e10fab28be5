// Stand-in for the Niagara host: a boolean value with its status.
package javax.baja.status;

import javax.baja.sys.*;

public class BStatusBoolean extends BStatusValue
{
  public static final Property value = newProperty(0, BBoolean.FALSE, null);

  public BStatusBoolean() {}


  public BStatusBoolean(boolean v, BStatus s)
  {
    set(value, BBoolean.make(v), null);
    setStatus(s);
  }

  public boolean getValue() { return ((BBoolean) get(value)).getBoolean(); }

  public void setValue(boolean v) { set(value, BBoolean.make(v), null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusBoolean.class);
}
