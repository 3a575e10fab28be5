/*
 * Checks that a change to an exported point's out publishes NDATA for the export table's points
 * and DDATA for the Boiler device descriptor's points. A collect time of 0 publishes each change
 * at once; a positive collect time gathers changes per topic into one payload, and a buffer that
 * reaches its maximum length is sent early. The station helper builds each test's station with the
 * same collect time and buffer length on both the table and the device descriptor and fills the
 * shared fields the tests then change.
 */
package com.norlaria.niagarasparkplugb.export;

import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.NDATA;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.metric;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.sys.BDouble;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;

import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A change of an exported point's out publishes NDATA or DDATA, at once or batched. */
class EdgeNodeCovTest
{
  /**
   * The data topic of the Boiler device, spBv1.0/G1/DDATA/NiagaraEmalytics/Boiler.
   */
  private static final String DDATA = EdgeNodeFixture.device("DDATA", "Boiler");

  private EdgeNodeFixture f;
  private BNumericWritable temp;
  private BStringWritable label;
  private BNumericWritable setpoint;
  private BSparkplugBDeviceDescriptor boiler;

  @AfterEach
  void close() throws Exception
  {
    f.support.close();
  }

  /**
   * With collectMillis 60 000 the quiet wait is skipped, so a test with such a time must not
   * expect the first device batch to be out of the way.
   */
  private void station(long collectMillis, int maxBufferLength) throws Exception
  {
    f = new EdgeNodeFixture();
    temp = f.numeric("Temp", 1);
    label = f.string("Label", "a");
    setpoint = f.numeric("Setpoint", 20);
    f.table.setCovCollectTime(BRelTime.make(collectMillis));
    f.table.setMaxBufferLength(maxBufferLength);
    f.export(f.table, "Temp", new BSparkplugBNumericPointDescriptor());
    f.export(f.table, "Label", new BSparkplugBStringPointDescriptor());
    boiler = f.deviceDescriptor("Boiler", new EdgeNodeFixture.TestDevice());
    boiler.setCovCollectTime(BRelTime.make(collectMillis));
    boiler.setMaxBufferLength(maxBufferLength);
    f.export(boiler, "Setpoint", new BSparkplugBNumericPointDescriptor());
    f.start();
    // The points start after the drivers: their first out reaches the device descriptor's collector.
    if (collectMillis > 0 && collectMillis < 1000) f.support.quiet(DDATA, collectMillis + 300);
  }

  @Test
  void changeIsPublishedAtOnceWithoutCollectTime() throws Exception
  {
    station(0, 50);

    temp.set(BDouble.make(2));
    SparkplugBPayload data = f.support.nextPayload(NDATA);
    assertEquals(1, data.getMetricCount());
    assertEquals(2.0, metric(data, "Temp").getValue());
    // set writes the fallback slot, which the metric reports as currentPriority 17.
    assertEquals((short) 17, EdgeNodeFixture.property(metric(data, "Temp"), "currentPriority"));
    setpoint.set(BDouble.make(21));
    assertEquals(21.0, metric(f.support.nextPayload(DDATA), "Setpoint").getValue());
  }

  @Test
  void changesAreBatchedPerTopicForTheCollectTime() throws Exception
  {
    // Three changes within the 400 ms window give one NDATA with Temp and Label and one DDATA with
    // Setpoint.
    station(400, 50);

    temp.set(BDouble.make(2));
    label.set(BString.make("b"));
    setpoint.set(BDouble.make(21));
    Map<String, SparkplugBPayload> sent = f.each(NDATA, DDATA);
    assertEquals(2, sent.get(NDATA).getMetricCount());
    assertEquals("b", metric(sent.get(NDATA), "Label").getValue());
    assertEquals(21.0, metric(sent.get(DDATA), "Setpoint").getValue());
    // Waits 600 ms, past one more collect time, to confirm that no second NDATA follows.
    assertTrue(f.support.quiet(NDATA, 600), "one NDATA for the batch");
  }

  @Test
  void fullBufferIsSentBeforeTheCollectTime() throws Exception
  {
    // The 60 s collect time never elapses during the test, so each payload here is sent only
    // because the buffer is full.
    station(60_000, 2);

    temp.set(BDouble.make(2));
    label.set(BString.make("b"));
    assertEquals(2, f.support.nextPayload(NDATA).getMetricCount(), "sent when full, long before the collect time");
    // Temp leaves one metric in the buffer; lowering the maximum to 1 does not send it, and
    // Label's change then sends both.
    temp.set(BDouble.make(3));
    f.table.setMaxBufferLength(1);
    label.set(BString.make("c"));
    assertEquals(2, f.support.nextPayload(NDATA).getMetricCount(), "sent when past a lowered maximum");
  }
}
