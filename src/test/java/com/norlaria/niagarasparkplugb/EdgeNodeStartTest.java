/*
 * Builds a station with one writable numeric point exported by an edge node, starts it, and checks
 * the NBIRTH seen on the broker: the point's metric with its value, a bdSeq metric, and Node
 * Control/Rebirth false. All wiring and the subscription happen before start, since the birth is
 * published then.
 */
package com.norlaria.niagarasparkplugb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlaria.niagarasparkplugb.export.BSparkplugBLocalDevice;
import com.norlaria.niagarasparkplugb.export.BSparkplugBNumericPointDescriptor;

import javax.baja.control.BNumericWritable;
import javax.baja.naming.BOrd;
import javax.baja.sys.BDouble;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EdgeNodeStartTest
{
  private SparkplugBTestSupport support;

  @AfterEach
  void close() throws Exception
  {
    support.close();
  }

  @Test
  void startedStationPublishesTheBirthOfItsExportedPoint() throws Exception
  {
    support = new SparkplugBTestSupport();
    BNumericWritable point = new BNumericWritable();
    point.set(BDouble.make(21.5));
    support.points.add("Temp", point);
    BSparkplugBLocalDevice device = support.edgeNode("EdgeNetwork");
    BSparkplugBNumericPointDescriptor descriptor = new BSparkplugBNumericPointDescriptor();
    // The descriptor finds the point by this slot path; its export name becomes the metric name
    // looked up below.
    descriptor.setOrd(BOrd.make("station:|slot:/Points/Temp"));
    descriptor.setExportName("Temp");
    device.getExportTable().add("Temp", descriptor);
    // Subscribing to every Sparkplug B topic before start means the NBIRTH sent during start is
    // not missed.
    support.subscribe("spBv1.0/#");

    support.station.start();

    SparkplugBPayload birth = support.nextPayload("spBv1.0/G1/NBIRTH/NiagaraEmalytics");
    Metric temp = birth.getMetrics().stream().filter(m -> m.getName().equals("Temp")).findFirst().get();
    // The value is read through Number because its Java class follows the metric's data type.
    assertEquals(21.5, ((Number) temp.getValue()).doubleValue());
    assertTrue(birth.getMetrics().stream().anyMatch(m -> m.getName().equals("bdSeq")));
    Metric rebirth = birth.getMetrics().stream().filter(m -> m.getName().equals("Node Control/Rebirth")).findFirst().get();
    // In a birth the rebirth metric is false; true is the command a host sends to ask for a new
    // birth.
    assertFalse((Boolean) rebirth.getValue());
  }
}
