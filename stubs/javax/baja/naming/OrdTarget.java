// Stand-in for the Niagara host: the object an ord resolved to.
package javax.baja.naming;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

public class OrdTarget
{
  OrdTarget(BObject object) { this.object = object; }

  public BObject get() { return object; }

  public BComponent getComponent()
  {
    if (object instanceof BComponent) return (BComponent) object;
    return object instanceof BComplex ? ((BComplex) object).getParentComponent() : null;
  }

  private final BObject object;
}
