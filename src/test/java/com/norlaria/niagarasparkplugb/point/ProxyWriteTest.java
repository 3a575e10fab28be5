/*
 * Checks that setting a writable proxy point publishes a Sparkplug B command for its metric, read
 * back from the broker. A point directly under the device's points sends NCMD on the node topic.
 * One under a device folder sends DCMD on that folder's device topic. Each command's metric name,
 * data type, value and priority and defaultValue properties come from the extension or the device
 * settings. A point with no device above it must fault instead of sending.
 */
package com.norlaria.niagarasparkplugb.point;

import static com.norlaria.niagarasparkplugb.SparkplugBTestSupport.await;
import static com.norlaria.niagarasparkplugb.point.RemoteNode.topic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norlaria.niagarasparkplugb.util.SparkplugBEnumUtil;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Writing a writable proxy point sends NCMD, or DCMD under a device folder. */
class ProxyWriteTest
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
   * Returns null when the metric lacks the property, so absence can be asserted as well as the
   * value.
   */
  private static Object property(Metric metric, String name)
  {
    PropertyValue value = metric.getProperties().get(name);
    // Unwraps the Tahu PropertyValue so callers compare against plain Java values such as 5.0 or
    // true.
    return value == null ? null : value.getValue();
  }

  @Test
  void writingAProxyPointSendsNcmd() throws Exception
  {
    node = new RemoteNode();
    BSparkplugBNumericPointExt ext = new BSparkplugBNumericPointExt();
    // A Float data type makes the command carry a Float, so 42.5 arrives as 42.5f.
    ext.setDataType(SparkplugBEnumUtil.makeNumericTypeFromOrdinal(MetricDataType.Float.toIntValue()));
    // A priority of 10 set on the extension is expected as the command's priority property.
    ext.setPriority(new BStatusNumeric(10, BStatus.ok));
    BNumericWritable setpoint = RemoteNode.proxy(node.device.getPoints(), "Setpoint", new BNumericWritable(), ext, "SP");
    node.startAndAwaitRebirth();

    // The set action writes the fallback, and that write triggers the command.
    setpoint.set(BDouble.make(42.5));

    Metric cmd = node.support.nextPayload(topic("NCMD")).getMetrics().get(0);
    // The command is named after the point, Setpoint, not after the import name SP.
    assertEquals("Setpoint", cmd.getName());
    assertEquals(MetricDataType.Float, cmd.getDataType());
    assertEquals(42.5f, cmd.getValue());
    assertEquals(10, ((Number) property(cmd, "priority")).intValue());
    // sendDefaultValue is left unchanged on the device in this test, and no defaultValue property
    // is expected.
    assertNull(property(cmd, "defaultValue"));
    assertFalse(ext.getStatus().isFault());
  }

  @Test
  void writeInAFolderSendsDcmdWithDevicePriorityAndDefaultValue() throws Exception
  {
    node = new RemoteNode();
    // None of these extensions sets a priority, and the commands are expected to carry the
    // device's 12.
    node.device.setDefaultWritePriority(12);
    node.device.setSendDefaultValue(true);
    BSparkplugBDevicePointFolder pump = RemoteNode.folder(node.device, "Pump");
    BBooleanWritable run = RemoteNode.proxy(pump, "Run", new BBooleanWritable(), new BSparkplugBBooleanPointExt(), "Run");
    BNumericWritable speed = RemoteNode.proxy(pump, "Speed", new BNumericWritable(), new BSparkplugBNumericPointExt(), "Speed");
    BEnumRange range = BEnumRange.make(new int[] { 0, 1 }, new String[] { "off", "low" });
    BSparkplugBEnumPointExt modeExt = new BSparkplugBEnumPointExt();
    // A String data type makes the enum point send the tag text instead of the ordinal.
    modeExt.setDataType(SparkplugBEnumUtil.makeEnumTypeFromOrdinal(MetricDataType.String.toIntValue()));
    BEnumWritable mode = RemoteNode.proxy(pump, "Mode", new BEnumWritable(), modeExt, "Mode");
    node.startAndAwaitRebirth();

    // in8 wins over the fallback, which is sent as the default value
    speed.set(BDouble.make(5));
    Metric first = node.support.nextPayload("spBv1.0/G1/DCMD/E1/Pump").getMetrics().get(0);
    // The extension has no data type set and sends a Double, so 5 arrives as 5.0.
    assertEquals(5.0, first.getValue());
    // Setting in8 to 30 with the fallback still 5 must send 30 as the value and 5.0 as
    // defaultValue.
    speed.set(BNumericWritable.in8, new BStatusNumeric(30, BStatus.ok), null);
    Metric cmd = node.support.nextPayload("spBv1.0/G1/DCMD/E1/Pump").getMetrics().get(0);
    assertEquals("Speed", cmd.getName());
    assertEquals(MetricDataType.Double, cmd.getDataType());
    assertEquals(30.0, cmd.getValue());
    assertEquals(12, ((Number) property(cmd, "priority")).intValue());
    // defaultValue carries the fallback, 5.0, from the earlier set.
    assertEquals(5.0, property(cmd, "defaultValue"));

    run.set(BBoolean.TRUE);
    cmd = node.support.nextPayload("spBv1.0/G1/DCMD/E1/Pump").getMetrics().get(0);
    assertEquals("Run", cmd.getName());
    assertEquals(MetricDataType.Boolean, cmd.getDataType());
    assertEquals(true, cmd.getValue());
    // Here the fallback was just set to true, so defaultValue and value are equal.
    assertEquals(true, property(cmd, "defaultValue"));

    // Ordinal 1 of the range is the tag "low", which the String data type sends as text.
    mode.set(BDynamicEnum.make(1, range));
    cmd = node.support.nextPayload("spBv1.0/G1/DCMD/E1/Pump").getMetrics().get(0);
    assertEquals(MetricDataType.String, cmd.getDataType());
    assertEquals("low", cmd.getValue());
  }

  @Test
  void writeWithoutAnEdgeNodeFaults() throws Exception
  {
    node = new RemoteNode();
    BSparkplugBNumericPointExt ext = new BSparkplugBNumericPointExt();
    // The point sits under the support's points, not under a device, so no edge node can be found
    // for it.
    BNumericWritable loose = RemoteNode.proxy(node.support.points, "Loose", new BNumericWritable(), ext, "Loose");
    // The station starts without the rebirth wait, since no device here subscribes or sends a
    // rebirth.
    node.support.station.start();

    loose.set(BDouble.make(1));

    await(() -> ext.getStatus().isFault(), "write fault");
    // The fault cause is read from the extension's faultCause slot as text.
    assertEquals("No connection to edge node?", ext.get("faultCause").toString());
  }
}
