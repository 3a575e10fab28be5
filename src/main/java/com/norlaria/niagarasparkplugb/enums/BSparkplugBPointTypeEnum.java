/*
 * Defines a frozen Niagara enum of four point kinds, numeric, bool, enumerated and string, at
 * ordinals 0 to 3, with numeric as DEFAULT. It also maps a control point to one of these kinds.
 * makePointTypeFromPoint tests the point with SparkplugBUtils predicates in a fixed order,
 * boolean, then numeric, then enum, then string. It returns the first kind that matches and falls
 * back to numeric when none does. The two make methods resolve values through the range of
 * numeric, by ordinal or by tag name.
 */
package com.norlaria.niagarasparkplugb.enums;

import com.norlaria.niagarasparkplugb.util.SparkplugBUtils;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(range = {
                        @Range(value="numeric", ordinal = BSparkplugBPointTypeEnum.NUMERIC),
                        @Range(value="bool", ordinal = BSparkplugBPointTypeEnum.BOOL),
                        @Range(value="enumerated", ordinal = BSparkplugBPointTypeEnum.ENUMERATED),
                        @Range(value="string", ordinal = BSparkplugBPointTypeEnum.STRING)
                     })
public final class BSparkplugBPointTypeEnum extends BFrozenEnum {
    //----------------------------------------------------------------
    // Public Static Fields
    //----------------------------------------------------------------
    public final static int NUMERIC = 0;
    // Ordinals feed both the annotation ranges and the instances below, so each must stay unique.
    public final static int BOOL = 1;
    public final static int ENUMERATED = 2;
    public final static int STRING = 3;

    //----------------------------------------------------------------
    // Factory Methods
    //----------------------------------------------------------------

    public static BSparkplugBPointTypeEnum make(int ordinal)
    {
        // Resolves by ordinal, for example make(3) returns the string instance.
        return (BSparkplugBPointTypeEnum) numeric.getRange().get(ordinal, false);
    }

    public static BSparkplugBPointTypeEnum make(String tag)
    {
        // Tags are the @Range values, so make("bool") returns bool and make("enumerated") returns
        // enumerated.
        return (BSparkplugBPointTypeEnum) numeric.getRange().get(tag);
    }

    //----------------------------------------------------------------
    // Enum Constructors
    //----------------------------------------------------------------

    private BSparkplugBPointTypeEnum(int ordinal)  { super(ordinal); } 

    //----------------------------------------------------------------
    // Enum Ranges
    //----------------------------------------------------------------

    public final static BSparkplugBPointTypeEnum numeric = new BSparkplugBPointTypeEnum(NUMERIC);
    public final static BSparkplugBPointTypeEnum bool = new BSparkplugBPointTypeEnum(BOOL);
    public final static BSparkplugBPointTypeEnum enumerated = new BSparkplugBPointTypeEnum(ENUMERATED);
    public final static BSparkplugBPointTypeEnum string = new BSparkplugBPointTypeEnum(STRING);

    //----------------------------------------------------------------
    // Public Static Property Values
    //----------------------------------------------------------------

     public final static BSparkplugBPointTypeEnum DEFAULT = numeric;
    //----------------------------------------------------------------
    // Type
    //----------------------------------------------------------------
    
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSparkplugBPointTypeEnum.class);

    public static BSparkplugBPointTypeEnum makePointTypeFromPoint(BControlPoint point)
    {
            // The order of checks decides the result when more than one predicate matches: a point
            // that passes both isBoolean and isNumeric is reported as bool.
            if (SparkplugBUtils.isBoolean(point)) {
                    return BSparkplugBPointTypeEnum.bool;
            }
            else if (SparkplugBUtils.isNumeric(point)) {
                    return BSparkplugBPointTypeEnum.numeric;
            }
            else if (SparkplugBUtils.isEnum(point)) {
                    return BSparkplugBPointTypeEnum.enumerated;
            }
            else if (SparkplugBUtils.isString(point)) {
                    return BSparkplugBPointTypeEnum.string;
            }
            else {
                    // A point that matches none of the four checks is reported as numeric, the
                    // DEFAULT, so the result alone does not show whether the point was numeric or
                    // unmatched.
                    return DEFAULT;
            }
    }
}
