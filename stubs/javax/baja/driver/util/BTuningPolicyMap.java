// Stand-in for the Niagara host: the tuning policies of a network.
package javax.baja.driver.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTuningPolicyMap extends BComponent
{
  public static final Property defaultPolicy = newProperty(0, new BTuningPolicy(), null);

  public BTuningPolicy getDefaultPolicy() { return (BTuningPolicy) get(defaultPolicy); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTuningPolicyMap.class);
}
