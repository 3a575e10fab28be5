package com.norlaria.niagarasparkplugb.point;

import com.norlaria.niagarasparkplugb.util.SparkplugBEnumUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Point Extension of a String Sparkplug B Proxy Point.
 * Read/Write data point that allows to perform read/write to edge node via MQTT
 *
 * @see com.norlaria.niagarasparkplugb.point.BSparkplugBPointExtension
 */
@NiagaraType
@NiagaraProperty(
		name = "dataType",
		type = "BDynamicEnum",
		override = true,
		defaultValue = "SparkplugBEnumUtil.makeStringTypes()",
		facets = {},
		flags = Flags.READONLY
)
public class BSparkplugBStringPointExt extends BSparkplugBPointExtension
{
	/*+ ------------------------------------------------------------  +*/
	/*+ _BEGIN AXON PROPERTIES INTERFACE ------------------------------+*/
	/*+ ------------------------------------------------------------  +*/
	/**
	 * Slot for the <i>dataType</i> property.
	 * @see BSparkplugBPointExtension#getDataType
	 * @see BSparkplugBPointExtension#setDataType
	 */
	public static final Property dataType = newProperty(Flags.READONLY, SparkplugBEnumUtil.makeStringTypes(), null);

	/*+ ------------------------------------------------------------  +*/
	/*+ _END AXON PROPERTIES INTERFACE --------------------------------+*/
	/*+ ------------------------------------------------------------  +*/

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
	public static final Type TYPE = Sys.loadType(BSparkplugBStringPointExt.class);

  /*+ ------------------------------------------------------------  +*/
  /*+ _END AXON TYPE INTERFACE -------------------------------------+*/
  /*+ ------------------------------------------------------------  +*/

  
	/*+ ------------------------------------------------------------  +*/
	/*+ _BEGIN BEHAVIOUR --------------------------------- +*/
	/*+ ------------------------------------------------------------  +*/


	@Override
	protected Object getConvertedValue(BValue value) {
		// dataType is overridden as a read-only enum whose only entry is String, so every metric
		// from this extension uses the String type code. Conversion is delegated to
		// SparkplugBExportUtil, and createCmdMetric never calls it for a null status.
		return SparkplugBExportUtil.getConvertedStringValue(value);
	}


	/*+ ------------------------------------------------------------  +*/
	/*+ _END BEHAVIOUR ----------------------------------------------+*/
	/*+ ------------------------------------------------------------  +*/  
  
}
