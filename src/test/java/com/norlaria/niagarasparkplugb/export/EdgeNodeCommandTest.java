/*
 * Checks that Sparkplug B commands published on the edge node's NCMD topic or a device's DCMD
 * topic reach the exported writable points, and that rebirth commands republish births. Each test
 * builds an EdgeNodeFixture, adds points and export descriptors, starts the station and calls
 * awaitCommands before it publishes commands built by cmd. Commands are handled asynchronously, so
 * results are polled with await on the points' priority slots, where in10 and in16 are priority
 * inputs and fallback takes priority 17. The fixture is kept in a field so that close can shut
 * down its support after every test.
 */
package com.norlaria.niagarasparkplugb.export;

import static com.norlaria.niagarasparkplugb.SparkplugBTestSupport.await;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.NBIRTH;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.NCMD;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.cmd;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.metric;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.property;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlaria.niagarasparkplugb.util.SparkplugBDataType;
import com.norlaria.niagarasparkplugb.util.SparkplugBEnumUtil;
import com.tridium.nd.point.BNiagaraProxyExt;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;

import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertyValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** NCMD and DCMD write exported points at the descriptor's priority, or ask for a rebirth. */
class EdgeNodeCommandTest
{
  /**
   * Assigned at the start of every test; close reads it to shut down the test support.
   */
  private EdgeNodeFixture f;

  @AfterEach
  void close() throws Exception
  {
    f.support.close();
  }

  /**
   * Returns the value held in a status slot such as in16 or fallback; the cast requires the slot
   * to hold a BStatusNumeric.
   */
  private static double numeric(BComponent point, String slot)
  {
    return ((BStatusNumeric) point.get(slot)).getValue();
  }

  /**
   * Only Setpoint takes its command, because the metric's priority property must equal its
   * descriptor's priority (17), and only writable, enabled descriptors are written; Temp receives
   * priority 10 while its descriptor keeps its default, which the later command shows is 16.
   */
  @Test
  void numericCommandIsWrittenOnlyAtTheWritePriority() throws Exception
  {
    f = new EdgeNodeFixture();
    BNumericWritable temp = f.numeric("Temp", 1);
    BNumericWritable setpoint = f.numeric("Setpoint", 2);
    BNumericWritable locked = f.numeric("Locked", 3);
    BNumericWritable off = f.numeric("Off", 4);
    f.export(f.table, "Temp", new BSparkplugBNumericPointDescriptor());
    // Priority 17 routes this descriptor's writes to the fallback slot.
    f.export(f.table, "Setpoint", new BSparkplugBNumericPointDescriptor()).setPriority(new BStatusNumeric(17));
    f.export(f.table, "Locked", new BSparkplugBNumericPointDescriptor()).setWritable(false);
    f.export(f.table, "Off", new BSparkplugBNumericPointDescriptor()).setEnabled(false);
    f.start();
    f.awaitCommands(NCMD, NBIRTH);

    // Setpoint comes last in the payload, so waiting for it below gives the three rejected metrics
    // before it time to be handled.
    f.command(NCMD,
      cmd("Temp", MetricDataType.Double, 30.0, 10, null),
      cmd("Locked", MetricDataType.Double, 33.0, 16, null),
      cmd("Off", MetricDataType.Double, 34.0, 16, null),
      cmd("Setpoint", MetricDataType.Double, 32.0, 17, null));
    await(() -> numeric(setpoint, "fallback") == 32.0, "fallback written at priority 17");
    assertEquals(0, numeric(temp, "in10"), "another priority changes nothing");
    // out still shows the initial fallback value of 1 because no input was written.
    assertEquals(1.0, temp.getOut().getValue());
    assertEquals(0, numeric(locked, "in16"), "a point that is not writable changes nothing");
    assertEquals(0, numeric(off, "in16"), "a disabled descriptor changes nothing");

    // Priority 16 writes 31 to in16 and the defaultValue property writes 5 to fallback; out
    // follows in16, which ranks above fallback, so it reads 31.
    f.command(NCMD, cmd("Temp", MetricDataType.Double, 31.0, 16, new PropertyValue(PropertyDataType.Double, 5.0)));
    await(() -> numeric(temp, "in16") == 31.0, "in16 written");
    await(() -> numeric(temp, "fallback") == 5.0, "default value written to fallback");
    assertEquals(31.0, temp.getOut().getValue());
  }

