/*
 * Checks how the status and fault cause of point descriptors, device descriptors and the local
 * device derive from one another on an edge node built with EdgeNodeFixture. A fault in the local
 * edge node or in a device descriptor shows on the points below it with its own cause. The down
 * state comes from the network's ping, and the disabled state comes from the enabled flags of the
 * network and the device descriptor. The exported driver device's status also reaches the points
 * below its descriptor. The tests also check that the export name and writable flag follow an ord
 * set while the station is running, and that the slot-name escape round-trips.
 */
package com.norlaria.niagarasparkplugb.export;

import static com.norlaria.niagarasparkplugb.SparkplugBTestSupport.await;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.metric;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlaria.niagarasparkplugb.BSparkplugBNetwork;
import com.norlaria.niagarasparkplugb.enums.BSparkplugBPointDescriptorNameTypeEnum;
import com.norlaria.niagarasparkplugb.util.SparkplugBUtils;

import java.util.List;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.tag.Tag;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The status of descriptors and of the local device, and the export names. */
class DescriptorStatusTest
{
  /**
   * Each test creates the fixture; the after-each hook closes its support.
   */
  private EdgeNodeFixture f;

  @AfterEach
  void close() throws Exception
  {
    f.support.close();
  }

  /**
   * Unlike f.export, this takes the ord and export name exactly as given, so a test can build
   * descriptors with an empty name, a missing point or a point of the wrong kind.
   */
  private static BSparkplugBNumericPointDescriptor descriptor(BComponent folder, String name, String ord, String exportName)
  {
    BSparkplugBNumericPointDescriptor d = new BSparkplugBNumericPointDescriptor();
    d.setOrd(BOrd.make(ord));
    d.setExportName(exportName);
    folder.add(name, d);
    return d;
  }

  @Test
  void pointDescriptorsShowTheirFaultCauses() throws Exception
  {
    f = new EdgeNodeFixture();
    f.numeric("Temp", 1);
    f.bool("Pump", true);
    BSparkplugBPointDescriptor ok = f.export(f.table, "Temp", new BSparkplugBNumericPointDescriptor());
    // An empty export name is a fault with its own cause.
    BSparkplugBPointDescriptor noName = descriptor(f.table, "NoName", "station:|slot:/Points/Temp", "");
    // Both a path with no point and a boolean point under a numeric descriptor report "Point not
    // found".
    BSparkplugBPointDescriptor missing = descriptor(f.table, "Missing", "station:|slot:/Points/Nothing", "Missing");
    BSparkplugBPointDescriptor wrongType = descriptor(f.table, "WrongType", "station:|slot:/Points/Pump", "WrongType");
    BSparkplugBDeviceDescriptor unnamed = f.deviceDescriptor("Unnamed", new EdgeNodeFixture.TestDevice());
    // With useDeviceName off, the device descriptor goes into fault, and the point below it
    // reports the descriptor's fault as its cause.
    unnamed.setUseDeviceName(false);
    BSparkplugBPointDescriptor underUnnamed = f.export(unnamed, "Temp", new BSparkplugBNumericPointDescriptor());
    f.start();

    assertEquals(BStatus.ok, ok.getStatus());
    assertEquals("", ok.getFaultCause());
    assertTrue(noName.getStatus().isFault());
    assertEquals("Export name is empty", noName.getFaultCause());
    assertEquals("Point not found", missing.getFaultCause());
    assertEquals("Point not found", wrongType.getFaultCause());
    assertTrue(unnamed.getStatus().isFault());
    assertEquals("Device descriptor is in fault", underUnnamed.getFaultCause());

    // Emptying the edge node id after start faults the local device, and that fault replaces the
    // ok status of a descriptor that was healthy before.
    f.device.setEdgeNodeId("");
    assertTrue(f.device.getStatus().isFault());
    assertEquals("Namespace, group id or edge node id is empty", f.device.getFaultCause());
    assertTrue(ok.getStatus().isFault());
    assertEquals("Local edge node is in fault", ok.getFaultCause());
  }

