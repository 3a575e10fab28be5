/*
 * Builds a station through SparkplugBTestSupport with an edge-node network and its local device,
 * and gives the tests helpers to add points, export them and talk to the edge node over MQTT.
 * Points are added to the support's Points folder; export binds a descriptor to one of them by ord
 * under the export table or under a device descriptor made by deviceDescriptor. The usual order is
 * to construct the fixture, add points and exports, call start, then awaitCommands before
 * publishing commands with command. The static helpers build command metrics and read metrics and
 * properties out of received payloads.
 */
package com.norlaria.niagarasparkplugb.export;

import com.norlaria.niagarasparkplugb.SparkplugBTestSupport;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;

/** A stand-in station with an edge-node network and a local device, and the points it exports. */
class EdgeNodeFixture
{
  /**
   * The %s takes the Sparkplug message type, so NCMD gives spBv1.0/G1/NCMD/NiagaraEmalytics.
   */
  static final String NODE = "spBv1.0/G1/%s/NiagaraEmalytics";
  static final String NBIRTH = String.format(NODE, "NBIRTH");
  static final String NDATA = String.format(NODE, "NDATA");
  static final String NDEATH = String.format(NODE, "NDEATH");
  static final String NCMD = String.format(NODE, "NCMD");
  /**
   * Ordinals 0, 1 and 2 with tags off, auto and manual; enum commands by tag are resolved against
   * these tags.
   */
  static final BEnumRange MODES = BEnumRange.make(new int[] { 0, 1, 2 }, new String[] { "off", "auto", "manual" });

  final SparkplugBTestSupport support;
  final BSparkplugBLocalDevice device;
  final BSparkplugBExportTable table;

  EdgeNodeFixture() throws IOException
  {
    support = new SparkplugBTestSupport();
    device = support.edgeNode("EdgeNetwork");
    table = device.getExportTable();
    // With no collect time the table publishes each change at once unless a test sets another.
    table.setCovCollectTime(BRelTime.make(0));
  }

  static String device(String type, String deviceName)
  {
    // Appends the device name to the node topic, so DBIRTH and Boiler give
    // spBv1.0/G1/DBIRTH/NiagaraEmalytics/Boiler.
    return String.format(NODE, type) + "/" + deviceName;
  }

  BNumericWritable numeric(String name, double value)
  {
    BNumericWritable point = new BNumericWritable();
    point.setFacets(BFacets.makeNumeric(BUnit.getUnit("celsius"), 1, 0, 100));
    // Setting the value writes the fallback slot, so out starts at this value.
    point.set(BDouble.make(value));
    support.points.add(name, point);
    return point;
  }

  BBooleanWritable bool(String name, boolean value)
  {
    BBooleanWritable point = new BBooleanWritable();
    point.set(BBoolean.make(value));
    support.points.add(name, point);
    return point;
  }

  BEnumWritable enumPoint(String name, int ordinal)
  {
    BEnumWritable point = new BEnumWritable();
    point.setFacets(BFacets.makeEnum(MODES));
    point.set(BDynamicEnum.make(ordinal, MODES));
    support.points.add(name, point);
    return point;
  }

  BStringWritable string(String name, String value)
  {
    BStringWritable point = new BStringWritable();
    point.set(BString.make(value));
    support.points.add(name, point);
    return point;
  }

  /**
   * Exports the point of that name under the table or a device descriptor, with the point's name,
   * writable as a saved station has it (writable follows the point only when the ord is set while running).
   */
  <T extends BSparkplugBPointDescriptor> T export(BComponent folder, String point, T descriptor)
  {
    // The ord resolves to the point of that name in the support's Points folder.
    descriptor.setOrd(BOrd.make("station:|slot:/Points/" + point));
    descriptor.setExportName(point);
    // A name with no point makes instanceof false, so the descriptor is not writable.
    descriptor.setWritable(support.points.get(point) instanceof BIWritablePoint);
    folder.add(point, descriptor);
    return descriptor;
  }