  /**
   * Each descriptor converts the command value by its data type: the Int32 7 becomes 7.0, the
   * UInt16 2 becomes enum ordinal 2, and the enum descriptor set to the String type looks its
   * value up by tag in off/auto/manual, giving "auto" ordinal 1 and the default "manual" ordinal
   * 2.
   */
  @Test
  void otherTypesAreWrittenByTheirDataType() throws Exception
  {
    f = new EdgeNodeFixture();
    BBooleanWritable pump = f.bool("Pump", false);
    BStringWritable label = f.string("Label", "a");
    BEnumWritable mode = f.enumPoint("Mode", 0);
    BEnumWritable modeByTag = f.enumPoint("ModeByTag", 0);
    BNumericWritable count = f.numeric("Count", 0);
    f.export(f.table, "Count", new BSparkplugBNumericPointDescriptor())
      .setDataType(SparkplugBEnumUtil.makeNumericTypeFromOrdinal(SparkplugBDataType.Int32.toIntValue()));
    f.export(f.table, "Pump", new BSparkplugBBooleanPointDescriptor());
    f.export(f.table, "Label", new BSparkplugBStringPointDescriptor());
    f.export(f.table, "Mode", new BSparkplugBEnumPointDescriptor());
    f.export(f.table, "ModeByTag", new BSparkplugBEnumPointDescriptor())
      .setDataType(SparkplugBEnumUtil.makeEnumTypeFromOrdinal(SparkplugBDataType.String.toIntValue()));
    f.start();
    f.awaitCommands(NCMD, NBIRTH);

    f.command(NCMD,
      cmd("Pump", MetricDataType.Boolean, true, 16, null),
      cmd("Label", MetricDataType.String, "b", 16, null),
      cmd("Mode", MetricDataType.UInt16, 2, 16, null),
      cmd("Count", MetricDataType.Int32, 7, 16, null),
      cmd("ModeByTag", MetricDataType.String, "auto", 16, new PropertyValue(PropertyDataType.String, "manual")));
    // The fallback write comes from the last metric, so the other slots are checked once it shows.
    await(() -> ((BStatusEnum) modeByTag.get("fallback")).getValue().getOrdinal() == 2, "enum default by tag");
    assertEquals(1, ((BStatusEnum) modeByTag.get("in16")).getValue().getOrdinal());
    assertEquals(2, ((BStatusEnum) mode.get("in16")).getValue().getOrdinal());
    assertEquals(true, ((BStatusBoolean) pump.get("in16")).getValue());
    assertEquals("b", ((BStatusString) label.get("in16")).getValue());
    assertEquals(7.0, numeric(count, "in16"));
  }

