package com.norlaria.niagarasparkplugb.point;

import com.norlaria.niagarasparkplugb.BISparkplugBCmdSender;
import com.norlaria.niagarasparkplugb.BSparkplugBDevice;
import com.norlaria.niagarasparkplugb.BSparkplugBNetwork;
import com.norlaria.niagarasparkplugb.util.SparkplugBImportUtil;

import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;

/**
 * Abstract Class for all Point Extensions of a Sparkplug B Proxy Point.
 * Contains common proxy point functionality like priority or write handling.
 * When host (Proxy Point) is executed (writable) it will send out a sparkplug B CMD with that point. 
 *
 * @see javax.baja.driver.point.BAbstractProxyExt
 */

@NiagaraType
@NiagaraProperties({
  // The import name is required. While it is empty, checkImportName keeps the fault bit set on
  // this extension. Priority defaults to 16 with a null status, and a null status means the device
  // default write priority is used instead.
  @NiagaraProperty(
    name = "importName",
    type = "String",
    defaultValue = "",
    facets = {
    }
  ),
  @NiagaraProperty(
    name = "dataType",
    type = "BDynamicEnum",
    defaultValue = "BDynamicEnum.DEFAULT"
  ),
  @NiagaraProperty(
    name = "lastUpdate",
    type = "BAbsTime",
    flags= Flags.READONLY,
    defaultValue = "BAbsTime.DEFAULT", 
    facets = {}
  ),
  @NiagaraProperty(
    name = "priority",
    type = "BStatusNumeric",
    defaultValue = "new BStatusNumeric(16, BStatus.nullStatus)",
    facets = {
    	@Facet("BFacets.make(BFacets.MIN, BInteger.make(2))"),
    	@Facet("BFacets.make(BFacets.MAX, BInteger.make(17))"),
    	@Facet("BFacets.make(BFacets.PRECISION, BInteger.make(0))")
    }
   ),
}) 
public abstract class BSparkplugBPointExtension
  extends BProxyExt
{
    /*+ ------------------------------------------------------------  +*/
    /*+ _BEGIN AXON PROPERTIES INTERFACE ------------------------------+*/
    /*+ ------------------------------------------------------------  +*/

	/**
	* Slot for the <i>importName</i> property.
	* @see BSparkplugBPointExtension#getImportName
	* @see BSparkplugBPointExtension#setImportName
	*/
	public static final Property importName = newProperty(0, "", null);
	
	/**
	 * @return <i>importName</i> property: Name of the imported data point on Edge Node Level
	 * @see BSparkplugBPointExtension#importName
	 */
	public String getImportName() { return getString(importName); }

	/**
	 * set <i>importName</i> property
	 * @see BSparkplugBPointExtension#importName
	 */
	public void setImportName(String v) { setString(importName, v, null); }
	
	/**
	 * Slot for the <i>dataType</i> property.
	 * @see BSparkplugBPointExtension#getDataType
	 * @see BSparkplugBPointExtension#setDataType
	 */
	public static final Property dataType = newProperty(0, BDynamicEnum.DEFAULT, null);
	
	/**
	 * Get the <i>dataType</i> property.
	 * Read/Write type of this point.
	 * @return the value of the dataType property
	 * @see BSparkplugBPointExtension#setDataType
	 */
	public BDynamicEnum getDataType() { return (BDynamicEnum) get(dataType); }
	
	/**
	 * Set the <i>dataType</i> property.
	 * Read/Write type of this point.
	 * @param v the new dataType value
	 * @see BSparkplugBPointExtension#getDataType
	 */
	public void setDataType(BDynamicEnum v) { set(dataType, v, null); }
	
	/**
	 * Slot for the <i>lastUpdate</i> property.
	 * Read only property that shows when the last data update was read.
	 * This timestamp can be used to check if the data on edge node level could
	 * have been changed by external equipment
	 * @see BSparkplugBPointExtension#lastUpdate
	 */
	public static final Property lastUpdate = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
	
	/**
	 * @return <i>lastUpdate</i> property
	 * @see BSparkplugBPointExtension#lastUpdate
	 */
	public BAbsTime getLastUpdate() { return (BAbsTime) get(lastUpdate) ; }
	
	/**
	 * set <i>lastUpdate</i> property
	 * @see BSparkplugBPointExtension#lastUpdate
	 */
	public void setLastUpdate(BAbsTime v) {set(lastUpdate, v, null); }
	
	/**
	 * Slot for the <i>priority</i> property.
	 * Used to specify priority this point will use when writing to SparkplugB.
	 * If no value is specified here the default priority of the device will be used.
	 * @see BSparkplugBPointExtension#priority
	 */
	public static final Property priority = newProperty(0, new BStatusNumeric(16, BStatus.nullStatus), BFacets.make(BFacets.make(BFacets.make(BFacets.MIN,BInteger.make(2)),BFacets.make(BFacets.MAX,BInteger.make(17))),BFacets.make(BFacets.PRECISION,BInteger.make(0))));
	
	/**
	 * @return <i>priority</i> property: Priority the edge node shall use for this write cmd
	 * @see BSparkplugBPointExtension#priority
	 */
	public BStatusNumeric getPriority() { return (BStatusNumeric) get(priority); }
	
	/**
	 * set <i>priority</i> property
	 * @see BSparkplugBPointExtension#priority
	 */
	public void setPriority(BStatusNumeric v) { set(priority, v, null); }

    /*+ ------------------------------------------------------------  +*/
    /*+ _END AXON PROPERTIES INTERFACE --------------------------------+*/
    /*+ ------------------------------------------------------------  +*/
    
    /*+ ------------------------------------------------------------  +*/
    /*+ _BEGIN AXON TYPE INTERFACE -----------------------------------+*/
    /*+ ------------------------------------------------------------  +*/
    
    //////////////////////////////////////////////////////////////////
    // Object
    ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSparkplugBPointExtension.class);
  
    /*+ ------------------------------------------------------------  +*/
    /*+ _END AXON TYPE INTERFACE --------------------------------- +*/
    /*+ ------------------------------------------------------------  +*/
  
  public static final Lexicon LEX = BSparkplugBNetwork.LEX;
  public static final Logger log = Logger.getLogger("emalyticsSparkplugB.client"); 
  
  // Property changes are ignored until the component is running. Only a change of importName
  // re-evaluates the fault status.
  @Override
  public void changed(Property property, Context context) {
	  	// Because this returns before super.changed, the base proxy extension also sees no
	  	// property changes while not running.
	  	if(!isRunning()) return;
          super.changed(property, context);
          if (property == importName) checkImportName();
  }
  
    /*+ ------------------------------------------------------------  +*/
    /*+ _BEGIN BEHAVIOUR --------------------------------- +*/
    /*+ ------------------------------------------------------------  +*/
  
  
    //////////////////////////////////////////////////////////////////
    // Component Lifecycle
    //////////////////////////////////////////////////////////////////
  
  @Override
  public void started() throws Exception {
    // Both super.started() and the import name check are skipped when the component does not
    // report running.
    if(isRunning()) {
    	super.started();
    	
    	// check status 
    	checkImportName();
    }
  }
  
  // sets or clears the fault status bit depending on whether an import name is set
  private void checkImportName() {
	  if(getImportName().isEmpty()) {
		  // OR sets only the fault bit and keeps every other status bit as it was.
		  setStatus(BStatus.make(getStatus().getBits() | BStatus.FAULT));
		  setFaultCause("ImportName is empty");
	  }
	  else {
		  // AND with ~FAULT clears only the fault bit.
		  setStatus(BStatus.make(getStatus().getBits() & ~BStatus.FAULT));
		  setFaultCause("");
	  }
  }
    //////////////////////////////////////////////////////////////////
    // BAbstractProxyExt Abstract Methods
    //////////////////////////////////////////////////////////////////
  
  @Override
  public Type getDeviceExtType() { return BSparkplugBPointDeviceExt.TYPE; }
  
  // Read-only whenever the parent point is not writable.
  @Override
  public BReadWriteMode getMode() { return getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite 
          : BReadWriteMode.readonly; }
  
  /**
   * Do nothing. Point value will be set based on metric messages from SparkplugB network. (updatePointBasedOnMetric())
   */
  @Override
  public void readSubscribed(Context cx) throws Exception {
  }
  
  /**
   * Do nothing. Point value will be set based on metric messages from SparkplugB network. (updatePointBasedOnMetric())
   */
  @Override
  public void readUnsubscribed(Context cx) throws Exception {
  }
  
  /* Write the `ProxyPoint` to the device.
   * One write will be done for every execute command on a point.
   * Output value is: `getWriteValue()`
   */
  @Override
  public boolean write(Context cx) throws Exception {
	  // When not running or disabled, write returns false without calling writeFail, so the write
	  // status is left untouched. Only a missing sender or a failed metric build reports
	  // writeFail.
	  if (!isRunning()) {
		  log.warning(() -> getParentPoint().getSlotPath() + " can not write, proxy not ready");
		  return false;
	  }
	  
	  if(!getEnabled()) return false;
	  
	  //find cmd sender for this point:
	  Optional<BISparkplugBCmdSender> cmdSenderOptional = getCmdSender();
	  if(!cmdSenderOptional.isPresent()) {
		  writeFail("No connection to edge node?");
		  return false;
	  }
	  
	  //create metric:
	  BStatusValue out = getWriteValue();
	  Optional<Metric> cmdMetricOptional = createCmdMetric(out);
	  if(!cmdMetricOptional.isPresent()) {
		  writeFail("could not create CMD Metric ");
		  return false;
	  }
	  
	  //send CMD:
	  log.finer(() -> getParentPoint().getSlotPath() + " send CMD value " + out.getValueValue());
	  // An exception from sendCmdMetric leaves write before writeOk. Otherwise writeOk is reported
	  // as soon as the call returns, and no reply from the edge node is awaited here.
	  cmdSenderOptional.get().sendCmdMetric(cmdMetricOptional.get());
	  
	  writeOk(out);
	  return true;
  }

  // The sender is looked up among the parents via SparkplugBImportUtil.findParent. A null result
  // becomes an empty Optional.
  protected Optional<BISparkplugBCmdSender> getCmdSender() {
	  BISparkplugBCmdSender cmdSender = 
			  SparkplugBImportUtil.findParent(this, BISparkplugBCmdSender.class);
	  return Optional.ofNullable(cmdSender);
  }
  
  // Builds the CMD metric for a write, and the value must be a BStatusValue. The metric is named
  // after the parent point, not the import name. It carries a priority property and, if the device
  // enables it, a defaultValue taken from the parent point's fallback slot.
  protected Optional<Metric> createCmdMetric(BValue value) {
	  BStatusValue statusValue = (BStatusValue) value;
	  // A null status sends a null metric value and skips getConvertedValue.
	  Object convertedValue = statusValue.getStatus().isNull()?
			  null : getConvertedValue(value) ;
			  
	  BControlPoint parentPoint = getParentPoint();
	  // The dataType ordinal is passed straight through as the Sparkplug data type code. The enum
	  // ordinals built in SparkplugBEnumUtil must therefore equal those codes.
	  MetricDataType metricType = MetricDataType.fromInteger(getDataType().getOrdinal());
	  	  
	  Metric.MetricBuilder metricBuilder = new Metric.MetricBuilder(parentPoint.getName(), metricType, convertedValue);
	  
	  //try with value from priority slot:
	  try {
		  PropertySet.PropertySetBuilder propertySetBuilder = new PropertySet.PropertySetBuilder();
		  // Priority is sent as UInt8. See choseWritePriority for the fallback to the device
		  // default.
		  propertySetBuilder.addProperty("priority", new PropertyValue(PropertyDataType.UInt8, choseWritePriority()));
		  
		  //Add default Value if specified:
		  BStatusValue statusDefault = (BStatusValue) parentPoint.get("fallback");
		  BSparkplugBDevice sparkplugBDevice = (BSparkplugBDevice) getDevice();
		  if (sparkplugBDevice.getSendDefaultValue())
		  {
			  // The default value uses the same data type code as the metric. A null fallback
			  // status sends null.
			  propertySetBuilder.addProperty("defaultValue", 
				  new PropertyValue(PropertyDataType.fromInteger(getDataType().getOrdinal()), statusDefault.getStatus().isNull()?
						  null : getConvertedValue(statusDefault)));
		  }
		  
		  metricBuilder.properties(propertySetBuilder.createPropertySet());
		  return Optional.of(metricBuilder.createMetric());
	  }
	  catch (SparkplugInvalidTypeException e) {
		  // Only an invalid type is caught here. It yields an empty Optional, which write turns
		  // into writeFail, while other exceptions propagate to the caller.
		  log.warning(() -> "failed to build metric from value because of " + e );
	  }
	  
	  return Optional.empty();
  }
  
  /**
   * Updates the parent point value from a received metric.
   */
  public void updatePointBasedOnMetric(Metric metric) {
	  Optional<BStatusValue> statusValueOptional = 
			  SparkplugBImportUtil.makeStatusValueFromMetric(getParentPoint(), metric);
	   
	  // On failure lastUpdate keeps its previous value.
	  if(!statusValueOptional.isPresent()) {
		  readFail(LEX.get("SparkplugBPointExtension.failedRead"));
		  log.warning(() -> getParentPoint().getSlotPath() + " failed to read point value based on metric " + metric);
		  
		  return;
	  }
	   
	  // lastUpdate is set before readOk, and only for a metric that converted successfully.
	  setLastUpdate(BAbsTime.now());
	  readOk(statusValueOptional.get());
  }
  
  // Converts a status value to the Java object placed in the metric. It is called for the write
  // value and for the fallback default, and never when their status is null.
  protected abstract Object getConvertedValue(BValue bValue);

  // The point's own priority wins when its status is not null; otherwise the device default
  // applies. The cast truncates the double, so 16.7 becomes 16.
  private short choseWritePriority() {
	  if(!getPriority().getStatus().isNull()) 
		  return (short) getPriority().getValue();

	  BSparkplugBDevice sparkplugBDevice = (BSparkplugBDevice) getDevice();
	  return (short) sparkplugBDevice.getDefaultWritePriority(); 
  }
  
  
    /*+ ------------------------------------------------------------  +*/
    /*+ _END BEHAVIOUR ----------------------------------------------+*/
    /*+ ------------------------------------------------------------  +*/  
  
 
}
