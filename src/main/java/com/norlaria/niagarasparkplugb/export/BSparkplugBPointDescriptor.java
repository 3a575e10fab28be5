package com.norlaria.niagarasparkplugb.export;

import com.norlaria.niagarasparkplugb.BISparkplugBCovSender;
import com.norlaria.niagarasparkplugb.BSparkplugBNetwork;
import com.norlaria.niagarasparkplugb.enums.BSparkplugBMetaModeEnum;
import com.norlaria.niagarasparkplugb.enums.BSparkplugBPointTypeEnum;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBImportUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBUtils;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.nre.util.tuple.Pair;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Tag;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;

/**
 * BSparkplugBPointDescriptor contains the configuration for a BControlPoint configured
 * to be exported as a Sparkplug B metric to the SCADA MQTT server. In this way, the
 * data point value is subscribed, published to an MQTT topic using the Sparkplug B specification,
 * and commands for the metric are received.
 *
 */
@NiagaraType
@NiagaraProperties(
        {
                @NiagaraProperty(name = "currentValue", type = "BStatusValue", defaultValue = "new BStatusNumeric()", flags = Flags.READONLY),
                @NiagaraProperty(name = "priority", type = "BStatusNumeric", defaultValue = "new BStatusNumeric(16, BStatus.nullStatus)", facets = {@Facet("BFacets.make(BFacets.MIN, BInteger.make(2))"), @Facet("BFacets.make(BFacets.MAX, BInteger.make(17))"), @Facet("BFacets.make(BFacets.PRECISION , BInteger.make(0))") })
        })
public abstract class BSparkplugBPointDescriptor extends BSparkplugBDescriptor {

    /** Last value received from the subscribed point. */
    public static final Property currentValue = newProperty(Flags.READONLY, new BStatusNumeric(), null);
    public BStatusValue getCurrentValue() { return (BStatusValue) get(currentValue); }
    public void setCurrentValue(BStatusValue v) { set(currentValue, v, null); }

    /** The priority of the point which will be used on command. */
    public static final Property priority = newProperty(0, new BStatusNumeric(16, BStatus.nullStatus), BFacets.make(BFacets.make(BFacets.make(BFacets.MIN, BInteger.make(2)), BFacets.make(BFacets.MAX, BInteger.make(17))), BFacets.make(BFacets.PRECISION, BInteger.make(0))));
    public BStatusNumeric getPriority() { return (BStatusNumeric) get(priority); }
    public void setPriority(BStatusNumeric v) { set(priority, v, null); }

