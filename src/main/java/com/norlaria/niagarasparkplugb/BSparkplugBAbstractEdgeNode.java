/*
 * Abstract Niagara device base for Sparkplug B edge nodes, inheriting driver device behavior from
 * BNDevice and adding only its own registered type.
 */
package com.norlaria.niagarasparkplugb;

import com.tridium.ndriver.BNDevice;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <b>Description:</b><p>Abstract Edge Node</p>
 */
@NiagaraType
public abstract class BSparkplugBAbstractEdgeNode extends BNDevice {
  
//region NiagaraType
  @Override
  public Type getType() { return TYPE; }
  /**
   * Subclasses that do not override getType will report this abstract type.
   */
  public static final Type TYPE = Sys.loadType(BSparkplugBAbstractEdgeNode.class);

//endregion
}
