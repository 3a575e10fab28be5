// Stand-in for the Niagara host: a device of the host's generic driver framework.
package com.tridium.ndriver;

import javax.baja.driver.BDevice;

public abstract class BNDevice extends BDevice
{
  public BNDevice() {}
}
