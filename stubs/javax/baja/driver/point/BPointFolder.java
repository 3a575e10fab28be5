// Stand-in for the Niagara host: a folder of proxy points.
package javax.baja.driver.point;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;

public class BPointFolder extends BComponent
{
  public BDevice getDevice()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
    {
      if (p instanceof BDevice) return (BDevice) p;
    }
    return null;
  }

  public BDeviceNetwork getNetwork()
  {
    BDevice device = getDevice();
    return device == null ? null : device.getNetwork();
  }
}
