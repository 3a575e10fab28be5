// Stand-in for the Niagara host: the points extension of a device.
package javax.baja.driver.point;

import javax.baja.driver.BDevice;
import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

public abstract class BPointDeviceExt extends BComponent
{
  public BPointDeviceExt() {}

  public BDevice getDevice() { return getParent() instanceof BDevice ? (BDevice) getParent() : null; }

  public abstract Type getDeviceType();

  public abstract Type getPointFolderType();

  public abstract Type getProxyExtType();
}
