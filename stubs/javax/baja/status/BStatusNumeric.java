// Stand-in for the Niagara host: a double value with its status.
package javax.baja.status;

import javax.baja.sys.*;

public class BStatusNumeric extends BStatusValue
{
  public static final Property value = newProperty(0, BDouble.make(0), null);

  public BStatusNumeric() {}

  public BStatusNumeric(double v) { this(v, BStatus.ok); }

  public BStatusNumeric(double v, BStatus s)
  {
    set(value, BDouble.make(v), null);
    setStatus(s);
  }

  public double getValue() { return ((BDouble) get(value)).getDouble(); }

  public void setValue(double v) { set(value, BDouble.make(v), null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusNumeric.class);
}
