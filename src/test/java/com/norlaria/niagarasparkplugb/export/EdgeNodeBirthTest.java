/*
 * Checks what the edge node publishes, using EdgeNodeFixture and the probe in its support. It
 * covers the NBIRTH and DBIRTH metrics with their types and properties, and the birth modes that
 * add a mode property, tag meta and a SysInfo metric. It also covers NDATA and DDATA from
 * sendAllMetrics, NDEATH both as a sent message and as the will, bdSeq advancing and wrapping, the
 * payload seq wrapping after 255, and the NCMD subscription being made before NBIRTH.
 * stationWithAllPointTypes is the shared setup that most tests start from.
 */
package com.norlaria.niagarasparkplugb.export;

import static com.norlaria.niagarasparkplugb.SparkplugBTestSupport.await;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.NBIRTH;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.NCMD;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.NDATA;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.NDEATH;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.has;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.metric;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.property;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlaria.niagarasparkplugb.mqttclient.SparkplugBMqttClient;
import com.norlaria.niagarasparkplugb.util.SparkplugBDataType;
import com.norlaria.niagarasparkplugb.util.SparkplugBEnumUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.tag.Tag;
import javax.baja.units.BUnit;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Births and their modes, the will, all metrics, death; bdSeq and seq. */
class EdgeNodeBirthTest
{
  /**
   * Created in each test, directly or through stationWithAllPointTypes; the after-each hook closes
   * its support.
   */
  private EdgeNodeFixture f;

  @AfterEach
  void close() throws Exception
  {
    f.support.close();
  }

  /**
   * Builds numeric, boolean, enum and string points, a read-only BNumericPoint "Sensor", and a
   * descriptor "Gone" with no point behind it. It exports the node's points to the table and
   * Setpoint under a Boiler device descriptor, and returns that descriptor so tests can invoke
   * actions on it. f.start() is left to the caller.
   */
  private BSparkplugBDeviceDescriptor stationWithAllPointTypes() throws Exception
  {
    f = new EdgeNodeFixture();
    f.numeric("Temp", 21.5);
    f.bool("Pump", true);
    f.enumPoint("Mode", 1);
    f.string("Label", "hall");
    f.numeric("Setpoint", 22);
    BNumericPoint readOnly = new BNumericPoint();
    f.support.points.add("Sensor", readOnly);
    // Forcing Temp to the Float data type is why the birth carries 21.5f rather than a double.
    f.export(f.table, "Temp", new BSparkplugBNumericPointDescriptor()).setDataType(SparkplugBEnumUtil.makeNumericTypeFromOrdinal(SparkplugBDataType.Float.toIntValue()));
    f.export(f.table, "Pump", new BSparkplugBBooleanPointDescriptor());
    f.export(f.table, "Mode", new BSparkplugBEnumPointDescriptor());
    f.export(f.table, "Label", new BSparkplugBStringPointDescriptor());
    f.export(f.table, "Sensor", new BSparkplugBNumericPointDescriptor());
    f.export(f.table, "Gone", new BSparkplugBNumericPointDescriptor());
    BSparkplugBDeviceDescriptor boiler = f.deviceDescriptor("Boiler", new EdgeNodeFixture.TestDevice());
    f.export(boiler, "Setpoint", new BSparkplugBNumericPointDescriptor());
    return boiler;
  }

  @Test
  void birthCarriesEveryValidPointWithItsTypeAndProperties() throws Exception
  {
    stationWithAllPointTypes();
    SparkplugBPayload birth = f.start();

    Metric temp = metric(birth, "Temp");
    assertEquals(MetricDataType.Float, temp.getDataType());
    assertEquals(21.5f, temp.getValue());
    assertEquals(true, metric(birth, "Pump").getValue());
    assertEquals(MetricDataType.UInt16, metric(birth, "Mode").getDataType());
    assertEquals(1, metric(birth, "Mode").getValue());
    assertEquals("hall", metric(birth, "Label").getValue());
    // The "Gone" descriptor has no point, so it is left out of the birth.
    assertFalse(has(birth, "Gone"), "a descriptor without point is not born");
    assertEquals(MetricDataType.Int64, metric(birth, "bdSeq").getDataType());
    assertEquals(false, metric(birth, "Node Control/Rebirth").getValue());
    assertNotNull(birth.getSeq());

    assertEquals(((BNumericWritable) f.support.points.get("Temp")).getFacets().encodeToString(), property(temp, "facets"));
    assertEquals(true, property(temp, "writable"));
    assertEquals("numeric", property(temp, "pointtype"));
    // currentPriority comes through as a short; the read-only Sensor below has no such property
    // and is not writable.
    assertEquals((short) 17, property(temp, "currentPriority"));
    assertEquals("bool", property(metric(birth, "Pump"), "pointtype"));
    assertEquals("enumerated", property(metric(birth, "Mode"), "pointtype"));
    Metric sensor = metric(birth, "Sensor");
    assertEquals(false, property(sensor, "writable"));
    assertNull(property(sensor, "currentPriority"));
    assertNull(property(temp, "mode"), "no mode in a plain birth");
    assertFalse(has(birth, "SysInfo"));

    SparkplugBPayload dbirth = f.support.nextPayload(EdgeNodeFixture.device("DBIRTH", "Boiler"));
    assertEquals(22.0, metric(dbirth, "Setpoint").getValue());

    // A connection that drops without a disconnect leaves the NDEATH will.
    Field client = SparkplugBMqttClient.class.getDeclaredField("mqttClient");
    client.setAccessible(true);
    ((MqttAsyncClient) client.get(f.device.getSparkplugBNetwork().getMqttClient())).disconnectForcibly(0, 0, false);
    assertEquals(MetricDataType.Int64, metric(f.support.nextPayload(NDEATH), "bdSeq").getDataType());
  }

