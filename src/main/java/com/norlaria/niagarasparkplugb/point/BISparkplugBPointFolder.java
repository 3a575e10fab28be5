/*
 * Declares the interface that Sparkplug B point containers implement so that callers can ask them
 * for discovered devices and points as BVectors.
 */
package com.norlaria.niagarasparkplugb.point;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public interface BISparkplugBPointFolder
    extends BInterface
{
  Type TYPE = Sys.loadType( BISparkplugBPointFolder.class );

  BVector getDiscoveredDevices();

  BVector getDiscoveredPoints();

}
