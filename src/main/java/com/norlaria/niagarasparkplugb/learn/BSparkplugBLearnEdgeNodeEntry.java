/*
 * Holds the Sparkplug B identity of a discovered edge node as four transient string properties:
 * device name, group id, edge node id and device id. Unlike the other discovery entries, these
 * properties are not read-only, so they can be changed after construction. The three-argument
 * constructor fills all four from its inputs, while the no-argument constructor leaves each one
 * empty.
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
@NiagaraProperties({
    @NiagaraProperty(name = "deviceName", type = "String", defaultValue = "", flags = Flags.TRANSIENT), @NiagaraProperty(name = "groupId", type = "String", defaultValue = "", flags = Flags.TRANSIENT), @NiagaraProperty(name = "edgeNodeId", type = "String", defaultValue = "", flags = Flags.TRANSIENT), @NiagaraProperty(name = "deviceId", type = "String", defaultValue = "", flags = Flags.TRANSIENT)})
/**
 * Learn entry for an edge node, carrying its group id, edge node id and device id.
 */
public class BSparkplugBLearnEdgeNodeEntry extends BComponent {

  // Filled from the device id argument by the three-argument constructor, so it starts equal to
  // deviceId.
  public static final Property deviceName = newProperty(Flags.TRANSIENT, "", null);

  public String getDeviceName() {
    return getString(deviceName);
  }

  public void setDeviceName(String v) {
    setString(deviceName, v, null);
  }

  // Each identity property is transient, so none of them is saved with the component.
  public static final Property groupId = newProperty(Flags.TRANSIENT, "", null);

  public String getGroupId() {
    return getString(groupId);
  }

  public void setGroupId(String v) {
    setString(groupId, v, null);
  }

  public static final Property edgeNodeId = newProperty(Flags.TRANSIENT, "", null);

  public String getEdgeNodeId() {
    return getString(edgeNodeId);
  }

  public void setEdgeNodeId(String v) {
    setString(edgeNodeId, v, null);
  }

  public static final Property deviceId = newProperty(Flags.TRANSIENT, "", null);

  public String getDeviceId() {
    return getString(deviceId);
  }

  public void setDeviceId(String v) {
    setString(deviceId, v, null);
  }

  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSparkplugBLearnEdgeNodeEntry.class);

  public BSparkplugBLearnEdgeNodeEntry() {
  }

  // The arguments follow the Sparkplug B topic order of group, edge node and device; deviceId
  // fills two properties, so after construction deviceName equals deviceId.
  public BSparkplugBLearnEdgeNodeEntry(
      String groupId,
      String edgeNodeId,
      String deviceId
  ) {
    this.setDeviceName(deviceId); // the device id doubles as the device name
    this.setGroupId(groupId);
    this.setEdgeNodeId(edgeNodeId);
    this.setDeviceId(deviceId);
  }
}