  @Test
  void nodeCommandsAreSubscribedBeforeTheBirth() throws Exception
  {
    f = new EdgeNodeFixture();
    List<String> seen = new CopyOnWriteArrayList<>();
    CountDownLatch born = new CountDownLatch(1);
    // Records, in broker order, the NCMD subscription and the NBIRTH publish, and releases the
    // latch once the NBIRTH arrives.
    f.support.broker.addInterceptHandler(new AbstractInterceptHandler()
    {
      @Override
      public String getID() { return "order"; }

      @Override
      public void onSessionLoopError(Throwable error) { }

      @Override
      public void onSubscribe(InterceptSubscribeMessage msg) { if (msg.getTopicFilter().equals(NCMD)) seen.add(NCMD); }

      @Override
      public void onPublish(InterceptPublishMessage msg)
      {
        if (!msg.getTopicName().equals(NBIRTH)) return;
        seen.add(NBIRTH);
        born.countDown();
      }
    });
    // The edge node's thread is held after its NBIRTH until the broker has it, so a subscription
    // made only after the birth comes late every time, not only when the threads race that way.
    Logger log = Logger.getLogger("emalyticsSparkplugB.server");
    Handler hold = new Handler()
    {
      @Override
      public void publish(LogRecord record)
      {
        try
        {
          if (record.getMessage().startsWith("Local Device send NBIRTH")) born.await(2, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
        }
      }

      @Override
      public void flush() { }

      @Override
      public void close() { }
    };
    // The logger level must allow FINE so that the "Local Device send NBIRTH" record reaches the
    // handler.
    log.setLevel(Level.FINE);
    log.addHandler(hold);
    try
    {
      f.start();
      await(() -> seen.size() == 2, "the NCMD subscription");
      assertEquals(List.of(NCMD, NBIRTH), seen, "NCMD is subscribed before the NBIRTH");
    }
    finally
    {
      // Removing the handler and resetting the level to null, so the logger inherits its parent's
      // level again, keeps later tests from being held.
      log.removeHandler(hold);
      log.setLevel(null);
    }
  }

  @Test
  void birthModesAddModeMetaAndSystemInfo() throws Exception
  {
    BSparkplugBDeviceDescriptor boiler = stationWithAllPointTypes();
    ((BComponent) f.support.points.get("Temp")).tags().merge(List.of(Tag.newTag("hs:sensor"), Tag.newTag("n:other", "x")));
    f.table.getPointDescriptorProperties().setTagFilter("hs");
    ((BNumericWritable) f.support.points.get("Setpoint")).setFacets(BFacets.makeNumeric(BUnit.getUnit("pounds per square inch"), 1, 0, 100));
    f.start();
    String dbirthTopic = EdgeNodeFixture.device("DBIRTH", "Boiler");
    f.support.next(dbirthTopic);

    // The addUpdate birth gives both NBIRTH and DBIRTH a mode property and unit meta, and adds a
    // SysInfo metric listing Boiler under its devices.
    f.device.sendBirthAddUpdate();
    SparkplugBPayload birth = f.support.nextPayload(NBIRTH);
    Metric temp = metric(birth, "Temp");
    assertEquals("addUpdate", property(temp, "mode"));
    PropertySet meta = (PropertySet) property(temp, "meta");
    assertTrue(meta.containsKey("hs:sensor"));
    assertFalse(meta.containsKey("n:other"), "tags outside the filter stay out");
    assertEquals("degrees-celsius", meta.get("units").getValue());
    Metric sysInfo = metric(birth, "SysInfo");
    assertEquals("NiagaraEmalytics", sysInfo.getValue());
    assertEquals(true, ((PropertySet) property(sysInfo, "devices")).get("Boiler").getValue());
    Metric setpoint = metric(f.support.nextPayload(dbirthTopic), "Setpoint");
    assertEquals("addUpdate", property(setpoint, "mode"));
    assertEquals("pounds-force-per-square-inch", ((PropertySet) property(setpoint, "meta")).get("units").getValue());

    // Each action on the local device yields an NBIRTH and a DBIRTH with the matching mode. The
    // same action on the Boiler descriptor yields a DBIRTH with that mode.
    String[][] actions = { { "sendAddTags", "add" }, { "sendAddUpdateTags", "addUpdate" }, { "sendCleanTags", "clean" } };
    for (String[] action : actions)
    {
      f.device.invoke((Action) f.device.getSlot(action[0]), null, null);
      assertEquals(action[1], property(metric(f.support.nextPayload(NBIRTH), "Temp"), "mode"));
      assertEquals(action[1], property(metric(f.support.nextPayload(dbirthTopic), "Setpoint"), "mode"));
      boiler.invoke((Action) boiler.getSlot(action[0]), null, null);
      assertEquals(action[1], property(metric(f.support.nextPayload(dbirthTopic), "Setpoint"), "mode"));
    }
    // A plain sendBirth drops the mode property and SysInfo again.
    f.device.sendBirth();
    SparkplugBPayload plain = f.support.nextPayload(NBIRTH);
    assertNull(property(metric(plain, "Temp"), "mode"));
    assertFalse(has(plain, "SysInfo"));
  }

  @Test
  void sendAllMetricsPublishesNodeDataAndDataPerDevice() throws Exception
  {
    stationWithAllPointTypes();
    f.start();

    f.device.sendAllMetrics();
    String ddata = EdgeNodeFixture.device("DDATA", "Boiler");
    // The fixture's helper collects one payload for each of the two topics.
    Map<String, SparkplugBPayload> sent = f.each(NDATA, ddata);
    SparkplugBPayload data = sent.get(NDATA);
    assertEquals(21.5f, metric(data, "Temp").getValue());
    assertEquals("hall", metric(data, "Label").getValue());
    // Five is the number of node descriptors with a point behind them (Temp, Pump, Mode, Label,
    // Sensor); Gone is left out.
    assertEquals(5, data.getMetricCount());
    assertEquals(22.0, metric(sent.get(ddata), "Setpoint").getValue());
  }

  @Test
  void deathCarriesBdSeqThatAdvancesAndWraps() throws Exception
  {
    BSparkplugBDeviceDescriptor boiler = stationWithAllPointTypes();
    long born = (Long) metric(f.start(), "bdSeq").getValue();

    // NDEATH carries the current bdSeq, and the counter then advances by one.
    f.device.sendDeath();
    assertEquals(born, metric(f.support.nextPayload(NDEATH), "bdSeq").getValue());
    await(() -> f.device.getBirthDeathSequence() == born + 1, "bdSeq to advance");
    // From 255 the counter wraps to 0 after the death, so the values stay within 0 to 255.
    f.device.setBirthDeathSequence(255);
    f.device.sendDeath();
    assertEquals(255L, metric(f.support.nextPayload(NDEATH), "bdSeq").getValue());
    await(() -> f.device.getBirthDeathSequence() == 0, "bdSeq to wrap");

    boiler.sendDeath();
    f.support.next(EdgeNodeFixture.device("DDEATH", "Boiler"));

    // Disabling the network sends NDEATH with the wrapped bdSeq of 0 and disconnects cleanly, so
    // no will follows.
    f.device.getSparkplugBNetwork().setEnabled(false);
    assertEquals(0L, metric(f.support.nextPayload(NDEATH), "bdSeq").getValue(), "NDEATH on enabled off");
    assertFalse(f.device.getSparkplugBNetwork().isClientConnectedToBroker());
    assertTrue(f.support.quiet(NDEATH, 300), "a clean disconnect: no will after it");
  }

  @Test
  void payloadSequenceWrapsAfter255() throws Exception
  {
    f = new EdgeNodeFixture();
    List<Long> seqs = new ArrayList<>();
    // The fixture is not started, so 258 payloads number 0 to 255 and then wrap: index 255 holds
    // 255, and indices 256 and 257 hold 0 and 1.
    for (int i = 0; i < 258; i++) seqs.add(f.device.buildSparkplugBPayload(new ArrayList<>()).getSeq());
    assertEquals(255L, seqs.get(255));
    assertEquals(List.of(0L, 1L), seqs.subList(256, 258));

    // Four threads each call getMsgSeq a million times at once and keep the highest value seen,
    // each in its own array slot. join makes those writes visible to this thread, and every
    // maximum must stay below 256.
    long[] highest = new long[4];
    List<Thread> threads = new ArrayList<>();
    for (int t = 0; t < 4; t++)
    {
      int n = t;
      threads.add(new Thread(() -> { for (int i = 0; i < 1_000_000; i++) highest[n] = Math.max(highest[n], f.device.getMsgSeq()); }));
    }
    for (Thread t : threads) t.start();
    for (Thread t : threads) t.join();
    assertTrue(Arrays.stream(highest).allMatch(seq -> seq < 256), "seq stays below 256 when payloads are built at once");
  }
}
