// Stand-in for the Niagara host: a device folder of the host's generic driver framework.
package com.tridium.ndriver;

import javax.baja.driver.BDeviceFolder;

public class BNDeviceFolder extends BDeviceFolder
{
  public BNDeviceFolder() {}

  protected boolean useAutoManager() { return true; }
}
