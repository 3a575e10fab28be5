package com.norlaria.niagarasparkplugb.util;

/**
 * The Sparkplug B data types the module exports and imports. The int values are the Sparkplug B
 * type codes, the same as those of Tahu's MetricDataType, so a code can be passed to
 * MetricDataType.fromInteger and back.
 */
public enum SparkplugBDataType {

    /** Any code that is not one of the types below. */
    Unknown(0),
    Int8(1),
    Int16(2),
    Int32(3),
    Int64(4),
    UInt8(5),
    UInt16(6),
    UInt32(7),
    UInt64(8),
    Float(9),
    Double(10),
    Boolean(11),
    String(12);

    private final int intValue;

    SparkplugBDataType(int intValue) {
        this.intValue = intValue;
    }

    /**
     * @return the Sparkplug B type code
     */
    public int toIntValue() {
        return intValue;
    }

    /**
     * @param intValue a Sparkplug B type code
     * @return the matching data type, Unknown for a code without one (never null, so the result
     *         can be switched on)
     */
    public static SparkplugBDataType fromInteger(int intValue) {
        for (SparkplugBDataType dataType : values()) {
            if (dataType.intValue == intValue) {
                return dataType;
            }
        }
        return Unknown;
    }
}
