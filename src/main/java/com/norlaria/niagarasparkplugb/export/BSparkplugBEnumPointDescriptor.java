/*
 * Binds an enum control point to a Sparkplug B metric and carries values both ways. Outgoing
 * values go through getConvertedValue, which hands the point value and the selected data type to
 * the export utility. Incoming command values arrive in setExportedPointValue. There they become a
 * dynamic enum built against the point's "range" facet and are written at the requested priority,
 * with an optional default written separately. The data type chosen in dataType decides whether
 * incoming values are read as tag strings or as integer ordinals.
 */
package com.norlaria.niagarasparkplugb.export;

import com.norlaria.niagarasparkplugb.util.SparkplugBDataType;
import com.norlaria.niagarasparkplugb.util.SparkplugBEnumUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;

import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;

@NiagaraType
@NiagaraProperties
({
		// Overrides the inherited dataType default so the choice list is the enum-capable types
		// from makeEnumTypes.
		@NiagaraProperty(name="dataType", type="BDynamicEnum", defaultValue="SparkplugBEnumUtil.makeEnumTypes()", override=true)
})
/*
 A point descriptor for the bindings between points and device descriptors.
 */
public class BSparkplugBEnumPointDescriptor
        extends BSparkplugBPointDescriptor
{
	@Override
	protected final boolean isPointTypeLegal (BControlPoint pt)
	{
		// Only enum points may be bound to this descriptor; any other point kind fails the check.
		return pt instanceof BEnumPoint;
	}
	
	@Override
	public BIcon getIcon()
	{
		return ICON;
	}
	
	@Override
	protected Object getConvertedValue(BValue value) 
	{
		// The selected data type's ordinal tells the utility which Sparkplug B representation to
		// produce for the enum value.
		return SparkplugBExportUtil.getConvertedEnumValue(value, getDataType().getOrdinal());
	}

	@Override
	protected void setExportedPointValue(Object value, boolean isNull, int priority, Object defaultValue)
	{
		getPoint().ifPresent( point -> {
			BDynamicEnum enumValue = null;
			BDynamicEnum enumDefault = null;
			// When the String data type is selected, incoming values and defaults are tag names;
			// for every other data type they are treated as integer ordinals.
			if (getDataType().getOrdinal() == SparkplugBDataType.String.toIntValue())
			{
				String stringValue = (String) value;
				enumValue = getDynamicEnum(point, stringValue);
				// The default is resolved the same way as the value, but only when one was
				// supplied.
				enumDefault = (defaultValue == null) ? null : getDynamicEnum(point, (String) defaultValue);
			}
			else
			{
				int intValue = (int) value;
				enumValue = getDynamicEnum(point, intValue);
				enumDefault = (defaultValue == null) ? null : getDynamicEnum(point, (Integer) defaultValue);
			}
			
			// The enum is still built from the incoming value when isNull is set; only the status
			// changes to null.
			BStatus status = (isNull) ? BStatus.nullStatus : BStatus.ok;
			BStatusValue statusValue = new BStatusEnum(enumValue, status);
			if (writePointValueLocalOrVirtual(priority , statusValue))
			{
				// The trace line is emitted only when the write call returns true.
				log.finest(() -> getSlotPath() + ": setExportedPoint value: " + statusValue);
			}
			
			// the default is written with priority 17
			if (enumDefault != null)
			{
				// The default always goes out with ok status, whatever isNull says about the main
				// value.
				writePointValueLocalOrVirtual(17, new BStatusEnum(enumDefault, BStatus.ok));
			}
		});
	}
	
	private BDynamicEnum getDynamicEnum(BControlPoint point, int value)
	{			
		BEnumRange myRange = (BEnumRange)(point.getFacets().get("range"));
		// The point's range is attached so the ordinal resolves to its tag, e.g. ordinal 1 in a
		// range of 0=Off, 1=On gives On.
		return BDynamicEnum.make(value, myRange);
		
	}
	
	private BDynamicEnum getDynamicEnum(BControlPoint point, String value)
	{			
		BEnumRange myRange = (BEnumRange)(point.getFacets().get("range"));
		// The tag is mapped back to its ordinal through the same range, so "On" in a range of
		// 0=Off, 1=On yields ordinal 1.
		return BDynamicEnum.make(myRange.get(value).getOrdinal(), myRange);
		
	}

	private void setValue(BDynamicEnum value, boolean isNull, int priority, BDynamicEnum defaultValue) {		
		getPoint().ifPresent( point -> {
			BEnumWritable writablePoint = (BEnumWritable)point;
			if (priority == 17)
				writablePoint.set(value);
			else
			{
				String propName = "in" + priority;
				BStatus status = (isNull) ? BStatus.nullStatus : BStatus.ok;
				writablePoint.set(propName, new BStatusEnum(value, status));
			}
			
			if (defaultValue != null) {
				writablePoint.set(defaultValue);
			}
		});

	}
	
	protected PropertySet createEnumEntryPropertySet(int ordinal, String enumTag)
	{
		PropertySet.PropertySetBuilder propertySetBuilder = new PropertySet.PropertySetBuilder();
		// Yields a set with one UInt16 property named after the tag and holding the ordinal, e.g.
		// tag Off with ordinal 0; when the utility returns no property value the set comes back
		// empty.
		SparkplugBExportUtil.makeSparkplugBPropertyValue(PropertyDataType.UInt16, ordinal)
		.ifPresent(propValue -> propertySetBuilder.addProperty(enumTag, propValue));
		
		return propertySetBuilder.createPropertySet();
	}

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  //////////////////////////////////////////////////////////////////
// Property "dataType"
//////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>dataType</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBEnumPointDescriptor#getDataType
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBEnumPointDescriptor#setDataType
   */
  public static final Property dataType = newProperty(0, SparkplugBEnumUtil.makeEnumTypes(), null);
  
  public Type getType() { return TYPE; }
  /**
   * The type for this BSparkplugBEnumPointDescriptor.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBEnumPointDescriptor#getType
   */  
  public static final Type TYPE = Sys.loadType(BSparkplugBEnumPointDescriptor.class);

////////////////////////////////////////////////////////////////
// Class Static Fields / Methods
////////////////////////////////////////////////////////////////

  private static final BIcon ICON = BIcon.make(BIcon.std("control/enumPoint.png"), BIcon.std("badges/export.png"));
}
