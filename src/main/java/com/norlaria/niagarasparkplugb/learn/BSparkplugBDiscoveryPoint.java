/*
 * Describes one metric found during Sparkplug B discovery as a component whose properties are all
 * read-only and transient. The metric constructor keeps the metric and calls initialize, which
 * reads the metric's name, writable flag, point type, tags and facets through the import
 * utilities, then decodes the value according to the point type. The no-argument constructor
 * leaves every property at its default and the metric null. The is* methods compare the point type
 * ordinal, so they reflect whatever type initialize chose.
 */
package com.norlaria.niagarasparkplugb.learn;

import com.norlaria.niagarasparkplugb.enums.BSparkplugBPointTypeEnum;
import com.norlaria.niagarasparkplugb.util.SparkplugBEnumUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBImportUtil;

import java.util.List;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Tag;

import org.eclipse.tahu.message.model.Metric;

@NiagaraType @NiagaraProperties({
    @NiagaraProperty(name = "pointName", type = "String", defaultValue = "", flags = Flags.READONLY | Flags.TRANSIENT), @NiagaraProperty(name = "importName", type = "String", defaultValue = "", flags = Flags.READONLY | Flags.TRANSIENT), @NiagaraProperty(name = "value", type = "BValue", defaultValue = "(BValue)BString.DEFAULT", flags = Flags.READONLY | Flags.TRANSIENT), @NiagaraProperty(name = "pointType", type = "BSparkplugBPointTypeEnum", defaultValue = "BSparkplugBPointTypeEnum.DEFAULT", flags = Flags.READONLY | Flags.TRANSIENT), @NiagaraProperty(name = "pointExtensionType", type = "BDynamicEnum", defaultValue = "BDynamicEnum.make(-1)", flags = Flags.READONLY | Flags.TRANSIENT), @NiagaraProperty(name = "isWritable", type = "boolean", defaultValue = "false", flags = Flags.READONLY | Flags.TRANSIENT), @NiagaraProperty(name = "facets", type = "BFacets", defaultValue = "(BValue)BFacets.NULL", flags = Flags.READONLY | Flags.TRANSIENT)})
/**
 * Discovered Point object
 */
public class BSparkplugBDiscoveryPoint extends BComponent {

  // Set to the metric name, as is importName; the two are kept as separate properties.
  public static final Property pointName = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public String getPointName() {
    return getString(pointName);
  }

  public void setPointName(String v) {
    setString(pointName, v, null);
  }

  public static final Property importName = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public String getImportName() {
    return getString(importName);
  }

  public void setImportName(String v) {
    setString(importName, v, null);
  }

  // Starts as the BString default and keeps it unless the switch in initialize decodes a value.
  public static final Property value = newProperty(Flags.READONLY | Flags.TRANSIENT, BString.DEFAULT, null);

  public BValue getValue() {
    return get(value);
  }

  public void setValue(BValue v) {
    set(value, v, null);
  }

  public static final Property pointType = newProperty(Flags.READONLY | Flags.TRANSIENT, BSparkplugBPointTypeEnum.DEFAULT, null);

  public BSparkplugBPointTypeEnum getPointType() {
    return (BSparkplugBPointTypeEnum) get(pointType);
  }

  public void setPointType(BSparkplugBPointTypeEnum v) {
    set(pointType, v, null);
  }

  // The value -1 means no extension type has been chosen; initialize replaces it only for numeric
  // and enumerated points.
  public static final Property pointExtensionType = newProperty(Flags.READONLY | Flags.TRANSIENT, BDynamicEnum.make(-1), null);

  public BDynamicEnum getPointExtensionType() {
    return (BDynamicEnum) get(pointExtensionType);
  }

  public void setPointExtensionType(BDynamicEnum v) {
    set(pointExtensionType, v, null);
  }

