/*
 * Binds a numeric control point to a Sparkplug B metric. Outgoing values are converted for the
 * selected numeric data type by the export utility. Incoming command values are converted to
 * double, wrapped in a status numeric and written at the requested priority, with an optional
 * default written separately.
 */
package com.norlaria.niagarasparkplugb.export;

import com.norlaria.niagarasparkplugb.util.SparkplugBEnumUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBImportUtil;

import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties
({
	// Replaces the inherited dataType default with the numeric type list from makeNumericTypes.
	@NiagaraProperty(name="dataType", type="BDynamicEnum", defaultValue="SparkplugBEnumUtil.makeNumericTypes()", override=true)
})
/*
 A point descriptor for the bindings between points and device descriptors.
 */
public class BSparkplugBNumericPointDescriptor
        extends BSparkplugBPointDescriptor
{
	@Override
	protected final boolean isPointTypeLegal (BControlPoint pt)
	{
		// Only numeric points pass this check.
		return pt instanceof BNumericPoint;
	}
	
	@Override
	public BIcon getIcon()
	{
		return ICON;
	}

	@Override
	protected Object getConvertedValue(BValue value) 
	{		
		// The data type's ordinal selects which numeric representation the utility produces.
		return SparkplugBExportUtil.getConvertedNumericValue(value, getDataType().getOrdinal());
	}
	
	@Override
	protected void setExportedPointValue(Object value, boolean isNull, int priority, Object defaultValue)
	{
		
		// A missing value or the isNull flag short-circuits to NaN, so the conversion is never
		// asked to handle either case.
		double doubleValue = (value != null && !isNull) ? SparkplugBImportUtil.convertSparkplugBNumericValuesToDouble(getDataType().getOrdinal(), value) : Double.NaN;
		// NaN from any source, including a conversion result, becomes 0.0 with null status. For
		// example, isNull true writes 0.0 with null status, while 21.5 writes 21.5 with ok status.
		BStatusNumeric statusValue = (Double.isNaN(doubleValue)) ? new BStatusNumeric(0.0, BStatus.nullStatus) : new  BStatusNumeric(doubleValue);
					
		if (writePointValueLocalOrVirtual(priority , statusValue))
		{
			// Logged only when the write call returns true.
			log.finest(() -> getSlotPath() + ": setExportedPoint value: " + statusValue);
		}
		
		// the default is written with priority 17
		if (defaultValue != null)
		{
			double doubleDefault = SparkplugBImportUtil.convertSparkplugBNumericValuesToDouble(getDataType().getOrdinal(), defaultValue);
			// The default always carries ok status, and unlike the main value it goes through no
			// NaN test before being written.
			final BStatusNumeric statusDefault = new BStatusNumeric(doubleDefault);

			if (writePointValueLocalOrVirtual(17, statusDefault))
			{
				log.finest(() -> getSlotPath() + ": setExportedPoint default: " + statusDefault);
			}
		}
	}

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  //////////////////////////////////////////////////////////////////
// Property "dataType"
//////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>dataType</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBNumericPointDescriptor#getDataType
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBNumericPointDescriptor#setDataType
   */
  public static final Property dataType = newProperty(0, SparkplugBEnumUtil.makeNumericTypes(), null);
  
  public Type getType() { return TYPE; }
  /**
   * The type for this BSparkplugBNumericPointDescriptor.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBNumericPointDescriptor#getType
   */  
  public static final Type TYPE = Sys.loadType(BSparkplugBNumericPointDescriptor.class);

////////////////////////////////////////////////////////////////
// Class Static Fields / Methods
////////////////////////////////////////////////////////////////

	private static final BIcon ICON = BIcon.make(BIcon.std("control/numericPoint.png"), BIcon.std("badges/export.png"));
}
