// Stand-in for the Niagara host: a folder of devices.
package javax.baja.driver;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;

public class BDeviceFolder extends BComponent
{
  public BDeviceNetwork getNetwork()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
    {
      if (p instanceof BDeviceNetwork) return (BDeviceNetwork) p;
    }
    return null;
  }
}