  public static final Property isWritable = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);

  public boolean getIsWritable() {
    return getBoolean(isWritable);
  }

  public void setIsWritable(boolean v) {
    setBoolean(isWritable, v, null);
  }

  public static final Property facets = newProperty(Flags.READONLY | Flags.TRANSIENT, BFacets.NULL, null);

  public BFacets getFacets() {
    return (BFacets) get(facets);
  }

  public void setFacets(BFacets v) {
    set(facets, v, null);
  }

  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSparkplugBDiscoveryPoint.class);
  // Stays null when the no-argument constructor is used, so getMetric then returns null.
  private Metric metric;

  public BSparkplugBDiscoveryPoint(Metric metric) {
    this.metric = metric;
    // Must run after the field assignment, because initialize reads the metric immediately; a null
    // metric fails at its first getName call.
    initialize();
  }

  public BSparkplugBDiscoveryPoint() {
  }

  /*
  This method initializes the properties of a point from the information in the metric.
  Name, writable flag, point type, tags and facets are set first; the value property is then
  initialized according to the rules for Numeric, Boolean, Enum and String points.
  Other point types can be supported by adding their decoding to the switch below.
   */
  private void initialize() {
    String metricName = this.metric.getName();
    this.setPointName(metricName);
    this.setImportName(metricName);
    // extracts writable flag
    boolean writable = SparkplugBImportUtil.extractWritableFlag(metric).orElse(false);
    this.setIsWritable(writable);
    // extracts point type
    Optional<BSparkplugBPointTypeEnum> pointTypeOptional = SparkplugBImportUtil.extractPointTypeFlag(metric);
    // When no type is present, pointType keeps its enum default, and the switch below acts on that
    // default's ordinal.
    pointTypeOptional.ifPresent(this::setPointType);

    // extracts tags
    List<Tag> extractedTags = SparkplugBImportUtil.extractTagsFromMetric(metric);
    // merges the extracted tags
    this.tags().merge(extractedTags);

    //extracts and creates facets
    SparkplugBImportUtil.decodeFacetsString(metric).ifPresent(this::setFacets);

    // Any other point type leaves value at its BString default and the extension type at -1.
    switch (this.getPointType().getOrdinal()) {
      // The metric's data type number selects both how the raw value is converted to a double and
      // which numeric extension type is recorded.
      case BSparkplugBPointTypeEnum.NUMERIC:
        //logic for extracting value and setting data type
        double convertedValue = SparkplugBImportUtil
            .convertSparkplugBNumericValuesToDouble(metric.getDataType().toIntValue(), metric.getValue());
        this.setValue(BDouble.make(convertedValue));
        this.setPointExtensionType(SparkplugBEnumUtil.makeNumericTypeFromOrdinal(metric.getDataType().toIntValue()));
        break;
      case BSparkplugBPointTypeEnum.BOOL:
        //logic for extracting value
        boolean metricValue = (boolean) metric.getValue();
        this.setValue(BBoolean.make(metricValue));
        break;
      case BSparkplugBPointTypeEnum.ENUMERATED:
        //logic for extracting value and setting data type
        BEnumRange enumRange = (BEnumRange) this.getFacets().get("range");
        this.setPointExtensionType(SparkplugBEnumUtil.makeEnumTypeFromOrdinal(metric.getDataType().toIntValue()));
        // When the conversion yields nothing, value keeps its BString default while the extension
        // type is still set.
        SparkplugBImportUtil.convertSparkplugBValueToEnum(metric.getDataType().toIntValue(), metric.getValue(), enumRange)
            .ifPresent(enumValue -> this.setValue(new BStatusEnum(enumValue, BStatus.ok)));
        // Replaces the facets decoded earlier whenever the utility returns enum facets, so the
        // final facets may differ from the range used for conversion.
        SparkplugBImportUtil.makeEnumFacets(metric).ifPresent(this::setFacets);
        break;
      case BSparkplugBPointTypeEnum.STRING:
        //logic for extracting value
        this.setValue(BString.make((String) metric.getValue()));
        break;
      default:
        break;
    }
  }

  public boolean isBoolean() {
    return this.getPointType().getOrdinal() == BSparkplugBPointTypeEnum.BOOL;
  }

  public boolean isNumeric() {
    return this.getPointType().getOrdinal() == BSparkplugBPointTypeEnum.NUMERIC;
  }

  public boolean isString() {
    return this.getPointType().getOrdinal() == BSparkplugBPointTypeEnum.STRING;
  }

  public boolean isEnum() {
    return this.getPointType().getOrdinal() == BSparkplugBPointTypeEnum.ENUMERATED;
  }

  public Metric getMetric() {
    return metric;
  }
}
