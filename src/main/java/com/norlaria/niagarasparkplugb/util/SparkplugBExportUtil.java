package com.norlaria.niagarasparkplugb.util;

import com.norlaria.niagarasparkplugb.enums.BSparkplugBMetaModeEnum;
import com.norlaria.niagarasparkplugb.enums.BSparkplugBPointDescriptorNameTypeEnum;
import com.norlaria.niagarasparkplugb.enums.BSparkplugBPointTypeEnum;
import com.norlaria.niagarasparkplugb.export.BSparkplugBDeviceDescriptor;
import com.norlaria.niagarasparkplugb.export.BSparkplugBPointDescriptor;
import com.norlaria.niagarasparkplugb.export.BSparkplugBPointDescriptorProperties;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;

import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;

/**
 * Static helpers for the edge node side: decoding payloads, converting Niagara values to the Java
 * classes Tahu expects for a Sparkplug B type, and building birth metrics and their properties.
 * What is written here is read back by SparkplugBImportUtil on the host application side.
 */
public class SparkplugBExportUtil {

    /** Name of the system info metric of an NBIRTH sent with a meta mode other than none. */
    public static final String SYS_INFO_METRIC_NAME = "SysInfo";

    private static final String MODE = "mode";
    private static final String WRITABLE = "writable";
    private static final String DEVICES = "devices";

    private static final BigInteger UINT64_MAX = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    private static final Logger log = Logger.getLogger("emalyticsSparkplugB.util");

    private SparkplugBExportUtil() {
    }

