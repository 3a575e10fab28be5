package com.norlaria.niagarasparkplugb.point;

import com.norlaria.niagarasparkplugb.BSparkplugBDevice;
import com.norlaria.niagarasparkplugb.BSparkplugBNetwork;
import com.tridium.ndriver.point.BNPointFolder;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Point Folder to store points from SparkplugB.
 *
 * @see com.tridium.ndriver.point.BNPointFolder
 */

@NiagaraType
public class BSparkplugBPointFolder
  extends BNPointFolder
{
  /*+ ------------------------------------------------------------  +*/
  /*+ _BEGIN AXON TYPE INTERFACE -----------------------------------+*/
  /*+ ------------------------------------------------------------  +*/

  //////////////////////////////////////////////////////////////////
  // Object
  ////////////////////////////////////////////////////////////////

  /**
   * Get the object's type
   */
  @Override
  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // Type Initialization
  ////////////////////////////////////////////////////////////////

  /**
   * The type for this instance.
   */
  public static final Type TYPE = Sys.loadType(BSparkplugBPointFolder.class);

  /*+ ------------------------------------------------------------  +*/
  /*+ _END AXON TYPE INTERFACE -------------------------------------+*/
  /*+ ------------------------------------------------------------  +*/

  /*+ ------------------------------------------------------------  +*/
  /*+ _BEGIN BEHAVIOR INTERFACE ------------------------------------+*/
  /*+ ------------------------------------------------------------  +*/

  //////////////////////////////////////////////////////////////////
  // Network/Device convenience
  //////////////////////////////////////////////////////////////////

  /**
   * Get the Network.
   */
  public final BSparkplugBNetwork getSparkplugBNetwork() { return (BSparkplugBNetwork)getNetwork(); }

  /**
   * Get the Device.
   */
  public final BSparkplugBDevice getSparkplugBDevice() { return (BSparkplugBDevice)getDevice(); }

  //////////////////////////////////////////////////////////////////
  // Component Containment Rules
  //////////////////////////////////////////////////////////////////

  @Override
  public boolean isParentLegal(BComponent parent) { return parent instanceof BSparkplugBPointDeviceExt || parent instanceof BSparkplugBPointFolder; }

  /**
   * Opts this folder out of the ndriver automatic manager.
   */
  @Override
  protected boolean useAutoManager()
  {
    return false;
  }
}
