/*
 * Checks how a device follows a remote edge node and how its device folders follow that node's
 * devices. Births, data and deaths published on the node and device topics set device and folder
 * status, discovered points and devices, and proxy values, matched by import name. Other tests
 * cover a disabled extension, explicit rebirth requests, and moving to a new edge node id. A
 * device with an empty group id must fault and send nothing.
 */
package com.norlaria.niagarasparkplugb.point;

import static com.norlaria.niagarasparkplugb.SparkplugBTestSupport.await;
import static com.norlaria.niagarasparkplugb.point.RemoteNode.metric;
import static com.norlaria.niagarasparkplugb.point.RemoteNode.topic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlaria.niagarasparkplugb.BSparkplugBDevice;
import com.norlaria.niagarasparkplugb.learn.BSparkplugBDiscoveryPoint;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A remote edge node and its devices drive a device, its device folders and their proxy points. */
class RemoteEdgeNodeTest
{
  /**
   * Each test assigns this before the after-each hook closes its support.
   */
  private RemoteNode node;

  @AfterEach
  void close() throws Exception
  {
    node.support.close();
  }

  /**
   * Reads a point's numeric out value. It assumes the point's out is a BStatusNumeric.
   */
  private static double value(javax.baja.control.BControlPoint p) { return ((BStatusNumeric) p.getOutStatusValue()).getValue(); }

  @Test
  void remoteEdgeNodeFollowsBirthDataAndDeath() throws Exception
  {
    node = new RemoteNode();
    BSparkplugBDevice device = node.device;
    BNumericWritable temp = RemoteNode.proxy(device.getPoints(), "Temperature", new BNumericWritable(), new BSparkplugBNumericPointExt(), "Temp");
    BBooleanPoint alarm = RemoteNode.proxy(device.getPoints(), "Alarm", new BBooleanPoint(), new BSparkplugBBooleanPointExt(), "Alarm");
    // TempCopy shares the import name Temp with Temperature. The checks below read only
    // Temperature.
    RemoteNode.proxy(device.getPoints(), "TempCopy", new BNumericWritable(), new BSparkplugBNumericPointExt(), "Temp"); // a duplicated point
    BSparkplugBDevicePointFolder pump = RemoteNode.folder(device, "Pump");
    node.startAndAwaitRebirth();

    // The birth includes the Node Control/Rebirth metric as an edge node sends it, beside the two
    // data metrics.
    node.publish(topic("NBIRTH"), metric("bdSeq", MetricDataType.Int64, 0L), metric("Temp", MetricDataType.Float, 21.5f),
      metric("Alarm", MetricDataType.Boolean, true), metric("Node Control/Rebirth", MetricDataType.Boolean, false));
    await(() -> device.getStatus().isValid(), "device ok after NBIRTH");
    // Only Alarm is awaited. Temp is then asserted directly from the same birth.
    await(() -> ((BStatusBoolean) alarm.getOutStatusValue()).getValue(), "proxy values of the NBIRTH");
    assertEquals(21.5, value(temp), "proxy value by import name");
    BSparkplugBDiscoveryPoint discovered = (BSparkplugBDiscoveryPoint) device.getDiscoveredPoints().get("Temp");
    // The discovery point keeps the birth value as a BDouble, so the Float 21.5f reads back as
    // 21.5.
    assertEquals(21.5, ((javax.baja.sys.BDouble) discovered.getValue()).getDouble());
    // bdSeq, though part of the NBIRTH, is not listed as a point.
    assertNull(device.getDiscoveredPoints().get("bdSeq"));

    node.publish(topic("NDATA"), metric("Temp", MetricDataType.Float, 23.0f));
    await(() -> value(temp) == 23.0, "proxy value from NDATA");

    node.publish("spBv1.0/G1/DBIRTH/E1/Pump", metric("Speed", MetricDataType.Int32, 1));
    // A DBIRTH on the Pump device topic makes the folder whose import name is Pump valid.
    await(() -> pump.getStatus().isValid(), "folder ok after DBIRTH");
    node.publish(topic("NDEATH"), metric("bdSeq", MetricDataType.Int64, 0L));
    // NDEATH takes down both the device and its folder, which got its own DBIRTH before.
    await(() -> device.getStatus().isDown(), "device down after NDEATH");
    await(() -> pump.getStatus().isDown(), "device folder down after NDEATH");
  }

