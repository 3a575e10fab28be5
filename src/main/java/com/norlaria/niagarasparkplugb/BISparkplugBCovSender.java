package com.norlaria.niagarasparkplugb;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.eclipse.tahu.message.model.Metric;

/**
 * <b>Description:</b><p>Interface to be implemented by devices to be send to edge node for handling COV messages</p>
 * <b>Details:</b><p>The implementation should bind the data in the
 * interface's metric's payload to its internal variables/points or treat the datatypes accordingly.
 * The implementation also should handle the BStatus, that is passed as the data buffer is overwitten by every received data metric.<br>
 * </p>
 * 
 */
@NiagaraType
public interface BISparkplugBCovSender extends BInterface
{ 
  /**
   * Handle COV data
   */
  void sendCovMetric(Metric metric);
  
  /**
   * Get the current MQTT connection status of this Device
   * @return Status representing the MQTT connection status of this Device
   */  
  BStatus getStatus();
  
  /**
   * The type for this interface
   */
  public static final Type TYPE = Sys.loadType(BISparkplugBCovSender.class);
}
