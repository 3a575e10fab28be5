// Stand-in for the Niagara host: the proxy extension of a point proxied from another station; pointId names its virtual point ("virt:/path").
package com.tridium.nd.point;

import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNiagaraProxyExt extends BProxyExt
{
  public static final Property pointId = newProperty(0, "", null);

  @Override
  public Type getDeviceExtType() { return TYPE; }

  @Override
  public BReadWriteMode getMode() { return BReadWriteMode.readWrite; }

  @Override
  public void readSubscribed(Context cx) {}

  @Override
  public void readUnsubscribed(Context cx) {}

  @Override
  public boolean write(Context cx) { return true; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraProxyExt.class);
}
