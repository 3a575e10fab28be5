package com.norlaria.niagarasparkplugb;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.eclipse.tahu.message.model.Metric;

/**
 * <b>Description:</b><p>Interface to be implemented by edge nodes or devices for handling CMD messages</p>
 * <b>Details:</b><p>
 * The implementation should get all data from the payload metrics and inform the user in some way about the CMD received.
 * For custom, use enumerations for processing the CMDs.<br>
 * </p>
 * 
 */
@NiagaraType
public interface BISparkplugBCmdSender extends BInterface
{
  /**
   * Method to handle CMD data. 
   * The user should define the specific response to deal with the command issued by the Sparkplug Server.
   * @param metric
   */
  void sendCmdMetric(Metric metric);
  
  /**
   * The type for this interface
   */  
  public static final Type TYPE = Sys.loadType(BISparkplugBCmdSender.class);
}
