package com.norlaria.niagarasparkplugb.util;

import com.norlaria.niagarasparkplugb.enums.BSparkplugBPointTypeEnum;
import com.norlaria.niagarasparkplugb.learn.BSparkplugBDiscoveryPoint;
import com.norlaria.niagarasparkplugb.point.BSparkplugBBooleanPointExt;
import com.norlaria.niagarasparkplugb.point.BSparkplugBEnumPointExt;
import com.norlaria.niagarasparkplugb.point.BSparkplugBNumericPointExt;
import com.norlaria.niagarasparkplugb.point.BSparkplugBPointExtension;
import com.norlaria.niagarasparkplugb.point.BSparkplugBStringPointExt;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.tag.Tag;
import javax.baja.units.BUnit;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;

/**
 * The Class SparkplugBImportUtil.
 */
public class SparkplugBImportUtil {
  /**
   * Instantiates a new SparkplugB import util.
   */
  private SparkplugBImportUtil() {
  }

  /** The Constant logger. */
  private final static Logger logger = Logger.getLogger("emalyticsSparkplugB.client.importUtil");
  /**
   * Apply a list of tags on a point
   *
   * @param controlPoint the point to apply the tags on
   * @param tags the tags to apply
   */
  public static void applyTagsOnPoint(BControlPoint controlPoint, List<Tag> tags) {
    // A failed merge is only logged. The point keeps the tags it already had.
    boolean success = controlPoint.tags().merge(tags);
    if (!success)
      logger.warning(() -> "could not apply tags to point " + controlPoint.getName());
  }

  /**
   * Decode the normal text representation of facets into a real instance of {@link BFacets}
   *
   * @param metric the metric to read the facets string from
   * @return the decoded facets, if present and decodable
   */
  public static Optional<BFacets> decodeFacetsString(Metric metric) {
    Optional<String> facetsStringOpt = extractFacetsString(metric);
    if (!facetsStringOpt.isPresent())
      return Optional.empty();

    try {
      // A malformed facets string is dropped without logging, and the caller gets no facets.
      return Optional.of(BFacets.make(facetsStringOpt.get()));
    } catch (IOException e) {
      return Optional.empty();
    }
  }

  /**
   * Make numeric facets from the given metric.
   *
   * @param metric the Metric with property set containing the units
   * @return the bfacets
   */
  public static Optional<BFacets> makeNumericFacets(Metric metric) {
    // min, max and precision are all required, and if any is missing or mistyped no facets are
    // made. Only the unit is optional.
    Optional<PropertySet> facetsPropertySet = extractFacetsPropertySet(metric);
    if (!facetsPropertySet.isPresent())
      return Optional.empty();

    Optional<Double> minValueOptional = extractValueFromPropertySet(facetsPropertySet.get(), "min", PropertyDataType.Double);
    if (!minValueOptional.isPresent())
      return Optional.empty();
    double minValue = minValueOptional.get();

    Optional<Double> maxValueOptional = extractValueFromPropertySet(facetsPropertySet.get(), "max", PropertyDataType.Double);
    if (!maxValueOptional.isPresent())
      return Optional.empty();
    double maxValue = maxValueOptional.get();

    Optional<Integer> precisionValueOptional = extractValueFromPropertySet(facetsPropertySet.get(), "precision", PropertyDataType.Int32);
    if (!precisionValueOptional.isPresent())
      return Optional.empty();
    int precisionValue = precisionValueOptional.get();

    // Null when "units" or its "unitName" is missing or mistyped.
    BUnit unit = extractUnit(facetsPropertySet.get());
    logger.finer(() -> " extracted units  min: " + minValue + " max: " + maxValue + " precision " + precisionValue + "unit " + unit);

    return Optional.of(BFacets.makeNumeric(unit, precisionValue, minValue, maxValue));
  }

