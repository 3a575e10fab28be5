/*
 * Acts as the export folder beneath a local device, holding point descriptors, device descriptors
 * and the settings they share. It finds its local edge node and change-of-value sender by
 * inspecting its direct parent, so both exist only once the table sits under a suitable device.
 * Incoming node commands are routed to the first child point descriptor whose export name matches
 * the metric name. The force methods fan a lifecycle action out over the child device descriptors.
 * Birth metrics are built by the export utility from this table and the requested meta mode.
 */
package com.norlaria.niagarasparkplugb.export;

import com.norlaria.niagarasparkplugb.BILocalEdgeNode;
import com.norlaria.niagarasparkplugb.BISparkplugBCovSender;
import com.norlaria.niagarasparkplugb.enums.BSparkplugBMetaModeEnum;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.eclipse.tahu.message.model.Metric;

@NiagaraType
@NiagaraProperties
({
	// The four properties declared here are configuration only: no method in this class reads
	// them, so their effect lies with whatever code calls the getters. covCollectTime defaults to
	// 2500 ms, is bounded below by zero and is edited with millisecond resolution. maxBufferLength
	// defaults to 50 and carries no range facet.
	@NiagaraProperty(
            name = "PointDescriptorProperties",
            type = "BSparkplugBPointDescriptorProperties",
            defaultValue ="new BSparkplugBPointDescriptorProperties()"
		),
		@NiagaraProperty(
			name = "enableOfflineBuffer",
			type = "boolean",
			defaultValue = "false"
		),
		@NiagaraProperty(
			name = "covCollectTime",
			type = "BRelTime",
			defaultValue = "BRelTime.make(2_500L)",
			facets = @Facet("BFacets.make(BFacets.MIN, BRelTime.make(0), BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)")
		),
		@NiagaraProperty(
			name = "maxBufferLength",
			type = "int",
			defaultValue = "50"
		)
	
})
/*
 Mapping between Niagara Points and SparkplugB Metrics
 */