    // region Type
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BSparkplugBPointDescriptor.class);
    // endregion Type

    public static final Logger log = Logger.getLogger("emalyticsSparkplugB.server");
    public static final Lexicon LEX = BSparkplugBNetwork.LEX;

    private BControlPoint point;
    private static final String PRIORITY_KEY = "priority";
    private static final String DEFAULT_VALUE_KEY = "defaultValue";

    // A non-null value here means a subscription is active for the point field.
    private Consumer<BValue> lambda = null; // kept so the same consumer can be passed on unsubscribe

    /**
     *
     * Reacts to an ord change by resolving and resubscribing the point.
     * Changes of the ord, enabled or export name trigger a configuration check.
     *
     * @param property - Indicates the property in this component that changed.
     * @param context  - Indicates the context in which this component changed.
     */
    @Override
    public void changed( Property property, Context context )
    {
        super.changed( property, context );
        if ( !isRunning() )
        {
            return;
        }

        if ( property == ord )
        {
            // The old subscription is removed before the new ord is resolved, because the stored
            // point still refers to the previous target.
            unsubscribePoint();

            Optional<BControlPoint> pointOpt = getPoint();
            // Check if point was deleted
            if ( pointOpt.isPresent() )
            {
                subscribePoint();
                updateExportName();
                // In case of update of point meta data
                setWritable( SparkplugBUtils.isWritablePoint( pointOpt.get() ) );
                SparkplugBUtils.refresh();
            }

            // This runs whether or not the new ord resolved, so a missing point is reported as a
            // fault.
            checkConfiguration();
        }
        else if ( property == enabled )
        {
            checkConfiguration();
        }
        else if ( property == exportName )
        {
            checkConfiguration();
        }
    }

    /**
     * Implementation of started performs configuration check.
     */
    @Override
    public void started() throws Exception
    {
        // super.started and the configuration check run only when the component is running.
        if ( !isRunning() )
        {
            return;
        }

        super.started();
        checkConfiguration();
    }

    /**
     * The implementation of stopped unsubscribes the point.
     */
    @Override
    public void stopped() throws Exception
    {
        super.stopped();
        // Removes the COV listener so no metrics are sent after stop.
        unsubscribePoint();
    }

    @Override
    public void descendantsStarted() throws Exception
    {
        super.descendantsStarted();
        // Subscribes only after descendants have started, so the ord and parent chain can be
        // resolved.
        subscribePoint();
    }

    /**
     * An instance can be contained in an export table or in a device descriptor.
     */
    @Override
    public boolean isParentLegal( BComponent parent )
    {
        // Only these two parents are accepted; getCovSender relies on one of them or on a parent
        // implementing BISparkplugBCovSender.
        return parent instanceof BSparkplugBExportTable || parent instanceof BSparkplugBDeviceDescriptor;
    }

    /**
     * Update the export name with the current informations.
     */
    private void updateExportName()
    {
        final BSparkplugBExportTable exportTable = SparkplugBImportUtil.findParent( this, BSparkplugBExportTable.class );
        // Get component of path accoring to export table
        final BComponent component = (BComponent) getOrd().resolve( exportTable ).get();
        if ( component != null )
        {
            final String formatedExportName = SparkplugBExportUtil.getExportName( exportTable.getPointDescriptorProperties(), component );
            setExportName( formatedExportName );
        }
    }

    /**
     *
     * @return The export table where it is part of.
     */
    private BSparkplugBExportTable getExportTable()
    {
        return SparkplugBImportUtil.findParent( this, BSparkplugBExportTable.class );
    }

    /**
     *
     * @return The properties of the export table.
     */
    private BSparkplugBPointDescriptorProperties getPointDescriptorProperties()
    {
        // Requires an export table among the ancestors.
        return getExportTable().getPointDescriptorProperties();
    }

    /**
     *
     * Subscribe to OUT value change of the point.
     */
    private void subscribePoint() {
        Optional<BControlPoint> pointOptional = getPoint();
        if (!pointOptional.isPresent()) {
            return;
        }

        point = pointOptional.get();
        Optional<BSparkplugBLocalDevice> localDevice = getLocalDevice();
        // The consumer is stored at subscription time because each evaluation of
        // this::proccessOutChanged creates a new object. unsubscribePoint must pass this same
        // reference for the listener to match.
        localDevice.ifPresent( myLocalDevice -> myLocalDevice.subscribePoint( point, lambda = this::proccessOutChanged ) );
    }

    /**
     * Unsubscribe from yet subscribed point.
     */
    private void unsubscribePoint() {
        // Unsubscribing needs both the point and the consumer from the last subscribePoint. Both
        // are cleared afterwards, even when no local device is found, so calling this again does
        // nothing.
        if(point == null){
            return;
        }
        if(lambda == null){
            return;
        }

        Optional<BSparkplugBLocalDevice>  localDevice = getLocalDevice();
        localDevice.ifPresent( myLocalDevice -> myLocalDevice.unsubscribePoint( point, lambda ) );
        point = null;
        lambda = null;
    }

    /**
     * Gets parent which implements the interface BISparkplugBCovSender.
     * This might be a device descriptor or a local device.
     * If the parent is an export table, its cov sender is used.
     *
     * @return An optional BISparkplugBCovSender
     */
    private Optional<BISparkplugBCovSender> getCovSender(){
        // An export table delegates to its own cov sender, a parent implementing the interface is
        // used directly, and any other parent gives empty.
        BComplex parent = getParent();
        if(parent instanceof BSparkplugBExportTable){
            BSparkplugBExportTable exportTable = (BSparkplugBExportTable) parent;
            return exportTable.getCovSender();
        }
        if(parent instanceof BISparkplugBCovSender){
            return Optional.of((BISparkplugBCovSender) parent);
        }
        return Optional.empty();
    }

    /**
     *
     * Calculates all known fault causes and sets them as status bit fault in case of.
     *
     * @return true => no fault
     *
     */
    protected synchronized boolean checkConfiguration()
    {
        if( !isRunning() )
        {
            return false;
        }

        // Starts from the current bits, so any bits other than DISABLED, DOWN, STALE and FAULT are
        // kept unchanged.
        int newStatus = getStatus().getBits();
        String faultCause = "";
        // Get protocol specific object which can send COV; without one the sender status counts as
        // ok and the missing edge node shows up as a fault.
        BISparkplugBCovSender covSender = getCovSender().orElse(null);
        BStatus covSenderStatus = covSender == null ? BStatus.ok : covSender.getStatus();

        // Stays ok when the sender is a local device, so only a device descriptor adds its device
        // status to the checks below.
        BStatus deviceDescriptorDeviceStatus = BStatus.ok;
        if(covSender instanceof BSparkplugBDeviceDescriptor){
            BSparkplugBDeviceDescriptor deviceDescr = (BSparkplugBDeviceDescriptor) covSender;
            // Check status of the device descriptor
            deviceDescriptorDeviceStatus = deviceDescr.getDeviceStatus();
            // Each later check overwrites faultCause, so the last matching cause wins. The
            // precedence is exportNameEmpty, then pointMissing, then statusFault, then
            // deviceStatusFault.
            if ( deviceDescriptorDeviceStatus.isFault() )
            {
                faultCause = LEX.get("PointDescriptor.deviceStatusFault");
            }
            if ( covSenderStatus.isFault() )
            {
                faultCause = LEX.get("PointDescriptor.statusFault");
            }
        }
        else if(covSender instanceof BSparkplugBLocalDevice){
            if ( covSenderStatus.isFault() )
            {
                faultCause = LEX.get("PointDescriptor.nodeStatusFault");
            }
        }
        else if(covSender == null){
            faultCause = LEX.get("PointDescriptor.localEdgeNodeMissing");
        }

        // Is 'enabled' unset or 'disabled' in the protocol device
        if(getEnabled() && !covSenderStatus.isDisabled() && !deviceDescriptorDeviceStatus.isDisabled()) {
            // DISABLED is cleared only when this descriptor is enabled and neither the sender
            // status nor the device status is disabled.
            newStatus &= ~BStatus.DISABLED;
        } else {
            newStatus |= BStatus.DISABLED;
        }

        // Total of four possible cases
        // OK     OK      0
        // OK     Down    1
        // Down   OK      1
        // Down   Down    1
        if ( covSenderStatus.isDown() || deviceDescriptorDeviceStatus.isDown() )
        {
            newStatus |= BStatus.DOWN;
        }
        else
        {
            newStatus &= ~BStatus.DOWN;
        }

        // STALE is taken only from the device descriptor's device status, never from the sender
        // status.
        if ( deviceDescriptorDeviceStatus.isStale() )
        {
            newStatus |= BStatus.STALE;
        }
        else
        {
            newStatus &= ~BStatus.STALE;
        }

        Optional<BControlPoint> pointOptional = getPoint();
        if ( !pointOptional.isPresent() )
        {
            faultCause = LEX.get("PointDescriptor.pointMissing");
        }
        if ( getExportName().isEmpty() )
        {
            faultCause = LEX.get("PointDescriptor.exportNameEmpty");
        }
        if ( faultCause.isEmpty() )
        {
            newStatus &= ~BStatus.FAULT;
        }
        else
        {
            newStatus |= BStatus.FAULT;
        }

        final BStatus newStatusStatus = BStatus.make(newStatus);
        // Status is set, and a faulty status pushed to the point, only when the bits actually
        // changed. This avoids repeated writes on every check.
        if ( getStatus().getBits() != newStatus )
        {
            setStatus( newStatusStatus );
            // in case of faulty state set fault
            if (getWritable() && !getStatus().isValid()) {
                // A writable point gets the invalid status in its slot at the chosen write
                // priority.
                writePointStatusLocalOrVirtual(getStatus());
            }
        }


        // Always set, so an empty cause clears any earlier fault text.
        setFaultCause( faultCause );
        return newStatusStatus.isValid();
    }

    /**
     * @return the BControlPoint
     */
    public Optional<BControlPoint> getPoint()
    {
        BControlPoint point = null;

        try
        {
            if( !ord.isEquivalentToDefaultValue( getOrd() ) )
            {
                BObject o = getOrd().get( this );
                if ( o instanceof BControlPoint )
                {
                    point = ( BControlPoint ) o;
                    log.finest( this.getSlotPath() + " found point for ORD" + point.getSlotPath() );
                }

                // Subclasses receive null here when the ord target is not a BControlPoint, so
                // isPointTypeLegal must accept null.
                if ( !isPointTypeLegal( point ) )
                {
                    log.finest( () -> this.getSlotPath() + " point type illegal" );
                    point = null;
                }

            }
        }
        catch ( Exception e )
        {
            // If the point cannot be get it might be  during ord change
            log.warning( this.getSlotPath() + " is unable to resolve point ORD because of " + e );
            // Any failure while resolving the ord is logged and treated as no point, so callers
            // only ever see an empty Optional.
            point = null;
        }

        if ( null != point )
        {
            return Optional.of( point );
        }

        return Optional.empty();
    }

    /**
     * Called when the subscribed point value changes.
     * Sends the value as a COV metric unless the descriptor is disabled or faulty.
     *
     * @param value The changed point value.
     */
    private void proccessOutChanged( BValue value )
    {
        // The copy is stored before the status checks, so currentValue follows the point even
        // while this descriptor is disabled or faulty.
        setCurrentValue( (BStatusValue) value.newCopy() );

        // Nothing is sent while disabled or faulty, but the current value is still kept.
        if(getStatus().isDisabled() || getStatus().isFault()) {
            return;
        }

        Optional<BISparkplugBCovSender> covSenderOptional = getCovSender();
        if(!covSenderOptional.isPresent()){
            // This replaces all status bits with plain fault. The next checkConfiguration
            // recomputes the bits from this state.
            setStatus(BStatus.fault);
            setFaultCause( LEX.get("PointDescriptor.covFailed") );
            return;
        }
        BISparkplugBCovSender covSender = covSenderOptional.get();

        Optional<Metric> covMetric = createCovMetric( value );
        log.finest( () -> this.getSlotPath() + " created cov metric " + covMetric );
        if ( !covMetric.isPresent() )
        {
            setStatus(BStatus.fault);
            setFaultCause( LEX.get("PointDescriptor.covFailed") );
            return;
        }

        // The metric is known to be present at this point; ifPresent only unwraps it.
        covMetric.ifPresent( covSender::sendCovMetric );
    }

    /**
     * Creates the cov metric from the out point of the BControlPoint.
     * Also writes present priority as MetaData into metric.
     *
     * @return An Optional Metric.
     */
    public Optional<Metric> createCovMetric( BValue value )
    {
        Metric tahuMetric = null;
        // A null status produces a metric without a value, and getConvertedValue is not called for
        // it. The value must be a BStatusValue.
        Object convertedValue = ((BStatusValue) value).getStatus().isNull() ? null : getConvertedValue(value);
        // The ordinal of the data type is used as the Tahu type code, so the enum order must match
        // MetricDataType codes.
        MetricDataType metricType = MetricDataType.fromInteger( getDataType().getOrdinal() );
        final Metric.MetricBuilder metricBuilder = new Metric.MetricBuilder( getExportName(), metricType, convertedValue );
        try
        {
            tahuMetric = metricBuilder.createMetric();

            final PropertySet.PropertySetBuilder propertySetBuilder = new PropertySet.PropertySetBuilder();
            // write current priority to the metric
            Short activeLevel = SparkplugBExportUtil.getActiveLevel(point);
            if(activeLevel != null) {
                SparkplugBExportUtil.makeSparkplugBPropertyValue(PropertyDataType.UInt8, activeLevel)
                        .ifPresent( propValue -> propertySetBuilder.addProperty("currentPriority", propValue));

            }
            // Replaces any properties set by the builder with the priority-only set.
            tahuMetric.setProperties(propertySetBuilder.createPropertySet());

            return Optional.of( tahuMetric );
        }
        catch ( SparkplugInvalidTypeException e )
        {
            log.warning( () -> this.getSlotPath() + " failed to build metric from value because of " + e );
        }

        return Optional.empty();
    }

    /**
     * Create the meta data property set according to the asked mode.
     * If the mode is none, the mode and meta properties are not added.
     *
     * @return sparkplug b property set
     */
    public PropertySet createMetaDataPropertySet(BSparkplugBMetaModeEnum mode)
    {
        Optional<BControlPoint> pointOptional = getPoint();
        if ( !pointOptional.isPresent() )
        {
            // A missing point yields an empty property set rather than null.
            return new PropertySet();
        }

        BControlPoint point = pointOptional.get();
        BFacets facets = point.getFacets();
        String facetsStr = "";
        try
        {
            // If encoding fails, the facets property is sent as an empty string.
            facetsStr = facets.encodeToString();
        }
        catch ( IOException e )
        {
            // ignored, the facets string stays empty
        }

        final PropertySet.PropertySetBuilder propertySetBuilder = new PropertySet.PropertySetBuilder();
        // write current priority to the metric
        Short activeLevel = SparkplugBExportUtil.getActiveLevel(point);
        if(activeLevel != null) {
            SparkplugBExportUtil.makeSparkplugBPropertyValue(PropertyDataType.UInt8, activeLevel)
                    .ifPresent( propValue -> propertySetBuilder.addProperty("currentPriority", propValue));

        }
        SparkplugBExportUtil.makeSparkplugBPropertyValue( PropertyDataType.String, facetsStr )
                .ifPresent( propValue -> propertySetBuilder.addProperty( "facets", propValue ) );
        SparkplugBExportUtil.makeSparkplugBPropertyValue( PropertyDataType.Boolean, getWritable() )
                .ifPresent( propValue -> propertySetBuilder.addProperty( "writable", propValue ) );

        SparkplugBExportUtil.makeSparkplugBPropertyValue( PropertyDataType.String, BSparkplugBPointTypeEnum.makePointTypeFromPoint( point ).getTag() )
                .ifPresent( propValue -> propertySetBuilder.addProperty( "pointtype", propValue ) );

        String metaModeStr = SparkplugBExportUtil.createModeString( mode );
        // With mode none, the mode and meta properties are left out, while facets, writable and
        // pointtype are always added.
        if ( !mode.equals( BSparkplugBMetaModeEnum.none ) )
        {
            SparkplugBExportUtil.makeSparkplugBPropertyValue( PropertyDataType.String, metaModeStr )
                    .ifPresent( propValue -> propertySetBuilder.addProperty( "mode", propValue ) );
            SparkplugBExportUtil.makeSparkplugBPropertyValue( PropertyDataType.PropertySet, createTagPropertySet( point ) )
                    .ifPresent( propValue -> propertySetBuilder.addProperty( "meta", propValue ) );
        }

        return propertySetBuilder.createPropertySet();
    }

    /**
     * This method can be used by subclasses to add additional tags to the meta data.
     */
    public Pair<String, List<Tag>> addAdditionalPropertySet(BControlPoint point){
        // Returning null adds nothing. Only the tag list of the pair is used; its string is
        // ignored.
        return null;
    }

    /**
     * Create a tag list with the tags of the control point,
     * filtered by the point descriptor properties of the export table.
     */
    public List<Tag> createTagList( BControlPoint point )
    {
        // The returned list must be modifiable, because createTagPropertySet adds the unit tag and
        // any additional tags to it.
        return getPointDescriptorProperties().getFilteredTags( point );
    }

    /**
     * Create a property set representing the tag values of the point.
     *
     * @return sparkplug b property set.
     */
    protected PropertySet createTagPropertySet( BControlPoint point )
    {
        List<Tag> tagsOfPoint = createTagList( point );
        BUnit unit = (BUnit) point.getFacets().getFacet(BFacets.UNITS);
        if(unit != null) {
            String unitCloudId = NiagaraTwoCloudUnitConverter.convertToCloudUnit( unit.getUnitName() );
            // A unit tag is added only when the converter returns a non-empty id.
            if(unitCloudId != null && !unitCloudId.isEmpty() ) {
                tagsOfPoint.add( new Tag( BFacets.UNITS, BString.make( unitCloudId ) ) );
            }
        }

        Pair<String, List<Tag>> additionalSets = addAdditionalPropertySet(point);
        if(additionalSets != null) {
            tagsOfPoint.addAll(additionalSets.getSecond());
        }

        return SparkplugBExportUtil.createTagPropertySet( tagsOfPoint );
    }

    /**
     * Converts the value to its correspondent Sparkplug B value.
     *
     * @return The converted value which must be created via MetricBuilder.
     */
    abstract protected Object getConvertedValue( BValue value );

    /**
     *
     * @param point Check if point type is legal.
     * @return true => point type is legal.
     */
    abstract protected boolean isPointTypeLegal( BControlPoint point );

    /**
     * Writes value on priority = 17
     * @param value
     */
    protected void setExportedPointValue(Object value) {
        // Writes a non-null value at level 17, the fallback slot, with no default value.
        setExportedPointValue(value, false, 17, null);
    }

    /**
     * Writes the received updated value of the cloud into the Niagara data point.
     * The point descriptor is configured to export the point as writable.
     *
     * @param value The new value from the cloud.
     * @param priority The priority to command at.
     * @param defaultValue The default value to be used if all priorities are null up to and including the command priority.
     * @param isNull Specifies if the write value is null.
     */
    abstract protected void setExportedPointValue(Object value, boolean isNull, int priority, Object defaultValue);

    private boolean isPriorityValid(int priority) {
        // A command is accepted only at exactly the chosen write priority. For example, with
        // priority 8 configured, a CMD at 8 is written and one at 10 is ignored.
        return priority == chooseWritePriority();
    }

    /**
     * Creates the birth metric from the configured and subscribed point.
     * The metric is built from the export name, the data type and the point value,
     * with the meta data as its properties.
     *
     * @return The created and configured birth metric.
     */
    protected Optional<Metric> createBirthMetric(BControlPoint point, BSparkplugBMetaModeEnum mode) {
        // Birth metrics are built only while the status is valid, with meta data chosen by the
        // given mode.
        if ( !getStatus().isValid() )
        {
            return Optional.empty();
        }

        final BStatusValue outValue = point.getOutStatusValue();
        // Unlike createCovMetric, a null status still goes through getConvertedValue here.
        Object convertedValue = getConvertedValue(outValue);

        final MetricDataType metricType = MetricDataType.fromInteger( getDataType().getOrdinal() );
        final Metric.MetricBuilder metricBuilder = new Metric.MetricBuilder( getExportName(), metricType, convertedValue );
        // The properties are set on the builder before createMetric, so a failed build loses them
        // with the metric.
        metricBuilder.properties( buildMetricProperties(mode) );

        try
        {
            Metric metric = metricBuilder.createMetric();
            return Optional.of( metric );
        }
        catch ( SparkplugInvalidTypeException e )
        {
            log.warning( () -> this.getSlotPath() + " failed to build metric from value because of " + e );
        }

        return Optional.empty();
    }

    /**
     * Builds the property set of the metric from the meta data property set.
     */
    protected PropertySet buildMetricProperties( BSparkplugBMetaModeEnum mode )
    {
        final PropertySet.PropertySetBuilder propBuilder = new PropertySet.PropertySetBuilder();
        PropertySet facetsProperties = createMetaDataPropertySet( mode );
        if ( null != facetsProperties )
        {
            return facetsProperties;
        }

        return propBuilder.createPropertySet();
    }

    /**
     *  Builds the metric out of the referenced point in the configuration.
     *  The optional has no value, if the proxy point cannot be resolved.
     *  The convertion of the BStatusValue value to the known SparkplugB metric value is executed within the
     *  MetricBuilder.
     *  Depending on the meta mode, meta data information are also converted into metric properties.
     *
     *  @return An accociated metric, might be present. Possible reasons for the absence are
     *  <li>If the status isn't valid.</li>
     *  <li>The referenced point is missing</li>
     *  <li>The convertion of the point value does not fit</li>
     *          This error might happen, if in the point list a reference is changed to one
     *          which produces a different value type.
     */
    public Optional<Metric> buildBirthMetric(BSparkplugBMetaModeEnum mode)
    {
        // This is checked again in createBirthMetric, which subclasses may call directly.
        if ( !getStatus().isValid() )
        {
            return Optional.empty();
        }

        Optional<BControlPoint> pointOptional = getPoint();
        if ( !pointOptional.isPresent() )
        {
            return Optional.empty();
        }

        return createBirthMetric(pointOptional.get(), mode);
    }

    /**
     * Handles the command requests of the cloud and writes the value into the point.
     *
     * @param metric The cloud metric including command information.
     */
    public void handleCmd(final Metric metric ) {
        log.finer(() -> this.getSlotPath() + " received CMD value " + metric.getValue() + " for metric " + metric.getName() );

        // Do not accept import if not valid
        if ( !getStatus().isValid() )
        {
            // Commands are dropped while disabled, faulty, down or stale.
            return;
        }
        if ( !getWritable() )
        {
            log.finer(() -> this.getSlotPath() + " ignored CMD because it is not writable!" );
            return;
        }

        Object cmdValue = metric.getValue();
        boolean isNull = metric.getIsNull();
        // Niagara default
        Object defaultValue = null;
        // Initialize with priority of local device
        int priority = this.getLocalDevice().isPresent() ? this.getLocalDevice().get().getDefaultWritePriority() : 17;

        final PropertySet propertySet = metric.getProperties();
        if ( propertySet != null )
        {
            // Check and convert for correct priority
            // In case of write, the command has to be send at the exact priority otherwise not allowed
            if ( propertySet.containsKey( PRIORITY_KEY ) )
            {
                // The priority property is expected to hold a Short; any other value type fails
                // the cast.
                priority = ( (Short) propertySet.get( PRIORITY_KEY ).getValue() ).shortValue();
            }
            if ( !isPriorityValid( priority ) )
            {
                log.finer(() -> this.getSlotPath() + " ignored CMD because priority is not valid or not allowed!" );
                return;
            }

            if ( propertySet.containsKey( DEFAULT_VALUE_KEY ) )
            {
                // The default value is passed on as received, without conversion.
                defaultValue = propertySet.get( DEFAULT_VALUE_KEY ).getValue();
            }
        }

        setExportedPointValue( cmdValue, isNull, priority, defaultValue );
    }

    /**
     *  writePointValue checks if the export point is located locally (in this station)
     *  and it will then writes the relevant slot of the point
     *  or checks if the export point is located remotely (in another station)
     *  and it will write the value to the virtual component of the export point
     *
     *  @param levelInt The level to write at.
     *  @param statusValue The value to be written.
     *
     *  @return Indicates whether writing the value was successful or not.
     */
    protected boolean writePointValueLocalOrVirtual (int levelInt, BStatusValue statusValue) {
        Optional<BControlPoint> pointOpt = getPoint();
        if (pointOpt.isPresent()) {
            BControlPoint controlPoint = pointOpt.get();
            BAbstractProxyExt proxyExt = controlPoint.getProxyExt();
            // Only a BNiagaraProxyExt marks a point from another station, which is written through
            // its virtual component.
            boolean isNiagaraNetworkPoint = (proxyExt.getType() == BNiagaraProxyExt.TYPE);
            BOrd pointOrd = null;
            BOrd slotOrd = null;
            // Level 17 maps to the fallback slot and any other level to "in" plus the level. For
            // example, 8 gives "in8".
            String slotName =  (levelInt == 17) ? "fallback" : "in" + levelInt;
            // For a Niagara network point, build the ords of the virtual point and its slot
            if (isNiagaraNetworkPoint) {
                BComponent nstation = SparkplugBImportUtil.findParent( proxyExt, BDevice.class);
                String stationStr = "station:|" + nstation.getSlotPathOrd();
                // Drops the first five characters of the point id. For example, "virt:abc" gives
                // "abc".
                String pointString = proxyExt.get("pointId").toString().substring(5); // skip 'virt:'
                String pointPath = "/virtual|virtual:" + pointString;

                // The combined ord is unescaped as a whole, and every $ left behind is rewritten
                // as ~24 before the ords are made.
                pointPath = SlotPath.unescape(stationStr + pointPath).replace("$", "~24");
                String slotPath = pointPath + "/" + slotName;
                pointOrd = BOrd.make(pointPath);
                slotOrd = BOrd.make(slotPath);
            }

            BComponent targetComp = null;
            if (isNiagaraNetworkPoint) {
                try {
                    OrdTarget target = pointOrd.resolve();
                    // A null target means the virtual point could not be reached, and nothing is
                    // written.
                    if (target == null) {
                        return false;
                    }
                    // The slot ord is resolved only for its side effect. If it throws, the catch
                    // logs the failure and returns false before anything is written.
                    slotOrd.resolve().getComponent();
                    targetComp = target.getComponent();
                } catch (Exception e) {
                    log.severe(() -> this.getSlotPath() + ": failed to get virtual component for point because: " + e);
                    return false;
                }
            } else {
                targetComp = controlPoint;
            }
            if (targetComp != null) {
                // The whole status value replaces the slot content by name on either the local
                // point or the virtual component.
                targetComp.set( slotName, statusValue );
                return true;
            }
        }
        return false;
    }

    /**
     *  writePointStatusLocalOrVirtual checks if the export point is located locally (in this station)
     *  and it will then writes the relevant slot of the point
     *  or checks if the export point is located remotely (in another station)
     *  and it will write the value to the virtual component of the export point, of the relevant slot
     *
     * @param status The Niagara status to write to the point.
     *
     *  @return Indicates whether writing the value was successful or not.
     */
    protected boolean writePointStatusLocalOrVirtual (BStatus status) {
        Optional<BControlPoint> pointOpt = getPoint();
        if (pointOpt.isPresent()) {
            BControlPoint controlPoint = pointOpt.get();
            BAbstractProxyExt proxyExt = controlPoint.getProxyExt();
            boolean isNiagaraNetworkPoint = (proxyExt.getType() == BNiagaraProxyExt.TYPE);
            BOrd pointOrd = null;
            BOrd slotOrd = null;
            // Status writes use the same priority slot as commands, so a fault lands where the
            // last command value sits.
            int levelInt = chooseWritePriority();
            String slotName =  (levelInt == 17) ? "fallback" : "in" + levelInt;

            // For a Niagara network point, build the ords of the virtual point and its slot
            if (isNiagaraNetworkPoint) {
                BComponent nstation = SparkplugBImportUtil.findParent( proxyExt, BDevice.class);
                String stationStr = "station:|" + nstation.getSlotPathOrd();
                String pointString = proxyExt.get("pointId").toString().substring(5); // skip 'virt:'
                String pointPath = "/virtual|virtual:" +pointString;

                pointPath = SlotPath.unescape(stationStr + pointPath).replace("$", "~24");
                String slotPath = pointPath + "/" + slotName;
                pointOrd = BOrd.make(pointPath);
                slotOrd = BOrd.make(slotPath);
            }

            BComponent targetComp = null;
            if (isNiagaraNetworkPoint) {
                try {
                    OrdTarget target = pointOrd.resolve();
                    if (target == null) {
                        return false;
                    }
                    slotOrd.resolve().getComponent();
                    targetComp = target.getComponent();
                } catch (Exception e) {
                    log.severe(() -> this.getSlotPath() + ": failed to get virtual component for point because: " + e);
                    return false;
                }
            } else {
                targetComp = controlPoint;
            }

            if (targetComp != null) {
                ((BStatusValue)targetComp.get(slotName)).setStatus(status);
                return true;
            }
        }
        return false;
    }

    /**
     * @return true - if the ord points to a foreign virtual point
     */
    protected boolean isNiagaraNetworkPoint() {
        Optional<BControlPoint> pointOptional = getPoint();
        // The point must resolve and carry a BNiagaraProxyExt; any other proxy counts as local.
        if(pointOptional.isPresent() && (pointOptional.get().getProxyExt().getType() == BNiagaraProxyExt.TYPE)) {
           return true;
        }
        return false;
    }

    /**
     * @return priority on which the value will be written into the point (fallback = default)
     */
    private int chooseWritePriority() {
        // Choose priority
        if( !getPriority().getStatus().isNull() )
        {
            // The priority facets limit this to 2..17 with no decimals. For example, 8.0 becomes
            // 8.
            return (int) getPriority().getValue();
        }
        else if( getLocalDevice().isPresent() )
        {
            return getLocalDevice().get().getDefaultWritePriority();
        }
        // Used when the priority is null and no local device is an ancestor; 17 selects the
        // fallback slot.
        return 17;
    }

    /**
     * Gets the closest local device where the point descriptor is part of.
     */
    private Optional<BSparkplugBLocalDevice> getLocalDevice(){
        // Searches this descriptor's ancestors for a local device; empty when none is found.
        BSparkplugBLocalDevice localDevice = SparkplugBImportUtil.findParent(this, BSparkplugBLocalDevice.class);
        if(localDevice != null){
            return Optional.of(localDevice);
        }
        return Optional.empty();
    }
}