  @Test
  void disabledAndDownComeFromTheNodeTheDeviceDescriptorAndItsDevice() throws Exception
  {
    f = new EdgeNodeFixture();
    f.numeric("Temp", 1);
    f.numeric("Setpoint", 2);
    BSparkplugBPointDescriptor nodePoint = f.export(f.table, "Temp", new BSparkplugBNumericPointDescriptor());
    EdgeNodeFixture.TestDevice driverDevice = new EdgeNodeFixture.TestDevice();
    BSparkplugBDeviceDescriptor boiler = f.deviceDescriptor("Boiler", driverDevice);
    BSparkplugBPointDescriptor devicePoint = f.export(boiler, "Setpoint", new BSparkplugBNumericPointDescriptor());
    f.start();
    BSparkplugBNetwork network = f.device.getSparkplugBNetwork();

    // pingFail marks the local device, both descriptors and their points down; pingOk brings the
    // points back to ok.
    network.pingFail("lost");
    assertTrue(f.device.getStatus().isDown());
    assertTrue(nodePoint.getStatus().isDown());
    assertTrue(boiler.getStatus().isDown());
    assertTrue(devicePoint.getStatus().isDown());
    network.pingOk();
    assertEquals(BStatus.ok, nodePoint.getStatus());
    assertEquals(BStatus.ok, devicePoint.getStatus());

    // Disabling only the device descriptor disables its own points and leaves the node's points
    // ok.
    boiler.setEnabled(false);
    assertTrue(devicePoint.getStatus().isDisabled());
    assertEquals(BStatus.ok, nodePoint.getStatus());
    boiler.setEnabled(true);
    assertEquals(BStatus.ok, devicePoint.getStatus());

    // A fault in the exported driver device reaches the points under its descriptor with a
    // distinct cause, and clears with it.
    driverDevice.setStatus(BStatus.fault);
    assertTrue(devicePoint.getStatus().isFault());
    assertEquals("Exported device is in fault", devicePoint.getFaultCause());
    driverDevice.setStatus(BStatus.ok);
    assertEquals(BStatus.ok, devicePoint.getStatus());

    // Disabling the network disables the local device and every descriptor below it.
    network.setEnabled(false);
    assertTrue(f.device.getStatus().isDisabled());
    assertTrue(nodePoint.getStatus().isDisabled());
    assertTrue(devicePoint.getStatus().isDisabled());
  }

  @Test
  void writableAndExportNameFollowAnOrdSetWhileRunning() throws Exception
  {
    f = new EdgeNodeFixture();
    BComponent floor = new BComponent();
    f.support.points.add("Floor1", floor);
    floor.add("Temp", new BNumericWritable());
    BNumericPoint sensor = new BNumericPoint();
    sensor.tags().merge(List.of(Tag.newTag("n:exportName", "Kessel")));
    floor.add("Sensor", sensor);
    f.start();

    // The descriptor is created with a "null" ord and an empty name and gets its real ord only
    // while running. The default naming then turns slot /Points/Floor1/Temp into "Points_Temp",
    // and the BNumericWritable target makes it writable.
    BSparkplugBNumericPointDescriptor byFormat = descriptor(f.table, "ByFormat", "null", "");
    byFormat.setOrd(BOrd.make("station:|slot:/Points/Floor1/Temp"));
    assertEquals("Points_Temp", byFormat.getExportName());
    assertTrue(byFormat.getWritable());
    assertEquals(BStatus.ok, byFormat.getStatus());

    // Switching to tag naming takes the name from the target's n:exportName tag, "Kessel". The
    // plain BNumericPoint target gives writable false.
    f.table.getPointDescriptorProperties().setPointDescriptorNameType(BSparkplugBPointDescriptorNameTypeEnum.tag);
    f.table.getPointDescriptorProperties().setPointDescriptorNameTag("n:exportName");
    BSparkplugBNumericPointDescriptor byTag = descriptor(f.table, "ByTag", "null", "");
    byTag.setOrd(BOrd.make("station:|slot:/Points/Floor1/Sensor"));
    assertEquals("Kessel", byTag.getExportName());
    assertFalse(byTag.getWritable());

    // the module's slot name escape is read back by the export name's decoding
    String name = "T\t\u03a9\u2103-1";
    assertEquals(name, SparkplugBUtils.toNormalSyntax(SparkplugBUtils.toNiagaraSyntax(name)));
  }

