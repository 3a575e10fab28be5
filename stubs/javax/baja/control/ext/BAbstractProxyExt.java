// Stand-in for the Niagara host: the proxy extension of a control point; the plain one proxies nothing.
package javax.baja.control.ext;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public abstract class BAbstractProxyExt extends BComponent
{
  public BControlPoint getParentPoint()
  {
    return getParent() instanceof BControlPoint ? (BControlPoint) getParent() : null;
  }

  /** The value this extension read for its point, or null where it reads nothing. */
  public BStatusValue getReadValueOrNull() { return null; }

  /** The status bits this extension adds to its point's out. */
  public int getProxyStatusBits() { return 0; }

  /** Called when the inputs of a writable point gave it a new value. */
  public void onExecute(BStatusValue out, Context cx) {}
}
