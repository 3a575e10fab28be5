package com.norlaria.niagarasparkplugb.point;

import com.norlaria.niagarasparkplugb.util.SparkplugBEnumUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Sparkplug B point extension that provides boolean data type values.
 */

@NiagaraType
@NiagaraProperty( name = "dataType", type = "BDynamicEnum",
    defaultValue = "SparkplugBEnumUtil.makeBooleanTypes()",
    flags = Flags.READONLY, override = true )
public class BSparkplugBBooleanPointExt
    extends BSparkplugBPointExtension
{
  /**
   * Flags.READONLY keeps the boolean data type fixed. The numeric and enum exts
   * register theirs with 0.
   */
  public static final Property dataType = newProperty( Flags.READONLY, SparkplugBEnumUtil.makeBooleanTypes(), null  );

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType( BSparkplugBBooleanPointExt.class );
  
  /**
   * Uses the boolean conversion and, unlike the numeric and enum exts, passes no data type
   * ordinal.
   */
  @Override
  protected Object getConvertedValue(BValue value) {
    return SparkplugBExportUtil.getConvertedBooleanValue(value);
  }

}