  @Test
  void deviceDescriptorFollowsItsDevice() throws Exception
  {
    f = new EdgeNodeFixture();
    f.numeric("Setpoint", 2);
    EdgeNodeFixture.TestDevice driverDevice = new EdgeNodeFixture.TestDevice();
    BSparkplugBDeviceDescriptor boiler = f.deviceDescriptor("Boiler", driverDevice);
    BSparkplugBPointDescriptor setpoint = f.export(boiler, "Setpoint", new BSparkplugBNumericPointDescriptor());
    f.start();
    String dbirth = EdgeNodeFixture.device("DBIRTH", "Boiler");
    assertEquals("Boiler", boiler.getExportName(), "useDeviceName names it after its device");
    // The first DBIRTH is consumed so that the DBIRTH awaited after recovery is a new one.
    f.support.next(dbirth);

    // A down driver device makes the edge node publish DDEATH for it and puts its points down.
    // Back at ok, it publishes a new DBIRTH carrying Setpoint.
    driverDevice.setStatus(BStatus.down);
    f.support.next(EdgeNodeFixture.device("DDEATH", "Boiler"));
    assertTrue(setpoint.getStatus().isDown());
    driverDevice.setStatus(BStatus.ok);
    metric(f.support.nextPayload(dbirth), "Setpoint");
    assertEquals(BStatus.ok, setpoint.getStatus());
  }

  @Test
  void localDeviceFollowsTheNetworkAndItsEdgeNodeId() throws Exception
  {
    f = new EdgeNodeFixture();
    // With an empty edge node id at start, the local device takes the station name, so the birth
    // goes to .../NBIRTH/TestStation.
    f.device.setEdgeNodeId("");
    f.support.subscribe("spBv1.0/#");
    f.support.station.start();
    f.support.next("spBv1.0/G1/NBIRTH/TestStation");
    assertEquals("TestStation", f.device.getEdgeNodeId());

    // After a rename, the fixture's helper waits for the NCMD topic and the NBIRTH under the new
    // id.
    f.device.setEdgeNodeId("Node2");
    f.awaitCommands("spBv1.0/G1/NCMD/Node2", "spBv1.0/G1/NBIRTH/Node2");
    f.command("spBv1.0/G1/NCMD/TestStation", EdgeNodeFixture.cmd("Node Control/Rebirth", org.eclipse.tahu.message.model.MetricDataType.Boolean, true, null, null));
    // A rebirth command on the old id's NCMD topic brings no birth within 500 ms.
    assertTrue(f.support.quiet("spBv1.0/G1/NBIRTH/TestStation", 500), "the old NCMD topic is dropped");
    f.device.setGroupId("G2");
    f.awaitCommands("spBv1.0/G2/NCMD/Node2", "spBv1.0/G2/NBIRTH/Node2");

    BSparkplugBNetwork network = f.device.getSparkplugBNetwork();
    // The local device status follows the network: down on a ping failure, fault on a config
    // failure, and ok once both are cleared. Disabling the network also disconnects it.
    network.pingFail("lost");
    assertEquals(BStatus.down, f.device.getStatus());
    network.pingOk();
    network.configFail("bad");
    assertEquals(BStatus.fault, f.device.getStatus());
    network.configOk();
    assertEquals(BStatus.ok, f.device.getStatus());
    network.setEnabled(false);
    assertTrue(f.device.getStatus().isDisabled());
    await(() -> !network.isClientConnectedToBroker(), "disconnect");
  }
}
