/*
 * Holds one device name found during discovery as a component with two read-only, transient string
 * properties. The one-argument constructor sets both properties to the same name, and the
 * no-argument constructor leaves both empty.
 */
package com.norlaria.niagarasparkplugb.learn;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties(
    {
         @NiagaraProperty(
            name = "deviceName",
            type = "String",
            defaultValue = "",
            flags = Flags.READONLY | Flags.TRANSIENT
        ), @NiagaraProperty(
            name = "importName",
            type = "String",
            defaultValue = "",
            flags = Flags.READONLY | Flags.TRANSIENT
        )
    }
)
/**
 * Learn entry for a discovered device, kept apart from the edge node learn entry.
 */
public class BSparkplugBLearnDeviceEntry extends BComponent {

  // Both this and importName are transient, so neither is persisted.
  public static final Property deviceName = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public String getDeviceName() {
    return getString(deviceName);
  }

  public void setDeviceName(String v) {
    setString(deviceName, v, null);
  }

  public static final Property importName = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public String getImportName() {
    return getString(importName);
  }

  public void setImportName(String v) {
    setString(importName, v, null);
  }

  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSparkplugBLearnDeviceEntry.class);

  public BSparkplugBLearnDeviceEntry() {
  }

  // The given name fills both deviceName and importName, so the import name starts out matching
  // the discovered name.
  public BSparkplugBLearnDeviceEntry(String name) {
    this.setDeviceName(name);
    this.setImportName(name);
  }

}