  /**
   * Given the property set, try to fetch the property of the given name and extract the value as
   * expected for the given property data type
   *
   * @param propertySet the property set to search in
   * @param propertyName the name of the property value to extract
   * @param propertyDataType the expected data type of the value for the given propertyName
   * @return an Optional containing the extracted value e.g. a double
   */
  private static <T> Optional<T> extractValueFromPropertySet(PropertySet propertySet, String propertyName,
      PropertyDataType propertyDataType) {
    if (null == propertySet) {
      return Optional.empty();
    }

    PropertyValue propertyValue = propertySet.get(propertyName);
    if (null == propertyValue) {
      return Optional.empty();
    }
    return extractValueFromPropertyValue(propertyValue, propertyDataType);
  }

  /**
   * Extract unit from the given property set.
   * <p>
   * The expected format has a value named "units" and is a {@link PropertySet}. This property set
   * below units has a property by the name "unitName", which is the value we
   * are looking for. The String is used to resolve the unit by a call to {@link BUnit#getUnit(String)}.
   *
   * @param facetsPropertySet the facets metric property set containing the units information
   * @return the resolved unit, if present and resolveable
   */
  private static BUnit extractUnit(PropertySet facetsPropertySet) {
    // Expects the nested shape facets -> units (PropertySet) -> unitName (String). Any deviation
    // yields null rather than an error.
    PropertyValue unitsProperty = facetsPropertySet.get("units");
    if (null == unitsProperty)
      return null;

    Optional<PropertySet> unitsPropertySetOptional = extractValueFromPropertyValue(unitsProperty, PropertyDataType.PropertySet);
    if (!unitsPropertySetOptional.isPresent())
      return null;

    PropertySet units = unitsPropertySetOptional.get();
    PropertyValue unitsNameProperty = units.get("unitName");
    if (null == unitsNameProperty)
      return null;

    Optional<String> unitsNameOptional = extractValueFromPropertyValue(unitsNameProperty, PropertyDataType.String);
    if (!unitsNameOptional.isPresent())
      return null;

    BUnit unit = BUnit.getUnit(unitsNameOptional.get());
    logger.finest(() -> " extracted unit " + unit);
    return unit;
  }

  /**
   * Extract the writable property of the given metric.
   *
   * @param metric the metric to inspect the writable property of
   * @return the writable flag, if present
   */
  public static Optional<Boolean> extractWritableFlag(Metric metric) {
    PropertySet metricProperties = metric.getProperties();
    return extractValueFromPropertySet(metricProperties, "writable", PropertyDataType.Boolean);
  }

  /**
   * Extract the point type flag from the property set
   *
   * @param metric the metric to inspect the point type property of
   * @return the point type flag, if present
   */
  public static Optional<BSparkplugBPointTypeEnum> extractPointTypeFlag(Metric metric) {
    PropertySet metricProperties = metric.getProperties();
    // A metric with no properties, or only empty ones, has no point type.
    if (null == metricProperties || metricProperties.isEmpty())
      return Optional.empty();

    Optional<String> typeStringOptional = extractValueFromPropertySet(metricProperties, "pointtype", PropertyDataType.String);
    if (typeStringOptional.isPresent())
      return Optional.of(BSparkplugBPointTypeEnum.make(typeStringOptional.get()));
    else
      return Optional.empty();
  }

  /**
   * Make boolean facets from the given metric
   *
   * @param metric the metric to read the values from
   * @return the boolean facets, if true and false texts are present
   */
  public static Optional<BFacets> makeBooleanFacets(Metric metric) {
    Optional<PropertySet> facetsPropertySet = extractFacetsPropertySet(metric);
    if (!facetsPropertySet.isPresent())
      return Optional.empty();

    Optional<String> trueText = extractValueFromPropertySet(facetsPropertySet.get(), "trueText", PropertyDataType.String);
    if (!trueText.isPresent())
      return Optional.empty();

    Optional<String> falseText = extractValueFromPropertySet(facetsPropertySet.get(), "falseText", PropertyDataType.String);
    if (!falseText.isPresent())
      return Optional.empty();

    return Optional.of(BFacets.makeBoolean(trueText.get(), falseText.get()));
  }

