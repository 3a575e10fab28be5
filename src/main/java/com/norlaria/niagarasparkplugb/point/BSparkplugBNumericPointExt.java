/*
 * Maps a control point onto a numeric Sparkplug B metric, converting outgoing values according to
 * the ordinal of the user-selectable dataType.
 */
package com.norlaria.niagarasparkplugb.point;

import com.norlaria.niagarasparkplugb.util.SparkplugBEnumUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty( name = "dataType", type = "BDynamicEnum",
defaultValue = "SparkplugBEnumUtil.makeNumericTypes()", override = true )
public class BSparkplugBNumericPointExt
  extends BSparkplugBPointExtension
{
  /**
   * Registered with flags 0, so the user can choose which numeric Sparkplug B type values are
   * converted to.
   */
  public static final Property dataType = newProperty( 0, SparkplugBEnumUtil.makeNumericTypes(), null );

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType( BSparkplugBNumericPointExt.class );

  @Override
  protected Object getConvertedValue( BValue value )
  {
    return SparkplugBExportUtil.getConvertedNumericValue( value, this.getDataType().getOrdinal() );
  }

}
