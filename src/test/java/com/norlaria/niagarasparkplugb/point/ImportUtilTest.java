/*
 * Checks the import path from discovered metrics to configured proxy points. The edge node
 * publishes an NBIRTH whose metrics carry facets, writable and pointtype properties, and the
 * device lists them as discovery points. SparkplugBImportUtil then configures one point of each
 * kind: value, facets, extension type, data type and import name. It also converts a metric's
 * nested meta property set into tags. The configured points are then added under the device and
 * must follow an NDATA by import name.
 */
package com.norlaria.niagarasparkplugb.point;

import static com.norlaria.niagarasparkplugb.SparkplugBTestSupport.await;
import static com.norlaria.niagarasparkplugb.point.RemoteNode.birthMetric;
import static com.norlaria.niagarasparkplugb.point.RemoteNode.metric;
import static com.norlaria.niagarasparkplugb.point.RemoteNode.topic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.norlaria.niagarasparkplugb.learn.BSparkplugBDiscoveryPoint;
import com.norlaria.niagarasparkplugb.util.SparkplugBImportUtil;

import java.math.BigInteger;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BVector;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;
import javax.baja.units.BUnit;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Discovered metrics become configured proxy points that then follow their metric. */
class ImportUtilTest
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

  @Test
  void configuredPointsTakeValueFacetsAndExtension() throws Exception
  {
    node = new RemoteNode();
    node.startAndAwaitRebirth();
    // With ordinals 0 to 2, the value 2 published for Fan below resolves to the tag "high".
    BEnumRange range = BEnumRange.make(new int[] { 0, 1, 2 }, new String[] { "off", "low", "high" });
    // This encodes celsius, one decimal place, and a range of 0 to 100. It is sent as text in the
    // facets property, and the units must come back unchanged on the configured point.
    BFacets numeric = BFacets.makeNumeric(BUnit.getUnit("celsius"), 1, 0, 100);
    // a metric whose meta tags are of the integer types Tahu boxes as Byte, Short and BigInteger
    Metric noteMetric = birthMetric("Note", MetricDataType.String, "hi", "", false, "string");
    // UInt8 200 is given as a short because 200 is above the byte range. The checks below expect
    // the three small integer types to come back as BInteger tags.
    noteMetric.getProperties().put("meta", new PropertyValue(PropertyDataType.PropertySet, new PropertySet.PropertySetBuilder()
      .addProperty("n:i8", new PropertyValue(PropertyDataType.Int8, (byte) -5))
      .addProperty("n:i16", new PropertyValue(PropertyDataType.Int16, (short) 300))
      .addProperty("n:u8", new PropertyValue(PropertyDataType.UInt8, (short) 200))
      .addProperty("n:u64", new PropertyValue(PropertyDataType.UInt64, BigInteger.valueOf(7))).createPropertySet()));
    // Temp and Fan are marked writable and Alarm and Note are not. bdSeq leads the birth as usual
    // for an NBIRTH.
    node.publish(topic("NBIRTH"), metric("bdSeq", MetricDataType.Int64, 0L),
      birthMetric("Temp", MetricDataType.Float, 21.5f, numeric.encodeToString(), true, "numeric"),
      birthMetric("Alarm", MetricDataType.Boolean, true, BFacets.makeBoolean("On", "Off").encodeToString(), false, "bool"),
      birthMetric("Fan", MetricDataType.UInt16, 2, BFacets.makeEnum(range).encodeToString(), true, "enumerated"), noteMetric);
    // Discovered points are keyed by metric name, so the wait ends once Note has been listed.
    await(() -> node.device.getDiscoveredPoints().get("Note") != null, "discovered points");
    BVector discovered = node.device.getDiscoveredPoints();
    // A throwaway component supplies a Tags object. The extracted tags are merged into it and read
    // back by id.
    Tags noteTags = new BComponent().tags();
    noteTags.merge(SparkplugBImportUtil.extractTagsFromMetric(noteMetric));
    assertEquals(BInteger.make(-5), noteTags.get(Id.newId("n:i8")).get());
    assertEquals(BInteger.make(300), noteTags.get(Id.newId("n:i16")).get());
    assertEquals(BInteger.make(200), noteTags.get(Id.newId("n:u8")).get());
    // The UInt64 value 7 is compared with what a tag built from the long 7 holds, not with a
    // BInteger.
    assertEquals(Tag.newTag("n:u64", 7L).getValue(), noteTags.get(Id.newId("n:u64")).get());

    // Each configure call takes the discovery point of the matching metric and fills an empty
    // point of the matching class.
    BNumericWritable temp = new BNumericWritable();
    SparkplugBImportUtil.configureNumericPoint((BSparkplugBDiscoveryPoint) discovered.get("Temp"), temp);
    BBooleanPoint alarm = new BBooleanPoint();
    SparkplugBImportUtil.configureBooleanPoint((BSparkplugBDiscoveryPoint) discovered.get("Alarm"), alarm);
    BEnumWritable fan = new BEnumWritable();
    SparkplugBImportUtil.configureEnumPoint((BSparkplugBDiscoveryPoint) discovered.get("Fan"), fan);
    BStringPoint note = new BStringPoint();
    SparkplugBImportUtil.configureStringPoint((BSparkplugBDiscoveryPoint) discovered.get("Note"), note);

    // The writable points Temp and Fan get the birth value as fallback. The read-only points Alarm
    // and Note carry it on their out value, as the later checks read.
    assertEquals(21.5, ((BStatusNumeric) temp.get("fallback")).getValue());
    assertEquals(BUnit.getUnit("celsius"), temp.getFacets().get("units"));
    BSparkplugBNumericPointExt tempExt = assertInstanceOf(BSparkplugBNumericPointExt.class, temp.getProxyExt());
    // The extension keeps the metric's own Tahu type, compared by ordinal, so Float is not widened
    // to Double.
    assertEquals(MetricDataType.Float.toIntValue(), tempExt.getDataType().getOrdinal());
    assertEquals("Temp", tempExt.getImportName());
    assertEquals(true, ((BStatusBoolean) alarm.getOutStatusValue()).getValue());
    assertEquals("On", alarm.getFacets().get("trueText").toString());
    assertEquals("Alarm", assertInstanceOf(BSparkplugBBooleanPointExt.class, alarm.getProxyExt()).getImportName());
    // The birth value 2 maps through the range to the tag "high".
    assertEquals("high", ((BStatusEnum) fan.get("fallback")).getValue().getTag());
    assertEquals(range, fan.getFacets().get("range"));
    BSparkplugBEnumPointExt fanExt = assertInstanceOf(BSparkplugBEnumPointExt.class, fan.getProxyExt());
    assertEquals(MetricDataType.UInt16.toIntValue(), fanExt.getDataType().getOrdinal());
    assertEquals("Fan", fanExt.getImportName());
    assertEquals("hi", ((BStatusString) note.getOutStatusValue()).getValue());
    assertEquals("Note", assertInstanceOf(BSparkplugBStringPointExt.class, note.getProxyExt()).getImportName());

    // added under the device, the configured points follow their metrics by import name
    node.device.getPoints().add("Temperature", temp);
    node.device.getPoints().add("Alarm", alarm);
    node.device.getPoints().add("Fan", fan);
    node.device.getPoints().add("Note", note);
    // Adding the point must not fault its extension, even before any data arrives.
    assertFalse(tempExt.getStatus().isFault());
    // Fan is sent a String "low", while its birth type was UInt16. The enum point must resolve it
    // by tag, to ordinal 1.
    node.publish(topic("NDATA"), metric("Temp", MetricDataType.Float, 30f), metric("Alarm", MetricDataType.Boolean, false),
      metric("Fan", MetricDataType.String, "low"), metric("Note", MetricDataType.String, "ho"));
    // Only Note is awaited. The other three points are checked right after, without their own
    // wait.
    await(() -> "ho".equals(((BStatusString) note.getOutStatusValue()).getValue()), "string point from NDATA");
    assertEquals(30.0, ((BStatusNumeric) temp.getOutStatusValue()).getValue());
    assertFalse(((BStatusBoolean) alarm.getOutStatusValue()).getValue());
    // The string "low" must land as the enum tag "low", ordinal 1 in the range above.
    assertEquals("low", ((BStatusEnum) fan.getOutStatusValue()).getValue().getTag());
  }
}
