/*
 * Defines a frozen Niagara enum with four values, none, add, addUpdate and clean, at ordinals 0 to
 * 3, with none as the default. The ordinal constants feed both the NiagaraEnum annotation and the
 * private constructor. The two make methods look values up through the range of the none instance.
 * Because the class is final and its constructor private, these four instances are the only ones,
 * so callers can compare by identity or by ordinal.
 */
package com.norlaria.niagarasparkplugb.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The defaultValue none here matches the DEFAULT field below, which is set to the none instance.
 */
@NiagaraType
@NiagaraEnum(
        range =
                {
                        @Range(value = "none", ordinal = BSparkplugBMetaModeEnum.NONE),
                        @Range(value = "add", ordinal = BSparkplugBMetaModeEnum.ADD),
                        @Range(value = "addUpdate", ordinal = BSparkplugBMetaModeEnum.ADD_UPDATE),
                        @Range(value = "clean", ordinal = BSparkplugBMetaModeEnum.CLEAN)
                },
        defaultValue = "none")
public final class BSparkplugBMetaModeEnum extends BFrozenEnum {
    //----------------------------------------------------------------
    // Public Static Fields
    //----------------------------------------------------------------
    public final static int NONE = 0;
    // Ordinals must stay distinct, because both the annotation ranges and the instances below are
    // built from these constants.
    public final static int ADD = 1;
    public final static int ADD_UPDATE = 2;
    public final static int CLEAN = 3;


    //----------------------------------------------------------------
    // Factory Methods
    //----------------------------------------------------------------

    public static BSparkplugBMetaModeEnum make(int ordinal)
    {
        // Looks the ordinal up in the shared range, so make(2) returns addUpdate; the second
        // argument, false, is passed through to the range lookup unchanged.
        return (BSparkplugBMetaModeEnum) none.getRange().get(ordinal, false);
    }

    public static BSparkplugBMetaModeEnum make(String tag)
    {
        // Matches against the @Range values, which equal the field names, so make("clean") returns
        // the clean instance.
        return (BSparkplugBMetaModeEnum) none.getRange().get(tag);
    }

    //----------------------------------------------------------------
    // Enum Constructors
    //----------------------------------------------------------------

    private BSparkplugBMetaModeEnum(int ordinal)  { super(ordinal); } 

    //----------------------------------------------------------------
    // Enum Ranges
    //----------------------------------------------------------------

    public final static BSparkplugBMetaModeEnum none = new BSparkplugBMetaModeEnum(NONE);
    public final static BSparkplugBMetaModeEnum add = new BSparkplugBMetaModeEnum(ADD);
    public final static BSparkplugBMetaModeEnum addUpdate = new BSparkplugBMetaModeEnum(ADD_UPDATE);
    public final static BSparkplugBMetaModeEnum clean = new BSparkplugBMetaModeEnum(CLEAN);
    //----------------------------------------------------------------
    // Public Static Property Values
    //----------------------------------------------------------------

     public final static BSparkplugBMetaModeEnum DEFAULT = none;
    //----------------------------------------------------------------
    // Type
    //----------------------------------------------------------------
    
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSparkplugBMetaModeEnum.class);
}
