/*
 * Holds the settings for an offline buffer backed by a Niagara history: the history to write to,
 * how far back buffered records reach, and a marker of the last record sent. The class has no
 * behavior of its own and only exposes these values through generated getters and setters. Because
 * READONLY only blocks user edits, the marker can still be changed in code through
 * setLastSendRecordTimestamp.
 */
package com.norlaria.niagarasparkplugb.export;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

@NiagaraType

@NiagaraProperties
({
	// The default history config names the history "/station/SparkplugBHistory" with records of
	// the MetricRecord type given in the type spec. bufferLookBackTime defaults to 60 seconds,
	// cannot be negative and is displayed with seconds. lastSendRecordTimestamp starts at
	// BAbsTime.DEFAULT, so a fresh config reports that placeholder time until the setter is
	// called; it is also displayed with seconds.
	@NiagaraProperty(name = "historyConfig",
									 type = "BHistoryConfig",
									 defaultValue ="new BHistoryConfig(BHistoryId.make(\"/station/SparkplugBHistory\"), BTypeSpec.make(\"emalyticsSparkplugB\", \"MetricRecord\"))"),
	@NiagaraProperty(name = "bufferLookBackTime",
									 type = "BRelTime",
									 defaultValue = "BRelTime.makeSeconds(60)",
									 facets = @Facet("BFacets.make(BFacets.MIN, BRelTime.make(0), BFacets.SHOW_SECONDS, BBoolean.TRUE)")),
	@NiagaraProperty(name = "lastSendRecordTimestamp",
									 type = "BAbsTime",
									 defaultValue = "BAbsTime.DEFAULT",
									 flags = Flags.READONLY,
									 facets = @Facet("BFacets.make(BFacets.SHOW_SECONDS, BBoolean.TRUE)")
									)
})
public class BSparkplugBOfflineBufferConfig 
  extends BComponent 
{	
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  /**
   * The type for this BSparkplugBOfflineBufferConfig.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBOfflineBufferConfig#getType
   */  
  public static final Type TYPE = Sys.loadType(BSparkplugBOfflineBufferConfig.class);

  //////////////////////////////////////////////////////////////////
// Property "historyConfig"
//////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>historyConfig</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBOfflineBufferConfig#getHistoryConfig
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBOfflineBufferConfig#setHistoryConfig
   */
  public static final Property historyConfig = newProperty(0, new BHistoryConfig(BHistoryId.make("/station/SparkplugBHistory"), BTypeSpec.make("emalyticsSparkplugB", "MetricRecord")), null);
  
  /**
   * Get the <code>historyConfig</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBOfflineBufferConfig#historyConfig
   */
  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig)get(historyConfig); }
  
  /**
   * Set the <code>historyConfig</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBOfflineBufferConfig#historyConfig
   */
  public void setHistoryConfig(BHistoryConfig v) { set(historyConfig, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "bufferLookBackTime"
  //////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>bufferLookBackTime</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBOfflineBufferConfig#getBufferLookBackTime
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBOfflineBufferConfig#setBufferLookBackTime
   */
  public static final Property bufferLookBackTime = newProperty(0, BRelTime.makeSeconds(60), BFacets.make(BFacets.MIN, BRelTime.make(0L), BFacets.SHOW_SECONDS, BBoolean.TRUE));

  /**
   * Get the <code>bufferLookBackTime</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBOfflineBufferConfig#bufferLookBackTime
   */
  public BRelTime getBufferLookBackTime() { return (BRelTime)get(bufferLookBackTime); }

  /**
   * Set the <code>bufferLookBackTime</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBOfflineBufferConfig#bufferLookBackTime
   */
  public void setBufferLookBackTime(BRelTime v) { set(bufferLookBackTime, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "lastSendRecordTimestamp"
  //////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>lastSendRecordTimestamp</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBOfflineBufferConfig#getLastSendRecordTimestamp
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBOfflineBufferConfig#setLastSendRecordTimestamp
   */
  public static final Property lastSendRecordTimestamp = newProperty(Flags.READONLY, BAbsTime.DEFAULT, BFacets.make(BFacets.SHOW_SECONDS, BBoolean.TRUE));

  /**
   * Get the <code>lastSendRecordTimestamp</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBOfflineBufferConfig#lastSendRecordTimestamp
   */
  public BAbsTime getLastSendRecordTimestamp() { return (BAbsTime)get(lastSendRecordTimestamp); }

  /**
   * Set the <code>lastSendRecordTimestamp</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBOfflineBufferConfig#lastSendRecordTimestamp
   */
  public void setLastSendRecordTimestamp(BAbsTime v) { set(lastSendRecordTimestamp, v, null); }
}