  /**
   * Make the enum facets for an enum point. Read the enum range from the Payload.propertySet field Payload might contain multiple enum values. each
   * enum value consists of a name and an ordinal value. The name will be used for the list of enum values and the ordinal will be used as value for the enum.
   *
   * @param metric the SparkplugB payload containing the facets for the enum point
   * @return a BFacets instance fully configured, if the given metric contains facets
   */
  public static Optional<BFacets> makeEnumFacets(Metric metric) {
    Optional<PropertySet> facetsPropertySet = extractFacetsPropertySet(metric);
    if (!facetsPropertySet.isPresent())
      return Optional.empty();

    Optional<List<PropertySet>> enumListOptional =
        extractValueFromPropertySet(facetsPropertySet.get(), "enumRange", PropertyDataType.PropertySetList);
    if (!enumListOptional.isPresent())
      return Optional.empty();
    List<PropertySet> enumList = enumListOptional.get();
    // tags and ordinals are filled in step, so index i of both lists describes the same enum
    // entry.
    List<String> tags = new ArrayList<>();
    List<Integer> ordinals = new ArrayList<>();
    enumList.stream().forEach(propertySet -> {
      propertySet.getPropertyMap().entrySet().stream().forEach(entry -> {
        String key = entry.getKey();
        PropertyValue property = entry.getValue();
        // Each entry's key is the enum tag and its value is the ordinal. Ordinals are truncated by
        // intValue(), so 2.9 becomes 2.
        Optional<Number> valueOptional = extractValueFromPropertyValue(property, property.getType());
        valueOptional.ifPresent(value -> {
          tags.add(key);
          ordinals.add(value.intValue());
        });
      });
    });
    // An empty "enumRange" list still gives enum facets, with an empty range, not
    // Optional.empty().
    BEnumRange enumRange = BEnumRange.make(ordinals.stream().mapToInt(Integer::intValue).toArray(), tags.toArray(new String[0]));
    return Optional.of(BFacets.makeEnum(enumRange));
  }

  public static <T> Optional<T> extractValueFromPropertyValue(PropertyValue propertyValue, PropertyDataType propertyDataType) {
    // The type must match exactly, with no widening. For example, a "precision" sent as Int64
    // instead of Int32 is rejected, and that makes makeNumericFacets return empty.
    if (propertyValue.getType() != propertyDataType) {
      logger.warning(() -> "given property type " + propertyDataType + " does not match expected " + propertyValue.getType());
      return Optional.empty();
    }
    try {
      @SuppressWarnings("unchecked")
      T value = (T) propertyDataType.getClazz().cast(propertyValue.getValue());
      // A matching type that carries a null value gives an empty Optional rather than a null.
      return Optional.ofNullable(value);
    } catch (Exception e) {
      logger.warning(() -> " could not extract value from sparkplugb property" + propertyValue + " because of " + e);
      e.printStackTrace();
      return Optional.empty();
    }
  }

  /**
   * "facets" may hold either a PropertySet (used by the make*Facets methods) or a String (used by
   * decodeFacetsString). A metric carries only one of the two, and the other extractor returns
   * empty.
   */
  public static Optional<PropertySet> extractFacetsPropertySet(Metric metric) {
    PropertySet metricProperties = metric.getProperties();
    if (metricProperties != null) {
      PropertyValue facetsContainer = metricProperties.get("facets");
      if (null == facetsContainer)
        return Optional.empty();
      if (facetsContainer.getType() != PropertyDataType.PropertySet)
        return Optional.empty();
      PropertySet facets = (PropertySet) facetsContainer.getValue();
      return Optional.ofNullable(facets);
    }
    return Optional.empty();
  }

  /**
   * Helper method to extract the text representation for facets, that must be embedded in the SparkplugB message as a string by the remote end.
   *
   * @param metric to read the values from
   * @return an optional with the string representation of the facets, if a string representation was found in the metric
   */
  public static Optional<String> extractFacetsString(Metric metric) {
    PropertySet metricProperties = metric.getProperties();
    if (metricProperties != null) {
      PropertyValue facetsContainer = metricProperties.get("facets");
      if (null == facetsContainer)
        return Optional.empty();
      if (facetsContainer.getType() != PropertyDataType.String)
        return Optional.empty();
      String facets = (String) facetsContainer.getValue();
      return Optional.ofNullable(facets);
    }
    return Optional.empty();
  }

