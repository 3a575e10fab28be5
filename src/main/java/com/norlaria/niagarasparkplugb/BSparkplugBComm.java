package com.norlaria.niagarasparkplugb;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

/**
 * <b>Description:</b><p>Settings container for the Comm.</p>
 * <b>Details:</b><p>This container is only for app specific information that is needed for the Comm.</p>
 */

@NiagaraType
@NiagaraProperties({
  // keepAlive is in seconds and limited to 0..65535, the range of the 16-bit MQTT keep-alive
  // field, where 0 turns keep-alive off. connectionTimeout has no facets, so no range or unit is
  // enforced on it. connectionLostWaitingTime defaults to 30000 ms (30 s) and may not go below
  // 1000 ms.
  @NiagaraProperty (name = "keepAlive", type = "int", defaultValue = "60",
      facets = { @Facet(name = "BFacets.MIN", value = "0"), @Facet(name = "BFacets.MAX", value = "65535"),
          @Facet(name = "BFacets.UNITS", value = "BUnit.make(\"seconds\", BDimension.DEFAULT)")}),
  @NiagaraProperty (name = "connectionTimeout", type = "int", defaultValue = "300"),
  @NiagaraProperty (name = "connectionLostWaitingTime", type = "BRelTime", defaultValue = "BRelTime.make(30000L)", facets = @Facet(name = "BFacets.MIN", value = "BRelTime.make(1000)"))
})
public class BSparkplugBComm extends BComponent
{
//region Property "keepAlive"
  /**
   * Slot for the {@code keepAlive} property.
   * MQTT keepalive
   * @see BSparkplugBComm#getKeepAlive
   * @see BSparkplugBComm#setKeepAlive
   */
  public static final Property keepAlive = newProperty(0, 60, 
      BFacets.make(BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.MAX, 65535)), 
          BFacets.make(BFacets.UNITS, BUnit.make("seconds", BDimension.DEFAULT))));

  /**
   * Get the {@code keepAlive} property.
   * MQTT keepalive
   * @see BSparkplugBComm#keepAlive
   */
  public int getKeepAlive() { return getInt(keepAlive); }

  /**
   * Set the {@code keepAlive} property.
   * MQTT keepalive
   * @see BSparkplugBComm#keepAlive
   */
  public void setKeepAlive(int v) { setInt(keepAlive, v, null); }
//endregion  
//region Property "connectionTimeout"
  /**
   * Slot for the {@code connectionTimeout} property.
   * MQTT connection
   * @see BSparkplugBComm#getConnectionTimeout
   * @see BSparkplugBComm#setConnectionTimeout
   */
  public static final Property connectionTimeout = newProperty(0, 300, null);

  /**
   * Get the {@code connectionTimeout} property.
   * MQTT connection
   * @see BSparkplugBComm#connectionTimeout
   */
  public int getConnectionTimeout() { return getInt(connectionTimeout); }

  /**
   * Set the {@code connectionTimeout} property.
   * MQTT connection
   * @see BSparkplugBComm#connectionTimeout
   */
  public void setConnectionTimeout(int v) { setInt(connectionTimeout, v, null); }
//endregion  
//region Property "connectionLostWaitingTime"
  /**
   * Slot for the {@code connectionLostWaitingTime} property.
   * This time span will be waited, before the MQTT client will automatically try to reestablish connection to MQTT broker.<p>
   * The minimum value is 1000 milliseconds.
   * @see BSparkplugBComm#getConnectionLostWaitingTime
   * @see BSparkplugBComm#setConnectionLostWaitingTime
   */
  public static final Property connectionLostWaitingTime = newProperty(0, BRelTime.make(30000L), 
      BFacets.make(BFacets.MIN, BRelTime.make(1000L)));

  /**  
   * Get the {@code connectionLostWaitingTime} property. 
   * This time span will be waited, before the MQTT client will automatically try to reestablish connection to MQTT broker.<p>
   * The minimum value is 1000 milliseconds.
   * @see BSparkplugBComm#connectionLostWaitingTime
   */
  public BRelTime getConnectionLostWaitingTime() { return (BRelTime)get(connectionLostWaitingTime); }

  /**
   * Set the {@code connectionLostWaitingTime} property.
   * This time span will be waited, before the MQTT client will automatically try to reestablish connection to MQTT broker.<p>
   * The minimum value is 1000 milliseconds.
   * @see BSparkplugBComm#connectionLostWaitingTime
   */
  public void setConnectionLostWaitingTime(BRelTime v) { set(connectionLostWaitingTime, v, null); }
//endregion 
//region NiagaraType
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSparkplugBComm.class);

  private static final BIcon icon = BIcon.std("commConfig.png");
  @Override
  public BIcon getIcon() { return icon; }
//endregion
}