  /** A driver device of another network in the station, and a device descriptor bound to it by ord. */
  BSparkplugBDeviceDescriptor deviceDescriptor(String name, TestDevice driverDevice)
  {
    // The ord below names the device under this network, which is added as OtherNetwork in the
    // station's drivers.
    TestNetwork network = new TestNetwork();
    support.drivers.add("OtherNetwork", network);
    network.add(name, driverDevice);
    BSparkplugBDeviceDescriptor descriptor = new BSparkplugBDeviceDescriptor();
    descriptor.setOrd(BOrd.make("station:|slot:/Drivers/OtherNetwork/" + name));
    // Device data is published at once unless a test sets a collect time.
    descriptor.setCovCollectTime(BRelTime.make(0));
    table.add(name, descriptor);
    return descriptor;
  }

  /** Subscribes the probe to everything, starts the station and returns the first NBIRTH. */
  SparkplugBPayload start() throws Exception
  {
    // Subscribes before the station starts so the first NBIRTH is not missed.
    support.subscribe("spBv1.0/#");
    support.station.start();
    return support.nextPayload(NBIRTH);
  }

  /** One payload per topic, in whatever order they arrive. */
  Map<String, SparkplugBPayload> each(String... topics) throws Exception
  {
    Map<String, SparkplugBPayload> found = new HashMap<>();
    // nextOf yields a topic and payload pair; putIfAbsent keeps the first payload per topic and
    // drops repeats until every topic has one.
    while (found.size() < topics.length)
    {
      Object[] m = support.nextOf(Arrays.asList(topics));
      found.putIfAbsent((String) m[0], (SparkplugBPayload) m[1]);
    }
    return found;
  }

  /**
   * Waits until the edge node takes commands on the topic: a rebirth command is repeated until a
   * birth answers it.
   */
  void awaitCommands(String cmdTopic, String birthTopic) throws Exception
  {
    // Up to 20 rounds of a 300 ms wait, about 6 s; quiet returning false means a birth arrived,
    // and that birth is consumed here.
    for (int i = 0; i < 20; i++)
    {
      command(cmdTopic, cmd("Node Control/Rebirth", MetricDataType.Boolean, true, null, null));
      if (!support.quiet(birthTopic, 300)) return;
    }
    throw new AssertionError("No answer on " + cmdTopic);
  }

  static Metric metric(SparkplugBPayload payload, String name)
  {
    // Returns the first metric of that name; the AssertionError shows the whole payload.
    return payload.getMetrics().stream().filter(m -> m.getName().equals(name)).findFirst()
      .orElseThrow(() -> new AssertionError("No metric " + name + " in " + payload));
  }

  static boolean has(SparkplugBPayload payload, String name)
  {
    return payload.getMetrics().stream().anyMatch(m -> m.getName().equals(name));
  }

  static Object property(Metric metric, String name)
  {
    // Gives null when the metric has no properties or lacks the named one, instead of throwing.
    PropertyValue value = metric.getProperties() == null ? null : metric.getProperties().get(name);
    return value == null ? null : value.getValue();
  }

  /** A command metric; priority and default value are added as properties when not null. */
  static Metric cmd(String name, MetricDataType type, Object value, Integer priority, PropertyValue defaultValue) throws Exception
  {
    PropertySet.PropertySetBuilder properties = new PropertySet.PropertySetBuilder();
    // The priority goes out as a UInt8 property carrying a short; with both arguments null the set
    // is empty.
    if (priority != null) properties.addProperty("priority", new PropertyValue(PropertyDataType.UInt8, priority.shortValue()));
    if (defaultValue != null) properties.addProperty("defaultValue", defaultValue);
    return new Metric.MetricBuilder(name, type, value).properties(properties.createPropertySet()).createMetric();
  }

  void command(String topic, Metric... metrics) throws Exception
  {
    // Every command carries sequence number 0.
    SparkplugBPayload.SparkplugBPayloadBuilder payload = new SparkplugBPayload.SparkplugBPayloadBuilder().setSeq(0L);
    for (Metric m : metrics) payload.addMetric(m);
    support.publish(topic, payload.createPayload());
  }

  /**
   * A minimal driver network whose devices are TestDevice, so TestDevice instances can be added
   * under it.
   */
  static class TestNetwork extends BDeviceNetwork
  {
    @Override
    public Type getDeviceType() { return TestDevice.TYPE; }

    @Override
    public Type getDeviceFolderType() { return TYPE; }

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(TestNetwork.class);
  }

  static class TestDevice extends BDevice
  {
    @Override
    public Type getNetworkType() { return TestNetwork.TYPE; }

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(TestDevice.class);
  }
}