public class BSparkplugBExportTable 
	extends BComponent
	implements BISparkplugBExportFolder 
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  //////////////////////////////////////////////////////////////////
// Property "PointDescriptorProperties"
//////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>PointDescriptorProperties</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#getPointDescriptorProperties
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#setPointDescriptorProperties
   */
  public static final Property PointDescriptorProperties = newProperty(0, new BSparkplugBPointDescriptorProperties(), null);
  
  /**
   * Get the <code>PointDescriptorProperties</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#PointDescriptorProperties
   */
  public BSparkplugBPointDescriptorProperties getPointDescriptorProperties() { return (BSparkplugBPointDescriptorProperties)get(PointDescriptorProperties); }
  
  /**
   * Set the <code>PointDescriptorProperties</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#PointDescriptorProperties
   */
  public void setPointDescriptorProperties(BSparkplugBPointDescriptorProperties v) { set(PointDescriptorProperties, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "enableOfflineBuffer"
  //////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>enableOfflineBuffer</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#getEnableOfflineBuffer
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#setEnableOfflineBuffer
   */
  public static final Property enableOfflineBuffer = newProperty(0, false, null);

  /**
   * Get the <code>enableOfflineBuffer</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#enableOfflineBuffer
   */
  public boolean getEnableOfflineBuffer() { return getBoolean(enableOfflineBuffer); }

  /**
   * Set the <code>enableOfflineBuffer</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#enableOfflineBuffer
   */
  public void setEnableOfflineBuffer(boolean v) { setBoolean(enableOfflineBuffer, v, null); }


  //////////////////////////////////////////////////////////////////
  // Property "covCollectTime"
  //////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>covCollectTime</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#getCovCollectTime
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#setCovCollectTime
   */
  public static final Property covCollectTime = newProperty(0, BRelTime.make(2_500L), BFacets.make(BFacets.MIN, BRelTime.make(0L), BFacets.SHOW_MILLISECONDS, BBoolean.TRUE));

  /**
   * Get the <code>covCollectTime</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#covCollectTime
   */
  public BRelTime getCovCollectTime() { return (BRelTime)get(covCollectTime); }

  /**
   * Set the <code>covCollectTime</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#covCollectTime
   */
  public void setCovCollectTime(BRelTime v) { set(covCollectTime, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "maxBufferLength"
  //////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>maxBufferLength</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#getMaxBufferLength
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#setMaxBufferLength
   */
  public static final Property maxBufferLength = newProperty(0, 50, null);

  /**
   * Get the <code>maxBufferLength</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#maxBufferLength
   */
  public int getMaxBufferLength() { return getInt(maxBufferLength); }

  /**
   * Set the <code>maxBufferLength</code> property.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#maxBufferLength
   */
  public void setMaxBufferLength(int v) { setInt(maxBufferLength, v, null); }

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  /**
   * The type for this BSparkplugBExportTable.
   * @see com.norlaria.niagarasparkplugb.export.BSparkplugBExportTable#getType
   */  
  public static final Type TYPE = Sys.loadType(BSparkplugBExportTable.class);

  // Messages here use finest level and are built lazily through suppliers, so they cost little
  // when that level is off.
  private static final Logger logger = Logger.getLogger("emalyticsSparkplugB.server");
  
////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////
	
	public Optional<BILocalEdgeNode> getLocalEdgeNode()
	{
		// Only a BSparkplugBLocalDevice parent counts; under any other parent, or with no parent
		// at all, the result is empty.
		BComplex parent = getParent();
		if (parent instanceof BSparkplugBLocalDevice)
		{
			return Optional.of((BSparkplugBLocalDevice)parent);
		}
		else return Optional.empty();
	}
	
	@Override
	public BSparkplugBExportTable getExports()
	{
		// The table is its own export folder, which satisfies BISparkplugBExportFolder.
		return this;
	}

	public Optional<BISparkplugBCovSender> getCovSender() {
		// Any parent implementing BISparkplugBCovSender is accepted here, a wider test than the
		// one getLocalEdgeNode applies.
		BComplex parent = getParent();
		if (parent instanceof BISparkplugBCovSender)
		{
			return Optional.of((BISparkplugBCovSender)parent);
		}
		else return Optional.empty();
	}
	
	public List<Metric> getBirthMetrics(BSparkplugBMetaModeEnum mode)
	{
		// The metric list is assembled by the export utility from this table, shaped by the given
		// meta mode.
		return SparkplugBExportUtil.createBirthMetrics(this, mode);
	}
	
	public boolean isParentLegal(BComponent parent)
	{
	  // Restricts placement to BSparkplugBLocalDevice parents, the same parent type that
	  // getLocalEdgeNode recognizes.
	  return parent instanceof BSparkplugBLocalDevice;
	}

	public void handleEdgeNodeCmd(Metric metric)
	{
		logger.finest(() -> getName() + ": handleEdgeNodeCmd");
		
		// Only direct child point descriptors are searched, and the first exact, case-sensitive
		// name match wins. A second descriptor exported under the same name therefore never
		// receives commands.
		final Optional<BSparkplugBPointDescriptor> pointDescriptor = Arrays.stream(getChildren(BSparkplugBPointDescriptor.class))
										.filter(candidate -> candidate.getExportName().equals(metric.getName()))
										.findFirst();
		if (!pointDescriptor.isPresent())
		{
			// An unknown metric name is dropped after a trace message rather than raising an
			// error.
			logger.finest(() -> getName() + ": no point for cmd metric found" + metric.getName());
			return;
		}
		// Interpreting and writing the command value is left entirely to the matched descriptor.
		pointDescriptor.get().handleCmd(metric);
	}
	
	public void forceBirthCertificateOnDeviceDescriptors(BSparkplugBMetaModeEnum metaModeEnum)
	{
		// Each direct child device descriptor is asked to send its birth in the given mode, in
		// child order.
		Arrays.stream(getChildren(BSparkplugBDeviceDescriptor.class))
		      .forEach(x -> x.sendBirthAndMode(metaModeEnum));
	}
	
	public void forceUpdateCmdTopicSubscriptionOnDeviceDescriptors()
	{
		Arrays.stream(getChildren(BSparkplugBDeviceDescriptor.class))
	      .forEach(BSparkplugBDeviceDescriptor::updateCmdTopicSubscription);
	}
	
	public void forceInitializeOnDeviceDescriptors()
	{
		// Initialization and shutdown are likewise delegated to every direct child device
		// descriptor in child order; descriptors nested deeper are not reached.
		Arrays.stream(getChildren(BSparkplugBDeviceDescriptor.class))
		      .forEach(BSparkplugBDeviceDescriptor::initialize);
	}
	
	public void forceShutdownOnDeviceDescriptors()
	{
		Arrays.stream(getChildren(BSparkplugBDeviceDescriptor.class))
		      .forEach(BSparkplugBDeviceDescriptor::shutdown);
	}
	
	public void updatePointsStatus()
	{
		// Every direct child point descriptor rechecks its configuration; point descriptors held
		// inside device descriptors are not visited by this call.
		Arrays.stream(getChildren(BSparkplugBPointDescriptor.class))
		  .forEach(BSparkplugBPointDescriptor::checkConfiguration);
	}

}