  /**
   * Make a status value from the given metric.
   *
   * @param point the point to extract the facets from
   * @param metric the metric with the value
   * @return the corresponding StatusValue
   */
  public static Optional<BStatusValue> makeStatusValueFromMetric(BControlPoint point, Metric metric) {
    try {
      BStatus status;//FIXME make this more detailed if some other status flags are present.
      if (metric.getIsNull())
        status = BStatus.nullStatus;
      else
        status = BStatus.ok;
      if (SparkplugBUtils.isBoolean(point)) {
        // A null metric becomes false, 0 or "" with nullStatus rather than being skipped. A
        // payload value of the wrong Java type throws ClassCastException, which the catch below
        // turns into an empty result.
        boolean boolValue = metric.getIsNull() ? false : (Boolean) metric.getValue();
        return Optional.of(new BStatusBoolean(boolValue, status));
      } else if (SparkplugBUtils.isNumeric(point)) {
        // null metrics get 0 instead of NaN
        double doubleValue = metric.getIsNull() ? 0 : convertSparkplugBNumericValuesToDouble(metric.getDataType().toIntValue(), metric.getValue());
        return Optional.of(new BStatusNumeric(doubleValue, status));
      } else if (SparkplugBUtils.isEnum(point)) {
        // Enum points take their range from the point's own "range" facet, so the facets must be
        // set before values arrive. The local status above is not used here; the enum path works
        // out its own.
        BEnumRange enumRange = (BEnumRange) point.getFacets().get("range");
        return makeEnumStatusValueFromMetric(metric, enumRange);
      } else if (SparkplugBUtils.isString(point)) {
        String stringValue = metric.getIsNull() ? "" : (String) metric.getValue();
        return Optional.of(new BStatusString(stringValue, status));
      }
    } catch (Exception e) {
      logger.warning(() -> "failed to make value from metric " + metric + " because of " + e);
    }
    return Optional.empty();
  }

  public static Optional<BStatusValue> makeEnumStatusValueFromMetric(Metric metric, BEnumRange enumRange) {
    Optional<BDynamicEnum> enumOptional = convertSparkplugBValueToEnum(metric.getDataType().toIntValue(), metric.getValue(), enumRange);
    if (!enumOptional.isPresent())
      return Optional.empty();

    // sparkplugb currently use UINT16 as backing type for an enum

    BStatus status;
    if (metric.getIsNull())
      status = BStatus.nullStatus;
    else
      status = BStatus.ok;
    return Optional.of(new BStatusEnum(enumOptional.get(), status));
  }

  /**
   * Tahu boxes unsigned types in the next wider Java type: UInt8 as Short, UInt16 as Integer,
   * UInt32 as Long and UInt64 as BigInteger. The casts below follow that. Any other data type
   * leaves the result as NaN.
   */
  public static double convertSparkplugBNumericValuesToDouble(int dataTypeOrdinal, Object value) {
    double doubleValue = Double.NaN;
    switch (SparkplugBDataType.fromInteger(dataTypeOrdinal)) {
      case Int8:
        doubleValue = (Byte) value;
        break;
      case Int16:
        doubleValue = (Short) value;
        break;
      case Int32:
        doubleValue = (Integer) value;
        break;
      case Int64:
        doubleValue = (Long) value;
        break;
      case UInt8:
        doubleValue = (Short) value;
        break;
      case UInt16:
        doubleValue = (Integer) value;
        break;
      case UInt32:
        doubleValue = (Long) value;
        break;
      case UInt64:
        // Above 2^53 the double loses precision. For example, 2^53 + 1 becomes 2^53.
        doubleValue = ((BigInteger) value).doubleValue();
        break;
      case Float:
        doubleValue = (Float) value;
        break;
      case Double:
        doubleValue = (Double) value;
        break;

      default:
        break;
    }
    return doubleValue;
  }

