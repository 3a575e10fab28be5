package com.norlaria.niagarasparkplugb.export;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base descriptor for all types of points exported from the Niagara station via the Sparkplug B
 * protocol. Classes that extend this must implement operation in specific scenarios.
 *
 */
@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(
        name = "status",
        type = "BStatus",
        defaultValue = "BStatus.fault",
        flags = Flags.READONLY | Flags.TRANSIENT
    ),
    @NiagaraProperty(
        name = "faultCause",
        type = "String",
        defaultValue = "",
        flags = Flags.READONLY | Flags.TRANSIENT
    ),
    @NiagaraProperty(
        name = "enabled",
        type = "boolean",
        defaultValue = "true"
    ),
    @NiagaraProperty(
        name = "ord",
        type = "BOrd",
        defaultValue = "BOrd.DEFAULT"
    ),
    @NiagaraProperty(
        name = "exportName",
        type = "String",
        defaultValue = ""
    ),
    @NiagaraProperty(
        name = "dataType",
        type = "BDynamicEnum",
        defaultValue = "BDynamicEnum.DEFAULT"
    ),
    @NiagaraProperty(
        name = "writable",
        type = "boolean",
        defaultValue = "false"
    )
})
public abstract class BSparkplugBDescriptor extends BComponent {

    /**
     * Gets the status property.
     *
     * @return The value of the status property.
     */
    public BStatus getStatus() {
        // The cast relies on the status slot always holding a BStatus. It starts as BStatus.fault,
        // so a new descriptor reads as faulted until something sets its status.
        return (BStatus)get(status);
    }


    /**
     * Sets the status property.
     *
     * @param value The new value of the status property.
     */
    public void setStatus(BStatus value) {
        set(status, value, null);
    }

    /**
     * Slot for the {@code status} property.
     *
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#getStatus()
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#setStatus(BStatus)
     */
    public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT,
        BStatus.fault, null);


    /**
     * Gets the faultCause property.
     *
     * @return The value of the faultCause property.
     */
    public String getFaultCause() {
        // Empty by default, so an empty string means no cause has been recorded.
        return getString(faultCause);
    }


    /**
     * Sets the faultCause property.
     *
     * @param value The new value of the faultCause property.
     */
    public void setFaultCause(String value) {
        setString(faultCause, value, null);
    }

    /**
     * Slot for the {@code faultCause} property.
     *
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#getFaultCause()
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#setFaultCause(String)
     */
    public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);


    /**
     * Gets the enabled property.
     *
     * @return The value of the enabled property.
     */
    public boolean getEnabled() {
        // New descriptors start enabled, so a point is exported as soon as its descriptor is added
        // unless this is cleared.
        return getBoolean(enabled);
    }


    /**
     * Sets the enabled property.
     *
     * @param value The new value of the enabled property.
     */
    public void setEnabled(boolean value) {
        setBoolean(enabled, value, null);
    }

    /**
     * Slot for the {@code enabled} property.
     *
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#getEnabled()
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#setEnabled(boolean)
     */
    public static final Property enabled = newProperty(0, true, null);


    /**
     * Get ord.
     *
     * @return Ord property.
     */
    public BOrd getOrd() {
        // BOrd.DEFAULT by default, so a new descriptor refers to no point until an ord is set.
        return (BOrd)get(ord);
    }


    /**
     * Set ord.
     *
     * @param value The new value of the ord property.
     */
    public void setOrd(BOrd value) {
        set(ord, value, null);
    }

    /**
     * Ord.
     *
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#getOrd()
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#setOrd(BOrd)
     */
    public static final Property ord = newProperty(0, BOrd.DEFAULT, null);


    /**
     * Gets the exportName property.
     *
     * @return The value of the exportName property.
     */
    public String getExportName() {
        // Empty by default.
        return getString(exportName);
    }


    /**
     * Sets the exportName property.
     *
     * @param value The new value of the exportName property.
     */
    public void setExportName(String value) {
        setString(exportName, value, null);
    }

    /**
     * Slot for the {@code exportName} property.
     *
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#getExportName()
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#setExportName(String)
     */
    public static final Property exportName = newProperty(0, "", null);


    /**
     * Gets the dataType property.
     *
     * @return The value of the dataType property.
     */
    public BDynamicEnum getDataType() {
        // Defaults to BDynamicEnum.DEFAULT here. Subclasses override this slot with their own type
        // list, as the boolean descriptor does with a read-only set of boolean types.
        return (BDynamicEnum)get(dataType);
    }


    /**
     * Sets the dataType property.
     *
     * @param value The new value of the dataType property.
     */
    public void setDataType(BDynamicEnum value) {
        set(dataType, value, null);
    }

    /**
     * Slot for the {@code dataType} property.
     *
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#getDataType()
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#setDataType(BDynamicEnum)
     */
    public static final Property dataType = newProperty(0, BDynamicEnum.DEFAULT, null);


    /**
     * Gets the writable property.
     *
     * @return The value of the writable property.
     */
    public boolean getWritable() {
        // False by default, so a new export starts out not writable until this is set.
        return getBoolean(writable);
    }


    /**
     * Sets the writable property.
     *
     * @param value The new value of the writable property.
     */
    public void setWritable(boolean value) {
        setBoolean(writable, value, null);
    }

    /**
     * Slot for the {@code writable} property.
     *
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#getWritable()
     * @see com.norlaria.niagarasparkplugb.export.BSparkplugBDescriptor#setWritable(boolean)
     */
    public static final Property writable = newProperty(0, false, null);


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSparkplugBDescriptor.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
