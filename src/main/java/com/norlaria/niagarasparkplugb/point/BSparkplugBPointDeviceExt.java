/*
 * Acts as the Points container of a BSparkplugBDevice, telling the driver framework which device,
 * folder and proxy ext types belong here. Requests for discovered devices and points are forwarded
 * to the owning device.
 */
package com.norlaria.niagarasparkplugb.point;

import com.norlaria.niagarasparkplugb.BSparkplugBDevice;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BSparkplugBPointDeviceExt
  extends BPointDeviceExt
  implements BISparkplugBPointFolder
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BSparkplugBPointDeviceExt.class );

  /**
   * The cast assumes that getDevice returns a BSparkplugBDevice, which is the type getDeviceType
   * declares.
   */
  public final BSparkplugBDevice getSparkplugBDevice() { return (BSparkplugBDevice)getDevice(); }
  @Override public Type getDeviceType() { return BSparkplugBDevice.TYPE; }
  @Override public Type getPointFolderType() { return BSparkplugBPointFolder.TYPE; }
  @Override public Type getProxyExtType() { return BSparkplugBPointExtension.TYPE; }

  @Override public BVector getDiscoveredDevices() { return this.getSparkplugBDevice().getDiscoveredDevices(); }
  @Override public BVector getDiscoveredPoints() { return this.getSparkplugBDevice().getDiscoveredPoints(); }
}
