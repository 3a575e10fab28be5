/*
 * Export descriptor for string control points. It accepts only BStringPoint targets and overrides
 * dataType with the string types from SparkplugBEnumUtil, marked read-only. It converts incoming
 * values through SparkplugBExportUtil. It writes each value into the point as a BStatusString at
 * the requested priority, plus an optional default value.
 */
package com.norlaria.niagarasparkplugb.export;

import com.norlaria.niagarasparkplugb.util.SparkplugBEnumUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;

import javax.baja.control.BControlPoint;
import javax.baja.control.BStringPoint;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
        name = "dataType",
        type = "BDynamicEnum",
        defaultValue = "SparkplugBEnumUtil.makeStringTypes()",
        override = true,
        flags = Flags.READONLY)
public class BSparkplugBStringPointDescriptor
        extends BSparkplugBPointDescriptor {

    /* <editor-fold defaultstate="collapsed" desc="generated code [variable dataType]"> */
    public static final Property dataType = newProperty(Flags.READONLY, SparkplugBEnumUtil.makeStringTypes(),
            null); //BDynamicEnum


    /* </editor-fold> */

    //region Type
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BSparkplugBStringPointDescriptor.class);
    //endregion Type

    private static final BIcon ICON = BIcon.make(BIcon.std("control/stringPoint.png"), BIcon.std("badges/export.png"));

    //<editor-fold desc="Special methods">
    @Override
    protected final boolean isPointTypeLegal(BControlPoint pt) {
        // Any other control point type, including other string-like points, is rejected by the
        // base descriptor.
        return pt instanceof BStringPoint;
    }

    public BIcon getIcon() {
        return ICON;
    }


    @Override
    protected Object getConvertedValue(BValue value) {
        // Conversion is delegated entirely, so the object returned here is what later arrives as
        // value in setExportedPointValue.
        return SparkplugBExportUtil.getConvertedStringValue(value);
    }

    @Override
    protected void setExportedPointValue(Object value, boolean isNull, int priority, Object defaultValue) {
        // The cast assumes the converted value is a String; any other type throws
        // ClassCastException here.
        String strValue = (String) value;
        // A null flag still writes the string but marks it nullStatus, so the point reads as null
        // rather than keeping the old value.
        BStatus status = isNull ? BStatus.nullStatus : BStatus.ok;
        BStatusString statusValue = new BStatusString(strValue, status);

        // Logging happens only when the write reports success through its boolean result.
        if (writePointValueLocalOrVirtual(priority, statusValue)) {
            log.finest(() -> getSlotPath() + ": setExportedPoint value: " + statusValue);
        }

        // The default is written only when one is supplied, always with ok status, whatever isNull
        // says for the main value.
        if (defaultValue != null) {
            BStatusString statusDefault = new BStatusString((String) defaultValue, BStatus.ok);
            // 17 addresses the default (fallback) slot
            if (writePointValueLocalOrVirtual(17, statusDefault)) {
                log.finest(() -> getSlotPath() + ": setExportedPoint default: " + statusDefault);
            }
        }
    }

    //</editor-fold>
}