  /**
   * Only UInt16 ordinals and String tags are converted. Every other data type gives an empty
   * result. A null value maps to BDynamicEnum.DEFAULT whatever the data type is.
   */
  public static Optional<BDynamicEnum> convertSparkplugBValueToEnum(int dataTypeOrdinal, Object value, BEnumRange enumRange) {
    // handle null value. Use default enum.
    if (value == null) {
      return Optional.of(BDynamicEnum.DEFAULT);
    }
    // handle sparkplug specific enums
    SparkplugBDataType dataType = SparkplugBDataType.fromInteger(dataTypeOrdinal);
    if (dataType == SparkplugBDataType.UInt16) {
      int enumOrdinal = (int) value;
      // explicitly create enum based on ordinal value.
      return Optional.of(BDynamicEnum.make(enumOrdinal, enumRange));
    } else if (dataType == SparkplugBDataType.String) {

      String enumTag = (String) value;
      // The tag is looked up in the range taken from the point's facets, so the sender must use
      // the same tag names.
      return Optional.of(BDynamicEnum.make(enumRange.tagToOrdinal(enumTag), enumRange));
    } else {
      return Optional.empty();
    }

  }

  /**
   * Extract tags from the given sparkplugb metric's properties. Look for a property set called "meta", as the tags are expected in a sub property set. Then
   * extract all tags and their key and add the respective {@link Tag} to the list that is to be returned.
   *
   * @param metric the metric that may contain tags as part of its property set.
   * @return the list of extracted tags from the metric. Empty list, if no tags are present
   */
  public static List<Tag> extractTagsFromMetric(Metric metric) {
    PropertySet metricProperties = metric.getProperties();
    // Tags are read only from a "meta" PropertySet. A missing or empty "meta" gives an empty list,
    // never null.
    Optional<PropertySet> propertySetOptional = extractValueFromPropertySet(metricProperties, "meta", PropertyDataType.PropertySet);
    if (propertySetOptional.isPresent() && !propertySetOptional.get().isEmpty()) {
      PropertySet propertySet = propertySetOptional.get();
      return propertySet.entrySet().stream().map(entry -> createTagFromSparkplugB(entry.getKey(), entry.getValue().getValue(), entry.getValue().getType()))
          .collect(Collectors.toList());
    } else
      return new ArrayList<>();

  }

  /**
   * Returns null for data types that are not listed, such as nested property sets. Unknown becomes
   * a marker tag with no value.
   */
  public static Tag createTagFromSparkplugB(String tagName, Object value, PropertyDataType propertyDataType) {
    switch (propertyDataType) {

      case Int8:
      case Int16:
      case Int32:
        return Tag.newTag(tagName, ((Number) value).intValue());
      case Int64:
        return Tag.newTag(tagName, (long) value);
      case UInt8:
      case UInt16:
        return Tag.newTag(tagName, ((Number) value).intValue());
      case UInt32:
        return Tag.newTag(tagName, (long) value);
      case UInt64:
        return Tag.newTag(tagName, ((BigInteger) value).longValue());
      case Float:
        return Tag.newTag(tagName, (float) value);
      case Double:
        return Tag.newTag(tagName, (double) value);
      case Boolean:
        return Tag.newTag(tagName, (boolean) value);
      case String:
        return Tag.newTag(tagName, (String) value);
      case Unknown:
        return Tag.newTag(tagName);
      default:
        return null;

    }
  }

  /**
   * Update point value from birth.
   *
   * @param existingPoint the point to write the metric value into as read value
   * @param metric the metric with the new value
   */
  public static void updatePointValueFromBirth(BControlPoint existingPoint, Metric metric) {
    // Uses the same conversion as data messages, so null metrics set nullStatus with default
    // values.
    Optional<BStatusValue> statusValueOptional = SparkplugBImportUtil.makeStatusValueFromMetric(existingPoint, metric);
    if (!statusValueOptional.isPresent()) {
      logger.warning(() -> "failed to update point value from metric " + metric);
      return;
    }
    BStatusValue statusValue = statusValueOptional.get();
    logger.finest(() -> "status value " + statusValue + " for point " + existingPoint.getName());
    BAbstractProxyExt proxy = existingPoint.getProxyExt();
    // Points whose proxy extension is not a SparkplugB extension keep their old value.
    if (proxy instanceof BSparkplugBPointExtension) {
      ((BSparkplugBPointExtension) proxy).readOk(statusValue);
    } else {
      logger.warning(() -> "Point can not be updated from NBIRTH certificate because it does not have a proxy ext " + existingPoint.getName());
    }
  }