    /**
     * Decodes a Sparkplug B payload.
     *
     * @return the payload, empty if the bytes are null or not a valid payload
     */
    public static Optional<SparkplugBPayload> parseSparkplugbPayload(byte[] bytes) {
        if (bytes == null) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(new SparkplugBPayloadDecoder().buildFromByteArray(bytes, null));
        } catch (Exception e) {
            log.fine(() -> "could not decode Sparkplug B payload because of " + e);
            return Optional.empty();
        }
    }

    /**
     * @return the metric "Node Control/Rebirth" = true, which asks an edge node for a new birth
     */
    public static Optional<Metric> makeRebirthCmd() {
        try {
            return Optional.of(new Metric.MetricBuilder(SparkplugBUtils.REBIRTH_PROPERTY_NAME, MetricDataType.Boolean, true)
                    .createMetric());
        } catch (SparkplugInvalidTypeException e) {
            log.warning(() -> "could not create rebirth command because of " + e);
            return Optional.empty();
        }
    }

    /**
     * Converts a numeric value (a BStatusNumeric or a BDouble) to the Java class of the given
     * Sparkplug B type: Byte, Short, Integer, Long, BigInteger, Float or Double. Integer types get
     * the value rounded and limited to their range (NaN becomes 0); unsigned types are boxed in
     * the next wider class as Tahu expects (UInt8 as Short, UInt16 as Integer, UInt32 as Long).
     * A type code that is not numeric gives a Double.
     */
    public static Object getConvertedNumericValue(BValue value, int dataTypeCode) {
        return convertNumber(getDouble(value), SparkplugBDataType.fromInteger(dataTypeCode));
    }

    /**
     * @return the Boolean of a BStatusBoolean or BBoolean, null for any other value
     */
    public static Object getConvertedBooleanValue(BValue value) {
        final BValue plain = plainValue(value);
        if (plain instanceof BBoolean) {
            return ((BBoolean) plain).getBoolean();
        }
        return null;
    }

    /**
     * @return the String of a BStatusString or BString, the text of any other value, null for
     *         none
     */
    public static Object getConvertedStringValue(BValue value) {
        final BValue plain = plainValue(value);
        if (plain instanceof BString) {
            return ((BString) plain).getString();
        }
        if (plain != null) {
            return plain.toString(null);
        }
        return null;
    }

    /**
     * Converts an enum value (a BStatusEnum or a BEnum): its tag for the type String, its ordinal
     * for a numeric type (an Integer for UInt16). Any other value gives null.
     */
    public static Object getConvertedEnumValue(BValue value, int dataTypeCode) {
        final BValue plain = plainValue(value);
        if (!(plain instanceof BEnum)) {
            return null;
        }
        final BEnum enumValue = (BEnum) plain;
        final SparkplugBDataType dataType = SparkplugBDataType.fromInteger(dataTypeCode);
        if (dataType == SparkplugBDataType.String) {
            return enumValue.getTag();
        }
        return convertNumber(enumValue.getOrdinal(), dataType);
    }

    /**
     * @return the property value, empty if Tahu refuses the value for the type
     */
    public static Optional<PropertyValue> makeSparkplugBPropertyValue(PropertyDataType type, Object value) {
        try {
            return Optional.of(new PropertyValue(type, value));
        } catch (SparkplugInvalidTypeException e) {
            log.warning(() -> "could not create property value " + value + " of type " + type + " because of " + e);
            return Optional.empty();
        }
    }

    /**
     * Builds the birth metrics of the point descriptors directly under the given export table or
     * device descriptor. Descriptors that are not valid or whose point is missing add nothing.
     *
     * @return a mutable list, so that further metrics can be added
     */
    public static List<Metric> createBirthMetrics(BComponent descriptorFolder, BSparkplugBMetaModeEnum mode) {
        final List<Metric> metrics = new ArrayList<>();
        for (BSparkplugBPointDescriptor descriptor : descriptorFolder.getChildren(BSparkplugBPointDescriptor.class)) {
            descriptor.buildBirthMetric(mode).ifPresent(metrics::add);
        }
        return metrics;
    }

    /**
     * Builds the system info metric of an NBIRTH: a String metric named SysInfo holding the edge
     * node id, with the properties pointtype (string), writable (false), mode, meta (the node's
     * tags) and devices (per device descriptor export name, whether it is online).
     *
     * @return the metric, empty for the mode none or if it cannot be built
     */
    public static Optional<Metric> createSysInfoCertificate(List<Tag> tags, String edgeNodeId,
            BSparkplugBDeviceDescriptor[] deviceDescriptors, BSparkplugBMetaModeEnum mode) {
        if (mode == null || mode.equals(BSparkplugBMetaModeEnum.none)) {
            return Optional.empty();
        }

        final PropertySet.PropertySetBuilder devicesBuilder = new PropertySet.PropertySetBuilder();
        if (deviceDescriptors != null) {
            for (BSparkplugBDeviceDescriptor deviceDescriptor : deviceDescriptors) {
                final String deviceName = deviceDescriptor.getExportName();
                if (deviceName.isEmpty()) {
                    continue;
                }
                final boolean online = deviceDescriptor.getStatus().isValid() && deviceDescriptor.getDeviceStatus().isValid();
                makeSparkplugBPropertyValue(PropertyDataType.Boolean, online)
                        .ifPresent(propValue -> devicesBuilder.addProperty(deviceName, propValue));
            }
        }

        final PropertySet.PropertySetBuilder propertySetBuilder = new PropertySet.PropertySetBuilder();
        makeSparkplugBPropertyValue(PropertyDataType.String, BSparkplugBPointTypeEnum.string.getTag())
                .ifPresent(propValue -> propertySetBuilder.addProperty(SparkplugBUtils.POINT_TYPE, propValue));
        makeSparkplugBPropertyValue(PropertyDataType.Boolean, false)
                .ifPresent(propValue -> propertySetBuilder.addProperty(WRITABLE, propValue));
        makeSparkplugBPropertyValue(PropertyDataType.String, createModeString(mode))
                .ifPresent(propValue -> propertySetBuilder.addProperty(MODE, propValue));
        makeSparkplugBPropertyValue(PropertyDataType.PropertySet, createTagPropertySet(tags))
                .ifPresent(propValue -> propertySetBuilder.addProperty(SparkplugBUtils.TAGS, propValue));
        makeSparkplugBPropertyValue(PropertyDataType.PropertySet, devicesBuilder.createPropertySet())
                .ifPresent(propValue -> propertySetBuilder.addProperty(DEVICES, propValue));

        try {
            return Optional.of(new Metric.MetricBuilder(SYS_INFO_METRIC_NAME, MetricDataType.String, edgeNodeId)
                    .properties(propertySetBuilder.createPropertySet())
                    .createMetric());
        } catch (SparkplugInvalidTypeException e) {
            log.warning(() -> "could not create system info metric because of " + e);
            return Optional.empty();
        }
    }

    /**
     * Makes the export name of a component: with the name type bFormat from the
     * pointDescriptorNameFormat (e.g. %parent.parent.name%_%displayName%), with the name type tag
     * from the value of the tag named in pointDescriptorNameTag (the component's name without
     * that tag). Slot name escapes ($xx) are decoded.
     */
    public static String getExportName(BSparkplugBPointDescriptorProperties descriptorProperties, BComponent component) {
        if (descriptorProperties.getPointDescriptorNameType().getOrdinal() == BSparkplugBPointDescriptorNameTypeEnum.TAG) {
            return getExportNameFromTag(descriptorProperties.getPointDescriptorNameTag(), component);
        }
        return toNormalSyntax(descriptorProperties.getPointDescriptorNameFormat().format(component));
    }

    /**
     * Gets the active priority level of a writable point: the highest priority input (in1 to
     * in16) whose status is not null, else 17 for fallback.
     *
     * @return the level, null if the point is null or not writable
     */
    public static Short getActiveLevel(BControlPoint point) {
        if (point == null || !point.isWritablePoint()) {
            return null;
        }
        for (short level = 1; level <= 16; level++) {
            final BValue input = point.get("in" + level);
            if (input instanceof BStatusValue && !((BStatusValue) input).getStatus().isNull()) {
                return level;
            }
        }
        if (point.get("fallback") instanceof BStatusValue) {
            return (short) 17;
        }
        return null;
    }

    /**
     * @return the text of the meta mode sent in the mode property, e.g. "addUpdate"
     */
    public static String createModeString(BSparkplugBMetaModeEnum mode) {
        return (mode == null ? BSparkplugBMetaModeEnum.none : mode).getTag();
    }

    /**
     * Creates one property per tag, named by the tag's qualified name (e.g. "hs:equip"): Boolean,
     * Int32, Double and String values keep their type, a marker tag becomes a property of type
     * Unknown without value, and any other value is sent as its string encoding. This is the
     * inverse of SparkplugBImportUtil.extractTagsFromMetric.
     */
    public static PropertySet createTagPropertySet(List<Tag> tags) {
        final PropertySet.PropertySetBuilder propertySetBuilder = new PropertySet.PropertySetBuilder();
        if (tags == null) {
            return propertySetBuilder.createPropertySet();
        }
        for (Tag tag : tags) {
            if (tag == null) {
                continue;
            }
            final String tagName = tag.getId().getQName();
            makeTagPropertyValue(tag.getValue())
                    .ifPresent(propValue -> propertySetBuilder.addProperty(tagName, propValue));
        }
        return propertySetBuilder.createPropertySet();
    }

    private static Optional<PropertyValue> makeTagPropertyValue(BIDataValue value) {
        if (value == null || isMarker(value)) {
            return makeSparkplugBPropertyValue(PropertyDataType.Unknown, null);
        }
        if (value instanceof BBoolean) {
            return makeSparkplugBPropertyValue(PropertyDataType.Boolean, ((BBoolean) value).getBoolean());
        }
        if (value instanceof BDouble) {
            return makeSparkplugBPropertyValue(PropertyDataType.Double, ((BDouble) value).getDouble());
        }
        if (value instanceof BString) {
            return makeSparkplugBPropertyValue(PropertyDataType.String, ((BString) value).getString());
        }
        if (value instanceof BInteger) {
            return makeSparkplugBPropertyValue(PropertyDataType.Int32, ((BInteger) value).getInt());
        }
        return makeSparkplugBPropertyValue(PropertyDataType.String, encode(value));
    }

    // A marker tag carries the value that Tag.newTag(name) gives.
    private static boolean isMarker(BIDataValue value) {
        return value.equals(Tag.newTag("marker").getValue());
    }

    private static String encode(BIDataValue value) {
        if (value instanceof BSimple) {
            try {
                return ((BSimple) value).encodeToString();
            } catch (IOException e) {
                // falls back to the display text
            }
        }
        if (value instanceof BObject) {
            return ((BObject) value).toString(null);
        }
        return String.valueOf(value);
    }

    private static String getExportNameFromTag(String tagName, BComponent component) {
        if (tagName != null && !tagName.isEmpty()) {
            try {
                final Id tagId = Tag.newTag(tagName).getId();
                if (component.tags().contains(tagId)) {
                    final BString value = SparkplugBUtils.getTagValue(component, tagId);
                    if (value != null) {
                        return value.getString();
                    }
                }
            } catch (RuntimeException e) {
                log.warning(() -> "could not read tag " + tagName + " of " + component.getSlotPath() + " because of " + e);
            }
        }
        return toNormalSyntax(component.getName());
    }

    // Decodes the $xx escapes of slot names; a text that is not validly escaped stays as it is.
    private static String toNormalSyntax(String text) {
        try {
            return SparkplugBUtils.toNormalSyntax(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static BValue plainValue(BValue value) {
        if (value instanceof BStatusValue) {
            return ((BStatusValue) value).getValueValue();
        }
        return value;
    }

    private static double getDouble(BValue value) {
        if (value instanceof BStatusNumeric) {
            return ((BStatusNumeric) value).getValue();
        }
        final BValue plain = plainValue(value);
        if (plain instanceof BDouble) {
            return ((BDouble) plain).getDouble();
        }
        return Double.NaN;
    }

    private static Object convertNumber(double value, SparkplugBDataType dataType) {
        switch (dataType) {
            case Int8:
                return (byte) limit(value, Byte.MIN_VALUE, Byte.MAX_VALUE);
            case Int16:
                return (short) limit(value, Short.MIN_VALUE, Short.MAX_VALUE);
            case Int32:
                return (int) limit(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
            case Int64:
                return Math.round(value);
            case UInt8:
                return (short) limit(value, 0, 255);
            case UInt16:
                return (int) limit(value, 0, 65_535);
            case UInt32:
                return limit(value, 0, 4_294_967_295L);
            case UInt64:
                return toUInt64(value);
            case Float:
                return (float) value;
            default:
                return value;
        }
    }

    // Rounds half up and limits to [min, max]; NaN gives 0.
    private static long limit(double value, long min, long max) {
        final long rounded = Math.round(value);
        return Math.max(min, Math.min(max, rounded));
    }

    private static BigInteger toUInt64(double value) {
        if (Double.isNaN(value) || value <= 0) {
            return BigInteger.ZERO;
        }
        if (Double.isInfinite(value)) {
            return UINT64_MAX;
        }
        final BigInteger rounded = new BigDecimal(value).setScale(0, RoundingMode.HALF_UP).toBigInteger();
        return rounded.min(UINT64_MAX);
    }
}
