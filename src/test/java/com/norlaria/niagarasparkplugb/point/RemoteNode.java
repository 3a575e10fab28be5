/*
 * Builds a host-application station for the point tests and plays edge node E1 of group G1 through
 * the shared test support's broker client. The constructor creates a network named Client holding
 * a device Remote set to G1/E1. Tests add proxy points and device folders before calling
 * startAndAwaitRebirth, which subscribes before the station starts so the first rebirth command is
 * caught. publish, metric and birthMetric build Tahu payloads for the edge node's side.
 */
package com.norlaria.niagarasparkplugb.point;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norlaria.niagarasparkplugb.BSparkplugBDevice;
import com.norlaria.niagarasparkplugb.BSparkplugBNetwork;
import com.norlaria.niagarasparkplugb.SparkplugBTestSupport;

import java.util.Date;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BComponent;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;

/** A host-application station: a client network "Client" with a device "Remote" following edge node G1/E1. */
class RemoteNode
{
  /**
   * Filled with a message type, for example topic("NCMD") gives spBv1.0/G1/NCMD/E1.
   */
  static final String NODE = "spBv1.0/G1/%s/E1";

  final SparkplugBTestSupport support;
  final BSparkplugBNetwork network;
  final BSparkplugBDevice device = new BSparkplugBDevice();

  RemoteNode() throws Exception
  {
    support = new SparkplugBTestSupport();
    network = support.network();
    // The network is added under the station's drivers as Client.
    support.drivers.add("Client", network);
    device.setGroupId("G1");
    device.setEdgeNodeId("E1");
    network.add("Remote", device);
  }

  static String topic(String type) { return String.format(NODE, type); }

  /** Adds a proxy point with its extension (import name set) under a parent. */
  static <P extends BControlPoint> P proxy(BComponent parent, String name, P point, BSparkplugBPointExtension ext, String importName)
  {
    ext.setImportName(importName);
    point.setProxyExt(ext);
    parent.add(name, point);
    return point;
  }

  static BSparkplugBDevicePointFolder folder(BSparkplugBDevice device, String name)
  {
    BSparkplugBDevicePointFolder folder = new BSparkplugBDevicePointFolder();
    // The import name equals the slot name, so a folder named Pump matches device topics such as
    // spBv1.0/G1/DCMD/E1/Pump.
    folder.setImportName(name);
    device.getPoints().add(name, folder);
    return folder;
  }

  /** Starts the station and waits for the rebirth request the device sends once subscribed. */
  void startAndAwaitRebirth() throws Exception
  {
    // Node topics of any message type.
    support.subscribe("spBv1.0/G1/+/E1");
    // Device topics of any message type and any device under E1.
    support.subscribe("spBv1.0/G1/+/E1/+");
    support.station.start();
    // Consumes the first NCMD, so later nextPayload calls on that topic get the next command.
    assertEquals("Node Control/Rebirth", support.nextPayload(topic("NCMD")).getMetrics().get(0).getName());
  }

  void publish(String topic, Metric... metrics) throws Exception
  {
    // Every message is stamped with the current time and the same seq of 0.
    SparkplugBPayload.SparkplugBPayloadBuilder b = new SparkplugBPayload.SparkplugBPayloadBuilder().setTimestamp(new Date()).setSeq(0L);
    for (Metric m : metrics) b.addMetric(m);
    support.publish(topic, b.createPayload());
  }

  static Metric metric(String name, MetricDataType type, Object value) throws Exception
  {
    return new Metric.MetricBuilder(name, type, value).createMetric();
  }

  /** A birth metric as an edge node sends it: facets as text, writable and the point type. */
  static Metric birthMetric(String name, MetricDataType type, Object value, String facets, boolean writable, String pointType) throws Exception
  {
    // These three text and boolean properties carry what import and discovery read from a birth
    // metric.
    PropertySet properties = new PropertySet.PropertySetBuilder()
      .addProperty("facets", new PropertyValue(PropertyDataType.String, facets))
      .addProperty("writable", new PropertyValue(PropertyDataType.Boolean, writable))
      .addProperty("pointtype", new PropertyValue(PropertyDataType.String, pointType))
      .createPropertySet();
    return new Metric.MetricBuilder(name, type, value).properties(properties).createMetric();
  }
}