  /**
   * Updates point values based on metrics in a {@link org.eclipse.tahu.message.model.SparkplugBPayload}
   * 
   * @param payload the payload containing the metrics
   * @param dataPoints the points of the edge node by metric name
   */
  public static void updateDataPointValues(SparkplugBPayload payload, Map<String, BControlPoint> dataPoints) {
    
//TODO    1) Add handling of bdSeq -> update device/node sequence
  
    logger.finest(() -> "Received NDATA " + payload);
    List<Metric> metrics = payload.getMetrics();
    logger.finest(() -> "Found datapoints in edge node " + dataPoints.size());
    metrics.stream().forEach(metric -> {
      logger.finest(() -> "Process cov metric " + metric);
      // skip bdSeq and node control metrics, they are no data points
      String pointName = metric.getName();
      // Names are compared exactly and case-sensitively, so only these three control metrics are
      // skipped.
      if (ignoreMetricByName(pointName)) {
        return;
      }
      // A metric with no matching point gives null here, and updatePointValue ignores it.
      BControlPoint controlPoint = dataPoints.get(pointName);
      logger.finest(() -> "Found control point for cov " + controlPoint);
      updatePointValue(metric, controlPoint);
    });
  }

  /**
   * @param pointName the metric name to check
   * @return true if the metric needs to be ignored (bdSeq, or other special NCMD metrics like Reboot and Rebirth
   */
  public static boolean ignoreMetricByName(String pointName) {
    if (pointName.equals("bdSeq") || pointName.equals("Node Control/Rebirth") || pointName.equals("Node Control/Reboot"))
      return true;
    return false;
  }

  public static void updatePointValue(Metric metric, BControlPoint controlPoint) {
    if (null != controlPoint) {
      BAbstractProxyExt proxy = controlPoint.getProxyExt();
      logger.finest(() -> "proxy of control point " + proxy);
      if (proxy instanceof BSparkplugBPointExtension) {
        BSparkplugBPointExtension sparkplugbProxy = (BSparkplugBPointExtension) proxy;
        // A disabled extension drops incoming values without logging.
        if (!sparkplugbProxy.getEnabled()) {
          return;
        }

        // TODO if is NBIRTH / DBIRTH -> updateWriteStatus(proxy);
        sparkplugbProxy.updatePointBasedOnMetric(metric);

      }
    }
  }

  /**
   * Helper method to navigate up the object graph. Go up in the hierarchy of Niagara components and search. We expect, that the found parent must be of
   * class cls.
   *
   * @param <T> the generic type
   * @param start the node from which to start the search for the given cls
   * @param cls the cls to search in the hierarchy, if there are found nodes to navigate up to
   * @return the found parent, or null if none is found
   */
  public static <T> T findParent(BComponent start, Class<T> cls) {
    if (start == null)
      return null;
    // A component that is not mounted in a component space has no parents to search.
    if (start.getComponentSpace() == null)
      return null;
    // The search stops at the space root, so the root itself is never returned.
    if (start == start.getComponentSpace().getRootComponent())
      return null;
    BComplex parent = start.getParent();
    // The unchecked cast is guarded by isInstance. A parent that is not a BComponent, such as a
    // struct, ends the search with null.
    if (cls.isInstance(parent))
      return (T) parent;
    else if (parent instanceof BComponent)
      return findParent((BComponent) parent, cls);
    return null;
  }

