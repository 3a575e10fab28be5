/*
 * Defines a frozen Niagara enum with two values, bFormat at ordinal 0 and tag at ordinal 1, with
 * bFormat as DEFAULT. The private constructor keeps these the only instances. Both make methods
 * resolve values through the range of bFormat, either by ordinal or by tag name.
 */
package com.norlaria.niagarasparkplugb.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The annotation gives no defaultValue, while the DEFAULT field below is bFormat, the ordinal 0
 * entry.
 */
@NiagaraType
@NiagaraEnum(range = {
                        @Range(value="bFormat", ordinal = BSparkplugBPointDescriptorNameTypeEnum.B_FORMAT),
                        @Range(value="tag", ordinal = BSparkplugBPointDescriptorNameTypeEnum.TAG),
                     })

public final class BSparkplugBPointDescriptorNameTypeEnum extends BFrozenEnum {
    //----------------------------------------------------------------
    // Public Static Fields
    //----------------------------------------------------------------
    public final static int B_FORMAT = 0;
    // Ordinals are shared by the annotation ranges and the instances, so they must stay distinct.
    public final static int TAG = 1;

    //----------------------------------------------------------------
    // Factory Methods
    //----------------------------------------------------------------

    public static BSparkplugBPointDescriptorNameTypeEnum make(int ordinal)
    {
        // Resolves by ordinal, for example make(0) returns bFormat and make(1) returns tag.
        return (BSparkplugBPointDescriptorNameTypeEnum) bFormat.getRange().get(ordinal, false);
    }

    public static BSparkplugBPointDescriptorNameTypeEnum make(String tag)
    {
        // The string is matched against the @Range values bFormat and tag, so make("tag") returns
        // the tag instance.
        return (BSparkplugBPointDescriptorNameTypeEnum) bFormat.getRange().get(tag);
    }

    //----------------------------------------------------------------
    // Enum Constructors
    //----------------------------------------------------------------

    private BSparkplugBPointDescriptorNameTypeEnum(int ordinal)  { super(ordinal); } 

    //----------------------------------------------------------------
    // Enum Ranges
    //----------------------------------------------------------------

    public final static BSparkplugBPointDescriptorNameTypeEnum bFormat = new BSparkplugBPointDescriptorNameTypeEnum(B_FORMAT);
    public final static BSparkplugBPointDescriptorNameTypeEnum tag = new BSparkplugBPointDescriptorNameTypeEnum(TAG);

    //----------------------------------------------------------------
    // Public Static Property Values
    //----------------------------------------------------------------

     public final static BSparkplugBPointDescriptorNameTypeEnum DEFAULT = bFormat;
    //----------------------------------------------------------------
    // Type
    //----------------------------------------------------------------
    
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSparkplugBPointDescriptorNameTypeEnum.class);
}
