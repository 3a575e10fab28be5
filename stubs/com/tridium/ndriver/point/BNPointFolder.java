// Stand-in for the Niagara host: a point folder of the host's generic driver framework.
package com.tridium.ndriver.point;

import javax.baja.driver.point.BPointFolder;

public class BNPointFolder extends BPointFolder
{
  public BNPointFolder() {}

  protected boolean useAutoManager() { return true; }
}
