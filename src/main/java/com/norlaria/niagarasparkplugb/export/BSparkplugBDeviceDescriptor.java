/*
 * Publishes one device's points as a Sparkplug B device under the local edge node found among its
 * ancestors. It resolves its ord to a BDevice and can take that device's name as its export name.
 * It sends DBIRTH and DDEATH messages, subscribes to its DCMD topic and passes commands to child
 * point descriptors by export name, and forwards COV metrics as DDATA, either at once or through a
 * CovCollector thread. checkConfiguration recomputes the DISABLED, DOWN and FAULT status bits, and
 * subscribing, births and deaths all depend on the result. Lifecycle order matters: started sets
 * the export name and subscribes, descendantsStarted starts the collector thread, and stopped
 * unsubscribes and joins that thread.
 */
package com.norlaria.niagarasparkplugb.export;

import com.norlaria.niagarasparkplugb.BILocalEdgeNode;
import com.norlaria.niagarasparkplugb.BISparkplugBCovSender;
import com.norlaria.niagarasparkplugb.BSparkplugBNetwork;
import com.norlaria.niagarasparkplugb.enums.BSparkplugBMetaModeEnum;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBImportUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;

@NiagaraType
@NiagaraProperties({
        // deviceStatus mirrors the referenced device's status and is never persisted; births and
        // deaths are refused while it is invalid.
        @NiagaraProperty(
                name = "deviceStatus",
                type = "BStatus",
                defaultValue = "BStatus.ok",
                flags = Flags.READONLY | Flags.TRANSIENT
        ),
        @NiagaraProperty(
                name = "useDeviceName",
                type = "boolean",
                defaultValue = "true"
        ),
        @NiagaraProperty(
                name = "dataType",
                type = "BDynamicEnum",
                flags = Flags.READONLY | Flags.HIDDEN,
                defaultValue = "BDynamicEnum.DEFAULT",
                override = true
        ),
        @NiagaraProperty(
                name = "writable",
                flags = Flags.READONLY | Flags.HIDDEN,
                type = "boolean",
                defaultValue = "false",
                override = true
        ),
        @NiagaraProperty(
                name = "covCollectTime",
                type = "BRelTime",
                defaultValue = "BRelTime.make(2500)",
                facets = @Facet("BFacets.make(BFacets.MIN, BRelTime.make(0), BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)")
        ),
        @NiagaraProperty(
                name = "maxBufferLength",
                type = "int",
                defaultValue = "50"
        ),
        @NiagaraProperty(
                name = "enableOfflineBuffer",
                type = "boolean",
                defaultValue = "false"
        )
})
@NiagaraActions({
        // Each action is ASYNC; invoking it runs the matching doX method below, so the Sparkplug
        // messages are published off the caller's thread.
        @NiagaraAction(
                name = "sendBirth",
                flags = Flags.ASYNC
        ),
        @NiagaraAction(
                name = "sendDeath",
                flags = Flags.ASYNC
        ),
        @NiagaraAction(
                name = "sendAddTags",
                flags = Flags.ASYNC
        ),
        @NiagaraAction(
                name = "sendAddUpdateTags",
                flags = Flags.ASYNC
        ),
        @NiagaraAction(
                name = "sendCleanTags",
                flags = Flags.ASYNC
        )
})
public class BSparkplugBDeviceDescriptor extends BSparkplugBDescriptor
        implements BISparkplugBExportFolder, BISparkplugBCovSender {
    //region Generated

    /**
     * Slot for the {@code deviceStatus} property.
     *
     * @see #getDeviceStatus
     * @see #setDeviceStatus
     */
    public static final Property deviceStatus = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);

    /**
     * Get the {@code deviceStatus} property.
     *
     * @see #deviceStatus
     */
    public BStatus getDeviceStatus() {
        return (BStatus) get(deviceStatus);
    }

    /**
     * Set the {@code deviceStatus} property.
     *
     * @see #deviceStatus
     */
    public void setDeviceStatus(BStatus v) {
        set(deviceStatus, v, null);
    }

    /**
     * Slot for the {@code useDeviceName} property.
     *
     * @see #getUseDeviceName
     * @see #setUseDeviceName
     */
    public static final Property useDeviceName = newProperty(0, true, null);

    /**
     * Get the {@code useDeviceName} property.
     *
     * @see #useDeviceName
     */
    public boolean getUseDeviceName() {
        return getBoolean(useDeviceName);
    }

    /**
     * Set the {@code useDeviceName} property.
     *
     * @see #useDeviceName
     */
    public void setUseDeviceName(boolean v) {
        setBoolean(useDeviceName, v, null);
    }

    /**
     * Slot for the {@code dataType} property.
     */
    public static final Property dataType = newProperty(Flags.READONLY | Flags.HIDDEN, BDynamicEnum.DEFAULT, null);

    /**
     * Slot for the {@code writable} property.
     */
    public static final Property writable = newProperty(Flags.READONLY | Flags.HIDDEN, false, null);

    /**
     * Slot for the {@code covCollectTime} property.
     *
     * @see #getCovCollectTime
     * @see #setCovCollectTime
     */
    public static final Property covCollectTime = newProperty(0, BRelTime.make(2500), BFacets.make(BFacets.MIN, BRelTime.make(0), BFacets.SHOW_MILLISECONDS, BBoolean.TRUE));

    /**
     * Get the {@code covCollectTime} property.
     *
     * @see #covCollectTime
     */
    public BRelTime getCovCollectTime() {
        return (BRelTime) get(covCollectTime);
    }

    /**
     * Set the {@code covCollectTime} property.
     *
     * @see #covCollectTime
     */
    public void setCovCollectTime(BRelTime v) {
        set(covCollectTime, v, null);
    }

    /**
     * Slot for the {@code maxBufferLength} property.
     *
     * @see #getMaxBufferLength
     * @see #setMaxBufferLength
     */
    public static final Property maxBufferLength = newProperty(0, 50, null);

    /**
     * Get the {@code maxBufferLength} property.
     *
     * @see #maxBufferLength
     */
    public int getMaxBufferLength() {
        return getInt(maxBufferLength);
    }

    /**
     * Set the {@code maxBufferLength} property.
     *
     * @see #maxBufferLength
     */
    public void setMaxBufferLength(int v) {
        setInt(maxBufferLength, v, null);
    }

    /**
     * Slot for the {@code enableOfflineBuffer} property.
     *
     * @see #getEnableOfflineBuffer
     * @see #setEnableOfflineBuffer
     */
    public static final Property enableOfflineBuffer = newProperty(0, false, null);

    /**
     * Get the {@code enableOfflineBuffer} property.
     *
     * @see #enableOfflineBuffer
     */
    public boolean getEnableOfflineBuffer() {
        return getBoolean(enableOfflineBuffer);
    }

    /**
     * Set the {@code enableOfflineBuffer} property.
     *
     * @see #enableOfflineBuffer
     */
    public void setEnableOfflineBuffer(boolean v) {
        setBoolean(enableOfflineBuffer, v, null);
    }

    /**
     * Slot for the {@code sendBirth} action.
     *
     * @see #sendBirth()
     */
    public static final Action sendBirth = newAction(Flags.ASYNC, null);

    /**
     * Invoke the {@code sendBirth} action.
     *
     * @see #sendBirth
     */
    public void sendBirth() {
        invoke(sendBirth, null, null);
    }

    /**
     * Slot for the {@code sendDeath} action.
     *
     * @see #sendDeath()
     */
    public static final Action sendDeath = newAction(Flags.ASYNC, null);

    /**
     * Invoke the {@code sendDeath} action.
     *
     * @see #sendDeath
     */
    public void sendDeath() {
        invoke(sendDeath, null, null);
    }

    /**
     * Slot for the {@code sendAddTags} action.
     *
     * @see #sendAddTags()
     */
    public static final Action sendAddTags = newAction(Flags.ASYNC, null);

    /**
     * Invoke the {@code sendAddTags} action.
     *
     * @see #sendAddTags
     */
    public void sendAddTags() {
        invoke(sendAddTags, null, null);
    }

    /**
     * Slot for the {@code sendAddUpdateTags} action.
     *
     * @see #sendAddUpdateTags()
     */
    public static final Action sendAddUpdateTags = newAction(Flags.ASYNC, null);

    /**
     * Invoke the {@code sendAddUpdateTags} action.
     *
     * @see #sendAddUpdateTags
     */
    public void sendAddUpdateTags() {
        invoke(sendAddUpdateTags, null, null);
    }

    /**
     * Slot for the {@code sendCleanTags} action.
     *
     * @see #sendCleanTags()
     */
    public static final Action sendCleanTags = newAction(Flags.ASYNC, null);

    /**
     * Invoke the {@code sendCleanTags} action.
     *
     * @see #sendCleanTags
     */
    public void sendCleanTags() {
        invoke(sendCleanTags, null, null);
    }

    @Override
    public Type getType() {
        return TYPE;
    }

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    /**
     * Type for this class.
     */
    public static final Type TYPE = Sys.loadType(BSparkplugBDeviceDescriptor.class);
    // Shared logger used for all subscribe, publish and command traces of this descriptor.
    public static final Logger log = Logger.getLogger("emalyticsSparkplugB.server");
    // Same lexicon as the network, used for the fault cause texts in checkConfiguration.
    public static Lexicon LEX = BSparkplugBNetwork.LEX;
    // The four message type tokens form the third segment of the topic built in getTopicString.
    private static final String DBIRTH = "DBIRTH";
    private static final String DDEATH = "DDEATH";
    private static final String DCMD = "DCMD";
    private static final String DDATA = "DDATA";
    //endregion

    //===========================================================================
    //Properties
    //===========================================================================
    //region Properties
    private CovCollector covCollector = null;
    // Set together with covCollector in startCovCollection and cleared in stopped; while null,
    // collected COV metrics have nowhere to go.
    private Thread covCollectorThread = null;

    // Device currently subscribed through the local device; kept so unsubscribeDevice releases the
    // same device even after the ord has changed.
    private BDevice device;

    // Topic last passed to subscribeTopic; empty means nothing was ever subscribed, and the stored
    // value lets a later call unsubscribe the old topic after the export name changes.
    private String dcmdTopicName = "";

    //endregion

    //===========================================================================
    //Callbacks
    //===========================================================================
    //region Callbacks

    @Override
    public void changed(Property property, Context context) {
        super.changed(property, context);

        // Property changes during loading or after stop are ignored; only a running descriptor
        // reacts.
        if (!isRunning())
            return;

        // Order matters: the old device is released while the device field still holds it, then
        // the export name may change, then the new device is subscribed and a full addUpdate birth
        // announces the result.
        if (property == ord) {
            unsubscribeDevice();
            updateDeviceNodeId();
            subscribeDevice();
            sendBirthAndMode(BSparkplugBMetaModeEnum.addUpdate);
        } else if (property == enabled) {
            // initialize runs before the birth so the status is recomputed and the subscriptions
            // exist before publishing.
            if (getEnabled()) {
                initialize();
                sendBirthAndMode(BSparkplugBMetaModeEnum.addUpdate);
            } else {
                // The death goes out before shutdown, because shutdown's checkConfiguration sets
                // DISABLED, after which doSendDeath would refuse to publish.
                doSendDeath();
                shutdown();
            }
        } else if (property == exportName)
            updateCmdTopicSubscription();
    }

    public boolean isParentLegal(BComponent parent) {
        // The descriptor may only be placed directly in an export table.
        return parent instanceof BSparkplugBExportTable;
    }

    @Override
    public void started() throws Exception {
        super.started();

        // The export name is set before checkConfiguration, since an empty export name is a fault
        // there.
        updateDeviceNodeId();
        if (checkConfiguration())
            initialize();
    }

    @Override
    public void descendantsStarted() throws Exception {
        super.descendantsStarted();
        // The collector thread starts only after all children have started; before that,
        // sendCovMetric drops metrics when covCollectTime is above zero.
        startCovCollection();
    }

    @Override
    public void stopped() {
        // shutdown runs first so no new commands or device status events arrive while the
        // collector is stopped.
        shutdown();
        if (covCollectorThread != null) {
            covCollector.stop();
            covCollector = null;
            try {
                // Waits at most one second for the collector thread; on interruption it only logs,
                // and the reference is cleared either way.
                covCollectorThread.join(1000);
            } catch (InterruptedException e) {
                log.warning("doDisconnect Exception: " + e.getMessage());
            }
            covCollectorThread = null;
        }
    }

    @Override
    public BSparkplugBExportTable getExports() {
        // Walks up the ancestors until an export table is found, so it works at any nesting depth.
        BComplex p = getParent();
        while (p != null) {
            if (p instanceof BSparkplugBExportTable)
                return (BSparkplugBExportTable) p;

            p = p.getParent();
        }
        // Reaching the root without an export table is treated as an illegal placement.
        throw new IllegalStateException();
    }
    //endregion

    //===========================================================================
    //methods
    //===========================================================================
    //region methods
    public void initialize() {
        // A disabled descriptor never subscribes to its device or its command topic.
        if (!getEnabled())
            return;

        // checkConfiguration both refreshes the status and gates the subscriptions; an invalid
        // status leaves the device and DCMD topic unsubscribed.
        if (checkConfiguration()) {
            subscribeDevice();
            subscribeDCmd();
        }
    }

    // Releases the device and command subscriptions, then recomputes the status, which for example
    // sets DISABLED after the descriptor was disabled.
    public void shutdown() {
        unsubscribeDevice();
        unsubscribeDCmd();
        checkConfiguration();
    }

    private void startCovCollection() {
        // A fresh collector is made on each start, because stopped discards the previous one.
        covCollector = new CovCollector(this);
        covCollectorThread = new Thread(covCollector);
        covCollectorThread.start();
    }

    public Optional<BILocalEdgeNode> getLocalEdgeNode() {
        // Empty when no export table is an ancestor or the table has no edge node.
        final BSparkplugBExportTable exportTable = SparkplugBImportUtil.findParent(this, BSparkplugBExportTable.class);
        if (exportTable != null)
            return exportTable.getLocalEdgeNode();
        return Optional.empty();
    }

    private Optional<BSparkplugBLocalDevice> getLocalDevice() {
        // Nearest BSparkplugBLocalDevice ancestor, which owns the device status subscriptions.
        final BSparkplugBLocalDevice localDevice = SparkplugBImportUtil.findParent(this, BSparkplugBLocalDevice.class);
        if (localDevice != null)
            return Optional.of(localDevice);
        return Optional.empty();
    }

    private void subscribeDCmd() {
        // An invalid status, such as disabled or faulted, leaves the command topic unsubscribed.
        if (!getStatus().isValid())
                return;

        final Optional<BILocalEdgeNode> localEdgeNodeOptional = getLocalEdgeNode();
        // Without an edge node there is no MQTT client to subscribe with, so the descriptor is
        // marked fault.
        if (!localEdgeNodeOptional.isPresent()) {
            setStatus(BStatus.fault);
            return;
        }
        final BILocalEdgeNode localEdgeNode = localEdgeNodeOptional.get();
        // Drops the previously stored topic first, so an export name change leaves only one live
        // command subscription.
        unsubscribeDCmd();
        try {
            // The assignment inside the call stores the new topic before subscribing, so it is
            // recorded even when subscribeTopic throws; the callback hands the raw payload bytes
            // to proccessCMD.
            localEdgeNode.subscribeTopic(dcmdTopicName = getDCmdTopic(localEdgeNode), 0, (topic, mqttMsg) -> proccessCMD(mqttMsg.getPayload()));
            log.fine(() -> getName() + " subscribed on topic " + dcmdTopicName);
        } catch (Exception e) {
            // Any subscription failure marks the descriptor fault, which blocks births until
            // checkConfiguration clears it.
            setStatus(BStatus.fault);
            log.warning(() -> getName() + " failed to subscribe to " + dcmdTopicName + "because of " + e);
        }
    }

    private void unsubscribeDCmd() {
        final Optional<BILocalEdgeNode> localEdgeNodeOptional = getLocalEdgeNode();
        if (!localEdgeNodeOptional.isPresent()) {
            // A missing edge node also marks the descriptor fault here, even during shutdown.
            setStatus(BStatus.fault);
            return;
        }
        final BILocalEdgeNode localEdgeNode = localEdgeNodeOptional.get();
        // An empty topic means no subscription was made yet, so there is nothing to release.
        if (!dcmdTopicName.isEmpty()) {
            localEdgeNode.unsubscribeTopic(dcmdTopicName);
            log.fine(() -> getName() + " unsubscribed topic " + dcmdTopicName);
        }
    }

    // Re-subscribes the device command topic for the current export name.
    public void updateCmdTopicSubscription() {
        // subscribeDCmd recomputes the topic from the current export name and drops the old one
        // first.
        subscribeDCmd();
    }

    /**
     * Handles rebirth and writebacks request on this device
     */
    private void proccessCMD(byte[] bytes) {
        // Payloads that cannot be parsed are dropped without a log entry.
        final Optional<SparkplugBPayload> cmdPayloadOptional = SparkplugBExportUtil.parseSparkplugbPayload(bytes);
        if (!cmdPayloadOptional.isPresent())
            return;

        final SparkplugBPayload cmdPayload = cmdPayloadOptional.get();
        log.finest(() -> getName() + " received DCMD with " + cmdPayload.getMetricCount() + " metrics");
        final List<Metric> cmdMetrics = cmdPayload.getMetrics();

        // Rebuilt for each command message so recently added or renamed points are found; two
        // children with the same export name make toMap throw IllegalStateException.
        final Map<String, BSparkplugBPointDescriptor> descriptorsMaps =
                Arrays.stream(getChildren(BSparkplugBPointDescriptor.class))
                        .collect(Collectors.toMap(BSparkplugBDescriptor::getExportName, d -> d));

        // Metrics are handled in payload order; a rebirth metric triggers a full birth, and any
        // other metric is matched to a point by name.
        cmdMetrics.forEach(cmd -> {
            if ("Node Control/Rebirth".equals(cmd.getName()))
                handleEdgeRebirthCmd();
            else
                handleCmd(cmd, descriptorsMaps);
        });
    }

    private void handleCmd(Metric cmd, Map<String, BSparkplugBPointDescriptor> descriptorsMaps) {
        final String metricName = cmd.getName();

        // The metric name must equal a child's export name exactly; unknown names are logged and
        // skipped without failing the rest of the payload.
        final BSparkplugBPointDescriptor descriptor = descriptorsMaps.get(metricName);
        if (null == descriptor) {
            log.warning(() -> getName() + " cannot process DCMD for metric " + metricName + " since it is not exported!");
            return;
        }
        descriptor.handleCmd(cmd);
    }

    public void handleEdgeRebirthCmd() {
        log.fine(() -> getName() + " received REBIRTH.");
        // addUpdate mode is used so the rebirth both adds new tags and updates existing ones.
        sendBirthAndMode(BSparkplugBMetaModeEnum.addUpdate);
    }

    private void subscribeDevice() {
        // Releases any earlier subscription first, so at most one device is subscribed at a time.
        unsubscribeDevice();

        // No device subscription is made while the descriptor's own status is invalid.
        if (!getStatus().isValid())
            return;

        final Optional<BDevice> deviceOptional = getDevice();
        if (!deviceOptional.isPresent()) {
            // With no resolvable device, deviceStatus is forced to ok so invalidStatusExists does
            // not block births for a descriptor without a device.
            setDeviceStatus(BStatus.ok);
            return;
        }

        device = deviceOptional.get();
        // deviceStatus is seeded from the device before subscribing, so
        // proccessDeviceStatusChanged compares later events against the real current state.
        setDeviceStatus(device.getStatus());
        final Optional<BSparkplugBLocalDevice> localDevice = getLocalDevice();
        // The status subscription is made only when a local device ancestor exists; otherwise
        // deviceStatus keeps the seeded value.
        localDevice.ifPresent(myLocalDevice -> myLocalDevice.subscribeDevice(device, this::proccessDeviceStatusChanged));
    }

    // Uses the name of the referenced device as export name.
    private void updateDeviceNodeId() {
        // With useDeviceName off, a manually entered export name is kept unchanged.
        if (!getUseDeviceName())
            return;

        final BSparkplugBExportTable exportTable = SparkplugBImportUtil.findParent(this, BSparkplugBExportTable.class);
        try {
            // The ord is resolved relative to the export table; for a device named AHU1 the export
            // name becomes AHU1. Any failure, including a non-component target, leaves the export
            // name unchanged.
            BComponent component = (BComponent) getOrd().resolve(exportTable).get();
            if (component != null) {
                String deviceNodeId = component.getName();
                setExportName(deviceNodeId);
            }
        } catch (Exception ignored) {
        }
    }

    private void unsubscribeDevice() {
        // Nothing was ever subscribed, so there is nothing to release.
        if (device == null)
            return;

        final Optional<BSparkplugBLocalDevice> localDevice = getLocalDevice();
        // Uses the stored device rather than the current ord, so this must run before the device
        // field is replaced.
        localDevice.ifPresent(myLocalDevice -> myLocalDevice.unsubscribeDevice(device));
    }

    protected Optional<BDevice> getDevice() {
        BDevice device = null;
        try {
            // The default ord is skipped without resolving and yields an empty result.
            if (!ord.isEquivalentToDefaultValue(getOrd())) {
                // Resolved relative to this descriptor; a target that is not a BDevice, or any
                // resolve error, gives an empty result.
                BObject o = getOrd().get(this);
                if (o instanceof BDevice) {
                    device = (BDevice) o;
                    log.finest("Found device " + device.getSlotPath());
                } else {
                    device = null;
                }
            }
        } catch (Exception e) {
            log.finest("Unable to resolve device ord for " + this + ": " + getOrd() + "because of " + e);
            device = null;
        }

        if (null != device)
            return Optional.of(device);
        else
            return Optional.empty();
    }
    //endregion

    //===========================================================================
    // Configuration
    //===========================================================================
    //region Configuration
    protected synchronized boolean checkConfiguration() {
        // synchronized because callbacks and lifecycle methods can recompute the status
        // concurrently; a stopped descriptor returns false without touching the status.
        if (!isRunning())
            return false;

        // Starts from the current bits so any other status bits survive; only DISABLED, DOWN and
        // FAULT are recomputed below.
        int newStatus = getStatus().getBits();
        String faultCause = "";

        final Optional<BILocalEdgeNode> localEdgeNodeOpt = getLocalEdgeNode();
        // A missing edge node counts as ok for the disabled and down checks, and is reported as a
        // fault further down instead.
        BStatus localDeviceStatus = localEdgeNodeOpt.isPresent() ? localEdgeNodeOpt.get().getStatus() : BStatus.ok;
        if (!getEnabled() || localDeviceStatus.isDisabled()) {
            // Disabled
            newStatus |= BStatus.DISABLED;
        } else {
            newStatus &= ~BStatus.DISABLED;
        }

        if (localDeviceStatus.isDown()) {
            // Down
            newStatus |= BStatus.DOWN;
        } else {
            newStatus &= ~BStatus.DOWN;
        }

        // Only the first matching cause is kept: empty export name, then missing edge node, then a
        // faulted edge node.
        if (getExportName().isEmpty())
            faultCause = "ExportName is empty";
        else if (!localEdgeNodeOpt.isPresent())
            faultCause = LEX.get("PointDescriptor.localEdgeNodeMissing");
        else if (localEdgeNodeOpt.get().getStatus().isFault())
            faultCause = LEX.get("DeviceDescriptor.nodeStatusFault");

        // Fault
        if (faultCause.isEmpty()) {
            newStatus &= ~BStatus.FAULT;
        } else {
            newStatus |= BStatus.FAULT;
        }

        final BStatus newStatusStatus = BStatus.make(newStatus);
        // Status and child points are updated only on an actual change, so repeated checks cause
        // no extra events.
        if (getStatus().getBits() != newStatus) {
            setStatus(newStatusStatus);
            updatePointsStatus();
        }

        // Written on every check, so a cleared fault also clears the text to empty.
        setFaultCause(faultCause);

        // For example, enabled with a healthy edge node and export name AHU1 clears all three bits
        // and returns true; an empty export name sets FAULT and returns false.
        return newStatusStatus.isValid();
    }
    //endregion

    private void updatePointsStatus() {
        // Each point recomputes its own status, so a device-level change reaches all exported
        // points.
        Arrays.stream(getChildren(BSparkplugBPointDescriptor.class)).forEach(BSparkplugBPointDescriptor::checkConfiguration);
    }

    //===========================================================================
    //methods - Send Device Messages
    //===========================================================================
    //region methods - Send Device Messages
    public void sendBirthAndMode(BSparkplugBMetaModeEnum metaModeEnum) {
        // Both the descriptor status and the device status must be valid, or no birth is sent.
        if (invalidStatusExists()) return;

        final Optional<BILocalEdgeNode> localEdgeNodeOptional = getLocalEdgeNode();
        if (!localEdgeNodeOptional.isPresent()) {
            log.warning(() -> getName() + " could not send DBIRTH because local edge node is not present: " + getSlotPath());
            return;
        }
        final BILocalEdgeNode localEdgeNode = localEdgeNodeOptional.get();
        // The metrics and their meta mode come from the export util; none, add, addUpdate and
        // clean select what the birth carries.
        final List<Metric> birthMetrics = SparkplugBExportUtil.createBirthMetrics(this, metaModeEnum);
        final SparkplugBPayload birthMessage = localEdgeNode.buildSparkplugBPayload(birthMetrics);
        localEdgeNode.publishSparkplugBMessage(birthMessage, getDBirthTopic(localEdgeNode));
        log.fine(getName() + " send DBIRTH with " + birthMessage.getMetricCount() + " metrics.");
    }

    public void doSendBirth() {
        sendBirthAndMode(BSparkplugBMetaModeEnum.none);
    }

    public void doSendDeath() {
        if (invalidStatusExists()) return;

        final Optional<BILocalEdgeNode> localEdgeNodeOptional = getLocalEdgeNode();
        if (!localEdgeNodeOptional.isPresent()) {
            log.warning(() -> getName() + " could not send DDEATH because no local edge node found");
            return;
        }
        // Pending collected DDATA is flushed before the death, so queued values go out before the
        // device is declared dead.
        covCollector.sendBuffer();
        final BILocalEdgeNode localEdgeNode = localEdgeNodeOptional.get();
        // A DDEATH carries no metrics, only the payload built by the edge node.
        final SparkplugBPayload deathMessage = localEdgeNode.buildSparkplugBPayload(new ArrayList<>());
        localEdgeNode.publishSparkplugBMessage(deathMessage, getDDeathTopic(localEdgeNode));
        log.fine(getName() + " send DDEATH");
    }

    public void doSendAddTags() {
        sendBirthAndMode(BSparkplugBMetaModeEnum.add);
    }

    public void doSendAddUpdateTags() {
        sendBirthAndMode(BSparkplugBMetaModeEnum.addUpdate);
    }

    public void doSendCleanTags() {
        sendBirthAndMode(BSparkplugBMetaModeEnum.clean);
    }


    private void proccessDeviceStatusChanged(BValue value) {
        // Only transitions act: valid to valid or invalid to invalid changes nothing.
        if (value instanceof BStatus) {
            final BStatus newDeviceStatus = (BStatus) value;
            final BStatus lastDeviceStatus = getDeviceStatus();
            if (!lastDeviceStatus.isValid() && newDeviceStatus.isValid()) {
                log.finest(() -> getName() + ": subscribed device status OK, send DBIRTH.");
                // deviceStatus is set before the birth because sendBirthAndMode() refuses to
                // publish while the stored device status is invalid, and the points are made
                // valid again before it, or the birth would carry none of them.
                setDeviceStatus(newDeviceStatus);
                updatePointsStatus();
                sendBirthAndMode(BSparkplugBMetaModeEnum.none);
            } else if (lastDeviceStatus.isValid() && !newDeviceStatus.isValid()) {
                log.finest(() -> getName() + ": subscribed device status NOK, send DDEATH.");
                // The death is sent before deviceStatus is updated, because doSendDeath refuses
                // while the stored device status is invalid.
                doSendDeath();
                setDeviceStatus(newDeviceStatus);
                // Points are rechecked after the new status is stored so they take up the invalid
                // device status.
                updatePointsStatus();
            }
        }
    }

    //endregion

    //===========================================================================
    // Topics
    //===========================================================================
    //region Topics
    public String getDBirthTopic(BILocalEdgeNode localEdgeNode) {
        return getTopicString(localEdgeNode, DBIRTH);
    }

    public String getDDeathTopic(BILocalEdgeNode localEdgeNode) {
        return getTopicString(localEdgeNode, DDEATH);
    }

    public String getDCmdTopic(BILocalEdgeNode localEdgeNode) {
        return getTopicString(localEdgeNode, DCMD);
    }

    public String getDDataTopic(BILocalEdgeNode localEdgeNode) {
        return getTopicString(localEdgeNode, DDATA);
    }

    public String getTopicString(BILocalEdgeNode localEdgeNode, String topicType) {
        // With namespace spBv1.0, group G1, edge node E1 and export name AHU1, the DDATA topic is
        // spBv1.0/G1/DDATA/E1/AHU1; an empty export name leaves the last segment empty.
        return localEdgeNode.getNameSpace() + "/" +
                localEdgeNode.getGroupId() + "/" +
                topicType + "/" +
                localEdgeNode.getEdgeNodeId() + "/" +
                getExportName();
    }
    //endregion


    //===========================================================================
    //COV collection
    //===========================================================================
    //region COV collection

    @Override
    public void sendCovMetric(Metric metric) {
        // Disabled or faulted descriptor or device status drops the metric; a DOWN bit alone does
        // not block sending.
        if (getStatus().isDisabled() || getStatus().isFault() || getDeviceStatus().isDisabled() || getDeviceStatus().isFault())
            return;

        final Optional<BILocalEdgeNode> localEdgeNodeOptional = getLocalEdgeNode();
        if (!localEdgeNodeOptional.isPresent())
            return;

        final BILocalEdgeNode localEdgeNode = localEdgeNodeOptional.get();
        final String topic = getDDataTopic(localEdgeNode);

        // With a collect time above zero, metrics are queued in the collector, which batches them
        // onto the DDATA topic; if the collector is not running, the metric is dropped.
        if (getCovCollectTime().getMillis() > 0) {
            if (covCollector != null)
                covCollector.addCovMetric(topic, metric);
        } else {
            // With a zero collect time, any queued metrics are flushed first so they are not
            // overtaken by the new value.
            if (covCollector != null && covCollector.getBufferSize() > 0)
                covCollector.sendBuffer();
            final List<Metric> list = new ArrayList<>();
            list.add(metric);
            // The single metric goes out at once, and enableOfflineBuffer tells the edge node
            // whether to keep it while offline.
            localEdgeNode.publishSparkplugBMessage(localEdgeNode.buildSparkplugBPayload(list), topic, getEnableOfflineBuffer());
        }
    }

    private boolean invalidStatusExists() {
        // True when either the descriptor status or the device status is invalid; births and
        // deaths check this first.
        return !getStatus().isValid() || !getDeviceStatus().isValid();
    }
    //endregion
}
