// Stand-in for the Niagara host: a String value with its status.
package javax.baja.status;

import javax.baja.sys.*;

public class BStatusString extends BStatusValue
{
  public static final Property value = newProperty(0, BString.DEFAULT, null);

  public BStatusString() {}


  public BStatusString(String v, BStatus s)
  {
    set(value, BString.make(v), null);
    setStatus(s);
  }

  public String getValue() { return ((BString) get(value)).getString(); }

  public void setValue(String v) { set(value, BString.make(v), null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusString.class);
}
