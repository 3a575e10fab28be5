/*
 * Describes a boolean point exported over Sparkplug B, accepting only boolean control points and a
 * fixed boolean data type. Outgoing values are converted by the shared export utility. Incoming
 * values are wrapped as status booleans and written to the point at the requested priority, with
 * an optional default written afterward at the fallback level.
 */
package com.norlaria.niagarasparkplugb.export;

import com.norlaria.niagarasparkplugb.util.SparkplugBEnumUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Descriptor for a Niagara boolean exported using the Sparkplug B protocol.
 *
 */
@NiagaraType
@NiagaraProperty(
    name = "dataType",
    type = "BDynamicEnum",
    defaultValue = "SparkplugBEnumUtil.makeBooleanTypes()",
    flags = Flags.READONLY,
    override = true
)
public class BSparkplugBBooleanPointDescriptor extends BSparkplugBPointDescriptor {

    /**
     * Overrides the inherited dataType with a read-only enum of boolean types, so the user cannot
     * choose a different data type for this descriptor.
     */
    public static final Property dataType = newProperty(Flags.READONLY, SparkplugBEnumUtil.makeBooleanTypes(), null);

    @Override
    protected final boolean isPointTypeLegal(BControlPoint pt) {
        // A null point fails the instanceof test, so it is treated as illegal too.
        return (pt instanceof BBooleanPoint);
    }


    @Override
    public BIcon getIcon() { return ICON; }
    private static final BIcon ICON = BIcon.make(
        BIcon.std("control/booleanPoint.png"),
        BIcon.std("badges/export.png")
    );


    @Override
    protected Object getConvertedValue(BValue value) {
        return SparkplugBExportUtil.getConvertedBooleanValue(value);
    }


    @Override
    protected void setExportedPointValue(Object value, boolean isNull, int priority, Object defaultValue) {
        // Either a null value or the isNull flag yields false with null status; for example
        // value=true, isNull=true writes false/null.
        boolean valueNull = value == null || isNull;
        // A non-null value must be a Boolean, or the cast throws ClassCastException.
        boolean boolValue = valueNull ? false : (boolean)value;
        BStatus status = valueNull ? BStatus.nullStatus : BStatus.ok;
        BStatusBoolean statusValue = new BStatusBoolean(boolValue, status);
        // The trace is logged only when the write reports success.
        if (writePointValueLocalOrVirtual(priority, statusValue)) {
            log.finest(() -> getSlotPath() + ": setExportedPoint value: " + statusValue);
        }
        // The default is written only when supplied, must be a Boolean, and always carries ok
        // status.
        if (defaultValue != null) {
            BStatusBoolean statusDefault = new BStatusBoolean((boolean)defaultValue, BStatus.ok);
            // 17 is the point's fallback (default) level
            if (writePointValueLocalOrVirtual(17, statusDefault)) {
                log.finest(() -> getSlotPath() + ": setExportedPoint default: " + statusDefault);
            }
        }
    }


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSparkplugBBooleanPointDescriptor.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
