// Stand-in for the Niagara host: the platform, here only its log.
package com.tridium.platform;

import java.util.logging.Logger;

public class BPlatform
{
  public static final Logger log = Logger.getLogger("platform");
}