  /**
   * A DCMD writes through the device descriptor, node and device rebirths republish their own
   * births with the metrics' mode property, and a device descriptor that is disabled and enabled
   * again is born again and takes commands.
   */
  @Test
  void deviceCommandsAndRebirthReachTheirDescriptors() throws Exception
  {
    f = new EdgeNodeFixture();
    BNumericWritable setpoint = f.numeric("Setpoint", 2);
    f.numeric("Temp", 1);
    f.export(f.table, "Temp", new BSparkplugBNumericPointDescriptor());
    BSparkplugBDeviceDescriptor boiler = f.deviceDescriptor("Boiler", new EdgeNodeFixture.TestDevice());
    f.export(boiler, "Setpoint", new BSparkplugBNumericPointDescriptor());
    f.start();
    String dbirth = EdgeNodeFixture.device("DBIRTH", "Boiler");
    // Takes the first DBIRTH from start-up, so awaitCommands answers a later one.
    f.support.next(dbirth);
    f.awaitCommands(EdgeNodeFixture.device("DCMD", "Boiler"), dbirth);

    f.command(EdgeNodeFixture.device("DCMD", "Boiler"), cmd("Setpoint", MetricDataType.Double, 25.0, 16, null));
    await(() -> numeric(setpoint, "in16") == 25.0, "DCMD written");

    // A node rebirth republishes both NBIRTH and the device's DBIRTH.
    f.command(NCMD, cmd("Node Control/Rebirth", MetricDataType.Boolean, true, null, null));
    assertEquals("addUpdate", property(metric(f.support.nextPayload(NBIRTH), "Temp"), "mode"));
    assertEquals("addUpdate", property(metric(f.support.nextPayload(dbirth), "Setpoint"), "mode"));
    f.command(EdgeNodeFixture.device("DCMD", "Boiler"), cmd("Node Control/Rebirth", MetricDataType.Boolean, true, null, null));
    // The device birth reports the value written by the earlier DCMD.
    assertEquals(25.0, metric(f.support.nextPayload(dbirth), "Setpoint").getValue());
    // Listens 300 ms to confirm that a device rebirth sends no NBIRTH.
    assertTrue(f.support.quiet(NBIRTH, 300), "a device rebirth is no node rebirth");

    // Toggling enabled makes the descriptor publish a new DBIRTH, which is consumed before
    // checking that DCMD is answered again.
    boiler.setEnabled(false);
    boiler.setEnabled(true);
    f.support.next(dbirth);
    f.awaitCommands(EdgeNodeFixture.device("DCMD", "Boiler"), dbirth);
  }

  /**
   * The proxy's extension names virt:/Points/Remote, and the command lands in the Remote point
   * found under the device's virtual/Points tree, not in the proxy itself.
   */
  @Test
  void pointOfAnotherStationIsWrittenThroughItsVirtualComponent() throws Exception
  {
    f = new EdgeNodeFixture();
    EdgeNodeFixture.TestDevice station2 = new EdgeNodeFixture.TestDevice();
    BComponent virtualPoints = new BComponent();
    BComponent virtual = new BComponent();
    virtual.add("Points", virtualPoints);
    station2.add("virtual", virtual);
    BNumericWritable remote = new BNumericWritable();
    virtualPoints.add("Remote", remote);
    BNumericWritable proxy = new BNumericWritable();
    BNiagaraProxyExt ext = new BNiagaraProxyExt();
    ext.set("pointId", BString.make("virt:/Points/Remote"));
    proxy.setProxyExt(ext);
    station2.add("RemoteTemp", proxy);
    f.deviceDescriptor("Station2", station2);
    // Built by hand rather than with export, since export resolves the name under the station's
    // Points folder and sets writable from it.
    BSparkplugBNumericPointDescriptor descriptor = new BSparkplugBNumericPointDescriptor();
    descriptor.setOrd(BOrd.make("station:|slot:/Drivers/OtherNetwork/Station2/RemoteTemp"));
    descriptor.setExportName("RemoteTemp");
    descriptor.setWritable(true);
    f.table.add("RemoteTemp", descriptor);
    f.start();
    f.awaitCommands(NCMD, NBIRTH);

    f.command(NCMD, cmd("RemoteTemp", MetricDataType.Double, 40.0, 16, null));
    await(() -> numeric(remote, "in16") == 40.0, "virtual point written");
    // The proxy's own in16 stays at its default of 0.
    assertEquals(0, numeric(proxy, "in16"));
    BStatusValue out = remote.getOutStatusValue();
    assertEquals(BStatus.ok, out.getStatus());
  }
}
