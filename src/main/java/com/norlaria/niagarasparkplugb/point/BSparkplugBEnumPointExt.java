/*
 * Maps a control point onto an enum-typed Sparkplug B metric. Incoming metrics are turned into
 * enum status values using the parent point's "range" facet. Values sent out are converted
 * according to the ordinal of the selected dataType.
 */
package com.norlaria.niagarasparkplugb.point;

import com.norlaria.niagarasparkplugb.BSparkplugBNetwork;
import com.norlaria.niagarasparkplugb.util.SparkplugBEnumUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBImportUtil;

import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

import org.eclipse.tahu.message.model.Metric;

@NiagaraType
@NiagaraProperty( name = "dataType", type = "BDynamicEnum",
defaultValue = "SparkplugBEnumUtil.makeEnumTypes()", override = true )
public class BSparkplugBEnumPointExt
  extends BSparkplugBPointExtension
{
  /**
   * Registered with flags 0, so unlike the boolean ext the data type can be changed by the user.
   */
  public static final Property dataType = newProperty( 0, SparkplugBEnumUtil.makeEnumTypes(), null );

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType( BSparkplugBEnumPointExt.class );

  private static final Lexicon LEX = BSparkplugBNetwork.LEX;

  private static final Logger log = Logger.getLogger("emalyticsSparkplugB.client");
  
  @Override
  public void updatePointBasedOnMetric( final Metric metric ) {
    // The enum range comes from the parent point's facets, so metric values are interpreted with
    // whatever range that point is configured with.
    final BEnumRange enumRange = (BEnumRange)this.getParentPoint().getFacets().get("range");

    final Optional<BStatusValue> statusValueOptional = SparkplugBImportUtil.makeEnumStatusValueFromMetric(metric, enumRange);

    // When no status value can be made from the metric, the point is marked as a read failure
    // using the lexicon's failedRead text, and the value is left unchanged.
    if(!statusValueOptional.isPresent()) {
      readFail( LEX.get( "SparkplugBPointExtension.failedRead") );
      log.warning(() -> "failed to read point value for " + this.getName() + " based on metric " + metric );
      return;
    }

    readOk( statusValueOptional.get() );
  }

  @Override
  protected Object getConvertedValue( BValue value )
  {
    return SparkplugBExportUtil.getConvertedEnumValue( value, this.getDataType().getOrdinal() );
  }

}