  public static void configureNumericPoint(BSparkplugBDiscoveryPoint discoveryPoint, BControlPoint point) {

    // The discovery value must be a BDouble. Likewise, point must be a BNumericWritable when the
    // discovery point is writable and a BNumericPoint otherwise, or the casts below throw.
    BDouble value = (BDouble) discoveryPoint.getValue();
    double doubleValue = value.getDouble();

    if (discoveryPoint.getIsWritable()) {
      ((BNumericWritable) point).set(value);
    } else {
      ((BNumericPoint) point).setOut(new BStatusNumeric(doubleValue, BStatus.ok));
    }
    // Facets are copied only after the value has been written to the point.
    point.setFacets(discoveryPoint.getFacets());

    //set proxy ext.
    BSparkplugBNumericPointExt ext = new BSparkplugBNumericPointExt();
    // A separate status instance from the one given to the point, so the point and the extension
    // do not share a value object.
    BStatusNumeric statusNumeric = new BStatusNumeric(doubleValue, BStatus.ok);
    // The numeric extension gets its data type straight from the discovery point.
    ext.setDataType(discoveryPoint.getPointExtensionType());
    ext.setReadValue(statusNumeric);
    ext.setStatus(BStatus.ok);
    ext.setImportName(discoveryPoint.getImportName());

    // The proxy extension is attached last, once the extension is fully set up.
    point.setProxyExt(ext);
  }

  public static void configureBooleanPoint(BSparkplugBDiscoveryPoint discoveryPoint, BControlPoint point) {
    // As with numeric points, the value type and the point's writable or plain class must match
    // the discovery point.
    BBoolean value = (BBoolean) discoveryPoint.getValue();
    boolean boolValue = value.getBoolean();
    BStatusBoolean statusBoolean = new BStatusBoolean(boolValue, BStatus.ok);
    if (discoveryPoint.getIsWritable()) {
      ((BBooleanWritable) point).set(BBoolean.make(boolValue));
    } else {
      ((BBooleanPoint) point).setOut(statusBoolean);
    }
    point.setFacets(discoveryPoint.getFacets());

    BSparkplugBBooleanPointExt ext = new BSparkplugBBooleanPointExt();
    // newCopy keeps the extension's read value separate from the point's out value.
    ext.setReadValue((BStatusBoolean) statusBoolean.newCopy());
    ext.setStatus(BStatus.ok);
    ext.setImportName(discoveryPoint.getImportName());

    point.setProxyExt(ext);
  }

  public static void configureEnumPoint(BSparkplugBDiscoveryPoint discoveryPoint, BControlPoint point) {
    // For enums the discovery value is a whole BStatusEnum, not a bare value.
    BStatusEnum statusEnum = (BStatusEnum) discoveryPoint.getValue();
    BDynamicEnum value = statusEnum.getValue();

    if (discoveryPoint.getIsWritable()) {
      ((BEnumWritable) point).set(value);
    } else {
      ((BEnumPoint) point).setOut((BStatusEnum) statusEnum.newCopy());
    }
    point.setFacets(discoveryPoint.getFacets());


    //set proxy ext.
    BSparkplugBEnumPointExt ext = new BSparkplugBEnumPointExt();
    ext.setReadValue((BStatusEnum) statusEnum.newCopy());
    ext.setStatus(BStatus.ok);
    // The enum extension's data type is rebuilt from the ordinal of the discovery point's
    // extension type.
    ext.setDataType(SparkplugBEnumUtil.makeEnumTypeFromOrdinal(discoveryPoint.getPointExtensionType().getOrdinal()));
    ext.setImportName(discoveryPoint.getImportName());
    point.setProxyExt(ext);
  }

  public static void configureStringPoint(BSparkplugBDiscoveryPoint discoveryPoint, BControlPoint point) {
    BString value = (BString) discoveryPoint.getValue();
    String strValue = value.getString();
    BStatusString statusString = new BStatusString(strValue, BStatus.ok);
    if (discoveryPoint.getIsWritable()) {
      ((BStringWritable) point).set(BString.make(strValue));
    } else {
      ((BStringPoint) point).setOut(statusString);
    }
    point.setFacets(discoveryPoint.getFacets());

    //set proxy ext.
    BSparkplugBStringPointExt ext = new BSparkplugBStringPointExt();
    // The string extension, like the boolean one, gets no data type here.
    ext.setReadValue((BStatusString) statusString.newCopy());
    ext.setStatus(BStatus.ok);
    ext.setImportName(discoveryPoint.getImportName());

    point.setProxyExt(ext);
  }

}
