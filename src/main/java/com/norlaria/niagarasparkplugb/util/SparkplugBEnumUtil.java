/*
 * Builds the BDynamicEnum values that Sparkplug B point extensions offer as dataType choices,
 * pairing SparkplugBDataType numbers with display tags. The no-argument methods pick a default:
 * Double for numeric and UInt16 for enum. The FromOrdinal variants select a caller-given ordinal
 * within the same range, and the Boolean and String ranges hold a single entry each.
 */
package com.norlaria.niagarasparkplugb.util;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;

/**
 * Utility functions to get proper dynamic enums
 **/
public class SparkplugBEnumUtil {

    /**
     * The constructor is private because the class only offers static methods.
     */
    private SparkplugBEnumUtil() {
    }

    public static BDynamicEnum makeNumericTypes() {
    	return makeNumericTypeFromOrdinal(SparkplugBDataType.Double.toIntValue());
    }
    
    public static BDynamicEnum  makeNumericTypeFromOrdinal(int ordinal) {
        // ordinals and tags are parallel arrays, so entry i of one labels entry i of the other,
        // and both must keep the same order and length.
        int[] ordinals = {SparkplugBDataType.Int8.toIntValue(), SparkplugBDataType.Int16.toIntValue(), SparkplugBDataType.Int32.toIntValue(), SparkplugBDataType.Int64.toIntValue(),
                          SparkplugBDataType.UInt8.toIntValue(), SparkplugBDataType.UInt16.toIntValue(), SparkplugBDataType.UInt32.toIntValue(), SparkplugBDataType.UInt64.toIntValue(),
                          SparkplugBDataType.Float.toIntValue(), SparkplugBDataType.Double.toIntValue()};
        String[] tags = {"Int8", "Int16", "Int32", "Int64","UInt8", "UInt16", "UInt32", "UInt64", "Float", "Double" };
		
        // Nothing here checks that ordinal is one of the listed ordinals.
        return BDynamicEnum.make(ordinal, BEnumRange.make(ordinals, tags));
    }


    public static BDynamicEnum makeBooleanTypes() {
        int[] ordinals = {SparkplugBDataType.Boolean.toIntValue() };
        String[] tags = {"Boolean"};
        return BDynamicEnum.make(SparkplugBDataType.Boolean.toIntValue(), BEnumRange.make(ordinals, tags));
    }

    public static BDynamicEnum makeStringTypes() {
        int[] ordinals = {SparkplugBDataType.String.toIntValue() };
        String[] tags = {"String"};
        return BDynamicEnum.make(SparkplugBDataType.String.toIntValue(), BEnumRange.make(ordinals, tags));
    }

    public static BDynamicEnum makeEnumTypes() {
    	return makeEnumTypeFromOrdinal(SparkplugBDataType.UInt16.toIntValue());
    }
    
    public static BDynamicEnum makeEnumTypeFromOrdinal(int ordinal) {
        // An enum point may carry its value as a String or as a UInt16.
        int[] ordinals = {SparkplugBDataType.String.toIntValue(), SparkplugBDataType.UInt16.toIntValue()};
        String[] tags = {"String", "UInt16"};
        return BDynamicEnum.make(ordinal, BEnumRange.make(ordinals, tags));
    }
}