  @Test
  void deviceFolderFollowsItsDevice() throws Exception
  {
    node = new RemoteNode();
    BSparkplugBDevicePointFolder pump = RemoteNode.folder(node.device, "Pump");
    BNumericWritable speed = RemoteNode.proxy(pump, "PumpSpeed", new BNumericWritable(), new BSparkplugBNumericPointExt(), "Speed");
    RemoteNode.proxy(pump, "SpeedCopy", new BNumericWritable(), new BSparkplugBNumericPointExt(), "Speed"); // a duplicated point
    // Fan gets no births at all, so it shows that Pump's messages reach only the folder with the
    // matching import name.
    BSparkplugBDevicePointFolder fan = RemoteNode.folder(node.device, "Fan");
    node.startAndAwaitRebirth();

    // Speed 1200 must reach PumpSpeed through the folder. Mode has no proxy point and is only
    // listed.
    node.publish("spBv1.0/G1/DBIRTH/E1/Pump", metric("Speed", MetricDataType.Int32, 1200), metric("Mode", MetricDataType.String, "auto"));
    await(() -> pump.getStatus().isValid(), "folder ok after DBIRTH");
    await(() -> value(speed) == 1200, "proxy value from DBIRTH");
    assertNotNull(pump.getDiscoveredPoints().get("Mode"));
    assertNotNull(pump.getDiscoveredPoints().get("Speed"));
    // A device birth also lists Pump among the parent device's discovered devices.
    await(() -> node.device.getDiscoveredDevices().get("Pump") != null, "Pump among discovered devices");
    // Fan had no DBIRTH, so it is still down.
    assertTrue(fan.getStatus().isDown(), "another folder keeps its state");

    node.publish("spBv1.0/G1/DDATA/E1/Pump", metric("Speed", MetricDataType.Int32, 900));
    await(() -> value(speed) == 900, "proxy value from DDATA");

    // DDEATH affects only the Pump folder.
    node.publish("spBv1.0/G1/DDEATH/E1/Pump", metric("bdSeq", MetricDataType.Int64, 0L));
    await(() -> pump.getStatus().isDown(), "folder down after DDEATH");
    // The folder's down status must also reach the status of the proxy points under it.
    await(() -> speed.getOutStatusValue().getStatus().isDown(), "status pushed to the folder's proxy points");

    // A folder's rebirth goes out as DCMD on its own device topic, with the Rebirth metric set to
    // true.
    pump.sendRebirth();
    Metric rebirth = node.support.nextPayload("spBv1.0/G1/DCMD/E1/Pump").getMetrics().get(0);
    assertEquals("Node Control/Rebirth", rebirth.getName());
    assertEquals(true, rebirth.getValue());
  }

  @Test
  void disabledExtensionIgnoresDataAndSendRebirthAsksAgain() throws Exception
  {
    node = new RemoteNode();
    BStringPoint text = RemoteNode.proxy(node.device.getPoints(), "Text", new BStringPoint(), new BSparkplugBStringPointExt(), "Text");
    BNumericWritable off = RemoteNode.proxy(node.device.getPoints(), "Off", new BNumericWritable(), new BSparkplugBNumericPointExt(), "Off");
    // The extension is disabled through its enabled slot before the station starts.
    off.getProxyExt().set("enabled", javax.baja.sys.BBoolean.FALSE);
    node.startAndAwaitRebirth();

    node.publish(topic("NDATA"), metric("Off", MetricDataType.Double, 5.0), metric("Text", MetricDataType.String, "hello"));
    await(() -> "hello".equals(((BStatusString) text.getOutStatusValue()).getValue()), "enabled extension updated");
    // Off keeps its initial 0.0 although the same NDATA carried 5.0 for it. This is checked after
    // Text has changed.
    assertEquals(0.0, value(off));

    // An explicit rebirth on the device sends a further NCMD after the one at startup.
    node.device.sendRebirth();
    assertEquals("Node Control/Rebirth", node.support.nextPayload(topic("NCMD")).getMetrics().get(0).getName());
  }

  @Test
  void newEdgeNodeIdMovesTheSubscriptions() throws Exception
  {
    node = new RemoteNode();
    BNumericWritable temp = RemoteNode.proxy(node.device.getPoints(), "Temp", new BNumericWritable(), new BSparkplugBNumericPointExt(), "Temp");
    BStringPoint text = RemoteNode.proxy(node.device.getPoints(), "Text", new BStringPoint(), new BSparkplugBStringPointExt(), "Text");
    node.startAndAwaitRebirth();
    // startAndAwaitRebirth subscribed only to E1 topics, so E2's command topic must be added to
    // see the new rebirth.
    node.support.subscribe("spBv1.0/G1/NCMD/E2");

    // Changing the edge node id must move the subscriptions to E2 and send a rebirth to it.
    node.device.setEdgeNodeId("E2");

    assertEquals("Node Control/Rebirth", node.support.nextPayload("spBv1.0/G1/NCMD/E2").getMetrics().get(0).getName());
    // This NDATA on the old E1 topic must no longer change Temp.
    node.publish(topic("NDATA"), metric("Temp", MetricDataType.Double, 1.0));
    node.publish("spBv1.0/G1/NDATA/E2", metric("Text", MetricDataType.String, "E2"));
    await(() -> "E2".equals(((BStatusString) text.getOutStatusValue()).getValue()), "data of the new edge node");
    // Temp stays at its initial 0.0 because only E1 sent a value for it.
    assertEquals(0.0, value(temp), "data of the old edge node is no longer followed");
  }

  @Test
  void emptyGroupIdFaultsTheDevice() throws Exception
  {
    node = new RemoteNode();
    // An empty group id makes the topic spBv1.0//NCMD/E1, which the test checks stays unused.
    node.device.setGroupId("");
    // Subscribing to everything under spBv1.0 lets a command on any topic be seen.
    node.support.subscribe("spBv1.0/#");
    node.support.station.start();

    await(() -> node.device.getStatus().isFault(), "device fault");
    assertTrue(node.device.getFaultCause().contains("GroupId"));
    // The topic must stay without messages for 300 ms after the fault.
    assertTrue(node.support.quiet("spBv1.0//NCMD/E1", 300));
  }
}
