/*
 * Groups Sparkplug B devices, and other such folders, beneath a Sparkplug B network.
 */
package com.norlaria.niagarasparkplugb;

import com.tridium.ndriver.BNDeviceFolder;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Folder for Sparkplug B devices.
 */
@NiagaraType
public class BSparkplugBDeviceFolder
  extends BNDeviceFolder
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSparkplugBDeviceFolder.class);

  /**
   * The cast holds because isParentLegal allows only that network or another such folder as
   * parent.
   */
  public final BSparkplugBNetwork getSparkplugBNetwork()
  {
    return (BSparkplugBNetwork)this.getNetwork();
  }

  /**
   * The driver's auto manager is turned off for this folder.
   */
  @Override
  protected boolean useAutoManager() { return false; }


  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BSparkplugBNetwork || parent instanceof BSparkplugBDeviceFolder;
  }
}
