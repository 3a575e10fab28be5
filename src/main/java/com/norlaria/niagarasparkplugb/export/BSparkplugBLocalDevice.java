package com.norlaria.niagarasparkplugb.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norlaria.niagarasparkplugb.BILocalEdgeNode;
import com.norlaria.niagarasparkplugb.BISparkplugBCovSender;
import com.norlaria.niagarasparkplugb.BSparkplugBNetwork;
import com.norlaria.niagarasparkplugb.enums.BSparkplugBMetaModeEnum;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import com.norlaria.niagarasparkplugb.mqttclient.INiagaraSparkplugBMqttClient;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.history.BCapacity;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.StatePayload;

/**
 * The BSparkplugBLocalDevice is the representation of a SparkplugB Edge Of Network Node (EoN). It is able
 * to send data change values (COV) to the broker from all BSparkplugBPointDescriptor
 * children.
 */
@NiagaraProperties
(
  {
    // status and faultCause are transient, so every start begins in fault until checkConfiguration
    // recomputes the bits.
    @NiagaraProperty(name = "status", type = "BStatus", defaultValue = "BStatus.fault", flags = Flags.READONLY | Flags.TRANSIENT),
    @NiagaraProperty(name = "faultCause", type = "String", defaultValue = "", flags = Flags.READONLY | Flags.TRANSIENT),
    @NiagaraProperty(
      name = "initialized",
      type = "boolean",
      defaultValue = "false",
      flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN),
    @NiagaraProperty(name = "groupId", type = "String", defaultValue = "G1"),
    @NiagaraProperty(name = "edgeNodeId", type = "String", defaultValue = "NiagaraEmalytics"),
    @NiagaraProperty(
      name = "defaultWritePriority",
      type = "int",
      defaultValue = "16",
      facets = @Facet(value = "BFacets.make(BFacets.MIN, BInteger.make(2), BFacets.MAX, BInteger.make(17))")),
    @NiagaraProperty(name = "offlineBufferConfig",
      type = "BSparkplugBOfflineBufferConfig",
      defaultValue = "new BSparkplugBOfflineBufferConfig()"),
    @NiagaraProperty(
      name = "birthDeathSequence",
      type = "int",
      defaultValue = "0",
      flags = Flags.READONLY | Flags.HIDDEN),
    @NiagaraProperty(name = "exportTable",
      type = "BSparkplugBExportTable",
      defaultValue = "new BSparkplugBExportTable()")
  }
)
@NiagaraActions
(
  {
    @NiagaraAction(
      name = "sendBirth",
      flags = Flags.ASYNC
    ),
    @NiagaraAction(
      name = "sendBirthAddUpdate",
      flags = Flags.ASYNC | Flags.HIDDEN
    ),
    @NiagaraAction(
      name = "sendDeath",
      flags = Flags.ASYNC
    ),
    @NiagaraAction(
      name = "sendAllMetrics",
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
    ),
    @NiagaraAction(
      name = "gotoDefaults",
      flags = Flags.HIDDEN
    )
  }
) @NiagaraType
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class BSparkplugBLocalDevice extends BComponent
  implements BILocalEdgeNode,
    BISparkplugBCovSender,
    BIHistorySource {
  /**
   * Slot for the <code>status</code> property.
   * Status or validation errors.
   */
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT,
    BStatus.fault,
    null);

  /**
   * Get the <code>status</code> property.
   * Status or validation errors.
   */
  @Override
  public BStatus getStatus() {
    return (BStatus) get(status);
  }

  /**
   * Set the <code>status</code> property.
   * Status or validation errors.
   */
  public void setStatus(BStatus v) {
    set(status, v, null);
  }

  //endregion

  //region Property "faultCause"

  /**
   * Slot for the <code>faultCause</code> property.
   * Error message
   */
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT,
    "",
    null);

  /**
   * Get the <code>faultCause</code> property.
   * Error message
   */
  public String getFaultCause() {
    return getString(faultCause);
  }

  /**
   * Set the <code>faultCause</code> property.
   * Error message
   */
  public void setFaultCause(String v) {
    setString(faultCause, v, null);
  }

  //endregion

  //region Property "initialized"

  /**
   * Slot for the <code>initialized</code> property.
   * Flag to mark that the LocalDevice initialized its children (add) and sent a BIRTH message (nbirth)
   */
  public static final Property initialized = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN,
    false,
    null);

  /**
   * Get the <code>initialized</code> property.
   * Flag to mark that the LocalDevice initialized its children (add) and sent a BIRTH message (nbirth)
   */
  public boolean getInitialized() {
    return getBoolean(initialized);
  }

  /**
   * Set the <code>initialized</code> property.
   * Flag to mark that the LocalDevice initialized its children (add) and sent a BIRTH message (nbirth)
   */
  public void setInitialized(boolean v) {
    setBoolean(initialized, v, null);
  }

  //endregion

  //region Property "groupId"

  /**
   * Slot for the <code>groupId</code> property.
   * SparkplugB Group Id
   */
  public static final Property groupId = newProperty(0,
    "G1",
    null);

  /**
   * Get the <code>groupId</code> property.
   * SparkplugB Group Id
   */
  @Override
  public String getGroupId() {
    return getString(groupId);
  }

  /**
   * Set the <code>groupId</code> property.
   * SparkplugB Group Id
   */
  public void setGroupId(String v) {
    setString(groupId, v, null);
  }

  //endregion

  //region Property "edgeNodeId"

  /**
   * Slot for the <code>edgeNodeId</code> property.
   * Id of the SparkplugB Edge Node
   */
  public static final Property edgeNodeId = newProperty(0,
    "NiagaraEmalytics",
    null);

  /**
   * Get the <code>edgeNodeId</code> property.
   * Id of the SparkplugB Edge Node
   */
  @Override
  public String getEdgeNodeId() {
    return getString(edgeNodeId);
  }

  /**
   * Set the <code>edgeNodeId</code> property.
   * Id of the SparkplugB Edge Node
   */
  public void setEdgeNodeId(String v) {
    setString(edgeNodeId, v, null);
  }

  //endregion

  //region Property "defaultWritePriority"

  /**
   * Slot for the <code>defaultWritePriority</code> property.
   * Defines the default write priority for writeable points to use when writing cov values to remote
   */
  public static final Property defaultWritePriority = newProperty(0,
    16,
    BFacets.make(BFacets.MIN, BInteger.make(2), BFacets.MAX, BInteger.make(17)));

  /**
   * Get the <code>defaultWritePriority</code> property.
   * Defines the default write priority for writeable points to use when writing cov values to remote
   */
  public int getDefaultWritePriority() {
    return getInt(defaultWritePriority);
  }

  /**
   * Set the <code>defaultWritePriority</code> property.
   * Defines the default write priority for writeable points to use when writing cov values to remote
   */
  public void setDefaultWritePriority(int v) {
    setInt(defaultWritePriority, v, null);
  }

  //endregion

  //region Property "offlineBufferConfig"

  /**
   * Slot for the <code>offlineBufferConfig</code> property.
   * Defines the configuration of the point data history. Needed for retaining the history database.
   */
  public static final Property offlineBufferConfig = newProperty(0,
    new BSparkplugBOfflineBufferConfig(),
    null);

  /**
   * Get the <code>offlineBufferConfig</code> property.
   * Defines the configuration of the point data history. Needed for retaining the history database.
   */
  public BSparkplugBOfflineBufferConfig getOfflineBufferConfig() {
    return (BSparkplugBOfflineBufferConfig) get(offlineBufferConfig);
  }

  /**
   * Set the <code>offlineBufferConfig</code> property.
   * Defines the configuration of the point data history. Needed for retaining the history database.
   */
  public void setOfflineBufferConfig(BSparkplugBOfflineBufferConfig v) {
    set(offlineBufferConfig, v, null);
  }

  /**
   * Slot for the <code>birthDeathSequence</code> property.
   * Birth/death sequence number, increased after every death certificate
   */
  public static final Property birthDeathSequence = newProperty(Flags.READONLY | Flags.HIDDEN,
    0,
    null);

  /**
   * Get the <code>birthDeathSequence</code> property.
   * Birth/death sequence number, increased after every death certificate
   */
  public int getBirthDeathSequence() {
    // birthDeathSequence is not transient, so its value is saved with the station and the sequence
    // continues from it after a restart.
    return getInt(birthDeathSequence);
  }

  /**
   * Set the <code>birthDeathSequence</code> property.
   * Birth/death sequence number, increased after every death certificate
   */
  public void setBirthDeathSequence(int v) {
    setInt(birthDeathSequence, v, null);
  }

  //endregion

  //region Property "exportTable"

  /**
   * Slot for the <code>exportTable</code> property.
   * Table for assigning points and groups of points to this device
   */
  public static final Property exportTable = newProperty(0,
    new BSparkplugBExportTable(),
    null);

  /**
   * Get the <code>exportTable</code> property.
   * Table for assigning points and groups of points to this device
   */
  public BSparkplugBExportTable getExportTable() {
    return (BSparkplugBExportTable) get(exportTable);
  }

  /**
   * Set the <code>exportTable</code> property.
   * Table for assigning points and groups of points to this device
   */
  public void setExportTable(BSparkplugBExportTable v) {
    set(exportTable, v, null);
  }

  //endregion

  //region Action "sendBirth"

  /**
   * Slot for the <code>sendBirth</code> action.
   */
  public static final Action sendBirth = newAction(Flags.ASYNC, null);

  /**
   * Invoke the <code>sendBirth</code> action.
   */
  public void sendBirth() {
    invoke(sendBirth, null, null);
  }

  //endregion

  //region Action "sendBirthAddUpdate"

  /**
   * Slot for the <code>sendBirthAddUpdate</code> action.
   */
  public static final Action sendBirthAddUpdate = newAction(Flags.ASYNC | Flags.HIDDEN, null);

  /**
   * Invoke the <code>sendBirthAddUpdate</code> action.
   */
  public void sendBirthAddUpdate() {
    invoke(sendBirthAddUpdate, null, null);
  }

  //endregion

  //region Action "sendDeath"

  /**
   * Slot for the <code>sendDeath</code> action.
   */
  public static final Action sendDeath = newAction(Flags.ASYNC, null);

  /**
   * Invoke the <code>sendDeath</code> action.
   */
  public void sendDeath() {
    invoke(sendDeath, null, null);
  }

  //endregion

  //region Action "sendAllMetrics"

  /**
   * Slot for the <code>sendAllMetrics</code> action.
   */
  public static final Action sendAllMetrics = newAction(Flags.ASYNC, null);

  /**
   * Invoke the <code>sendAllMetrics</code> action.
   */
  public void sendAllMetrics() {
    invoke(sendAllMetrics, null, null);
  }

  //endregion

  //region Action "sendAddTags"

  /**
   * Slot for the <code>sendAddTags</code> action.
   */
  public static final Action sendAddTags = newAction(Flags.ASYNC, null);

  /**
   * Invoke the <code>sendAddTags</code> action.
   */
  public void sendAddTags() {
    invoke(sendAddTags, null, null);
  }

  //endregion

  //region Action "sendAddUpdateTags"

  /**
   * Slot for the <code>sendAddUpdateTags</code> action.
   */
  public static final Action sendAddUpdateTags = newAction(Flags.ASYNC, null);

  /**
   * Invoke the <code>sendAddUpdateTags</code> action.
   */
  public void sendAddUpdateTags() {
    invoke(sendAddUpdateTags, null, null);
  }

  //endregion

  //region Action "sendCleanTags"

  /**
   * Slot for the <code>sendCleanTags</code> action.
   */
  public static final Action sendCleanTags = newAction(Flags.ASYNC, null);

  /**
   * Invoke the <code>sendCleanTags</code> action.
   */
  public void sendCleanTags() {
    invoke(sendCleanTags, null, null);
  }

  //endregion

  //region Action "gotoDefaults"

  /**
   * Slot for the <code>gotoDefaults</code> action.
   */
  public static final Action gotoDefaults = newAction(Flags.HIDDEN, null);

  /**
   * Invoke the <code>gotoDefaults</code> action.
   */
  public void gotoDefaults() {
    invoke(gotoDefaults, null, null);
  }

  //endregion

  //region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSparkplugBLocalDevice.class);

  //endregion

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private static final Logger logger = Logger.getLogger("emalyticsSparkplugB.server");
  private static final BIcon icon = BIcon.std("deviceLocal.png");
  public static final Lexicon lex = BSparkplugBNetwork.LEX;
  private static final String NBIRTH = "NBIRTH";
  private static final String NDEATH = "NDEATH";
  private static final String NCMD = "NCMD";
  private static final String NDATA = "NDATA";
  private static final String DDATA = "DDATA";
  private static final String PRIMARY_HOST_APP_DOWN_SLOT_NAME = "primaryHostApplicationDown";

  // An empty string means no NCMD subscription is held.
  private String ncmdTopicName = "";
  private String stateTopicName = "";
  // Message sequence counter; getMsgSeq keeps it in 0..255.
  private AtomicInteger msgSeq = new AtomicInteger(0);
  private CovCollector covCollector = null;
  private Thread covCollectorThread = null;
  private final PointSubscriber pointSubscriber = new PointSubscriber();
  private final DeviceSubscriber deviceSubscriber = new DeviceSubscriber();
  private BIHistory history;
  private Thread sendHistoryToBrokerThread;
  // The client's future of the latest publish; shutdownDevice waits on it after the NDEATH.
  private volatile Future<String> lastPublish;

  /////////////////////////////////////////////////////////////////
  // Common
  /////////////////////////////////////////////////////////////////

  @Override
  public void changed(Property property, Context context) {
    // Changes arriving while the component is not running are ignored, including the superclass
    // handling.
    if (!isRunning()) {
      return;
    }

    super.changed(property, context);

    // The NCMD topic contains groupId and edgeNodeId, so a new id requires moving the subscription.
    if ((property == groupId || property == edgeNodeId) && checkConfiguration()) {
      updateCmdTopicSubscription();
    }
  }

  @Override
  public void stopped() throws Exception {
    super.stopped();
    // No NDEATH is sent when the component stops.
    shutdownDevice(false);
    pointSubscriber.unsubscribeAll();
    deviceSubscriber.unsubscribeAll();
    stopBufferCollecting();
  }

  @Override
  public void started() throws Exception {
    super.started();
    // An empty edge node id is replaced by the station name at start.
    if (this.getEdgeNodeId().isEmpty()) {
      this.setEdgeNodeId(Sys.getStation().getStationName());
    }
    this.checkConfiguration();
  }

  @Override
  public BIcon getIcon() {
    return icon;
  }


  public final BSparkplugBNetwork getSparkplugBNetwork() {
    // The local device is a direct child of the network; any other parent makes the cast throw.
    return (BSparkplugBNetwork)getParent();

  }

  /////////////////////////////////////////////////////////////////
  // SparkplugB
  /////////////////////////////////////////////////////////////////

  public void initialize(boolean initForPrimaryHostAppUsage) {
    // Does nothing unless the configuration yields a valid status. With initForPrimaryHostAppUsage
    // the node only subscribes to the STATE topic; NCMD subscription, birth and replay happen
    // later in processState, once the primary host reports online.
    if (!checkConfiguration()) {
      return;
    }

    try {
      // Prepare mechanisms for collecting need to be done before anything else
      startCovBufferCollecting();
      startOfflineBufferCollecting();
      if (initForPrimaryHostAppUsage) {
        subscribeStateTopic();
      } else {
        // Must be set before sendBirthAndMode and the publishes below, which refuse to send while
        // initialized is false.
        setInitialized(true);
        logger.fine(() -> "Local Device initialized. Now initializing children ... ");
        // NCMD is subscribed before the NBIRTH, so a host's rebirth request on that birth is heard.
        updateCmdTopicSubscription();
        sendBirthAndMode(BSparkplugBMetaModeEnum.none);
        // The history replay is started only after the NBIRTH has been published.
        sendHistoryDataToBroker();
        getExportTable().forceInitializeOnDeviceDescriptors();
        getExportTable().updatePointsStatus();
        logger.fine(() -> "Local Device children initialized");
      }
    } catch (Exception e) {
      e.printStackTrace();
      String message = (e.getMessage() == null) ? "" : e.getMessage();
      logger.warning("Local Device not initialized. Error: " + message);
      setFaultCause(message);
      // Ensure all children are shutdown, maybe they where already initialized, but
      // a bad write property stops the initialization process
      this.checkConfiguration();
    }
  }


  // Derives the status bits from the network and this device's configuration. DISABLED and DOWN
  // mirror the network. FAULT is set when the network is in fault, when namespace, groupId or
  // edgeNodeId is empty, or when faultCause is non-empty. This method never clears an existing
  // faultCause, so FAULT stays set until that property is emptied. Returns whether the resulting
  // status is valid. A node still initialized when the network turns disabled is shut down first,
  // so its NDEATH goes out while it is valid.
  public boolean checkConfiguration() {
    if (getInitialized() && getSparkplugBNetwork().getStatus().isDisabled()) {
      shutdownDevice(true);
    }
    int newStatus = getStatus().getBits();
    String faultCause = this.getFaultCause();
    BStatus networkStatus = getSparkplugBNetwork().getStatus();

    if (!networkStatus.isDisabled()) {
      newStatus &= ~BStatus.DISABLED;
    } else {
      newStatus |= BStatus.DISABLED;
    }

    if (networkStatus.isDown()) {
      newStatus |= BStatus.DOWN;
    } else {
      newStatus &= ~BStatus.DOWN;
    }

    // Check required fields
    if (getNameSpace().isEmpty() || this.getGroupId().isEmpty() || this.getEdgeNodeId().isEmpty()) {
      faultCause =  lex.get("LocalDevice.requiredFieldsEmpty");
    }

    if (faultCause.isEmpty() && !networkStatus.isFault()) {
      newStatus &= ~BStatus.FAULT;
    } else {
      newStatus |= BStatus.FAULT;
    }

    BStatus newStatusStatus = BStatus.make(newStatus);
    // Descriptors are started or shut down only when the bits actually change, so repeated calls
    // with an unchanged status do not re-initialize children.
    if (this.getStatus().getBits() != newStatus) {
      setStatus(newStatusStatus);
      if (newStatusStatus.isValid()) {
        getExportTable().forceInitializeOnDeviceDescriptors();
      } else {
        getExportTable().forceShutdownOnDeviceDescriptors();
      }
      getExportTable().updatePointsStatus();
    }
    setFaultCause(faultCause);
    return newStatusStatus.isValid();
  }


  // Needs a valid status. Any previous STATE subscription is dropped first so a repeated call does
  // not leave two handlers. Subscribes with QoS 0, and errors are logged.
  public void subscribeStateTopic() {
    if (!getStatus().isValid()) {
      return;
    }
    unsubscribeStateTopic();

    try {
      stateTopicName = getSparkplugBNetwork().getStateTopic();
      subscribeTopic(stateTopicName, 0, (topic, mqttMessage) ->
          processState(mqttMessage.getPayload()));
      logger.fine(() -> "Local Device subscribed on topic " + stateTopicName);
      logger.fine(() -> "Local Device waiting for Primary Application STATE");
    } catch (Exception e) {
      logger.warning(() -> "Local Device could not update topic subscription because " + e);
    }
  }


  public void unsubscribeStateTopic() {
    if (!stateTopicName.isEmpty()) {
      unsubscribeTopic(stateTopicName);
      stateTopicName = "";
    }
  }


  // The old NCMD topic is unsubscribed even when the status is invalid. A new subscription, and
  // the descriptors' own renewal, happen only with a valid status.
  private void updateCmdTopicSubscription() {
    if (!ncmdTopicName.isEmpty()) {
      unsubscribeTopic(ncmdTopicName);
      logger.fine(() -> "Local Device unsubscribed topic " + ncmdTopicName);
    }

    if (!getStatus().isValid()) {
      return;
    }

    try {
      ncmdTopicName = this.getNCmdTopic();
      subscribeTopic(ncmdTopicName, 0, (topic, mqttMessage) ->
          proccessCMD(mqttMessage.getPayload()));
      logger.fine(() -> "Local Device subscribed on topic " + ncmdTopicName);
    } catch (Exception e) {
      logger.warning(() -> "Local Device could not update topic subscription because " + e);
    }

    getExportTable().forceUpdateCmdTopicSubscriptionOnDeviceDescriptors();
  }


  @Override
  public void unsubscribeTopic(String topic) {
    // Without a client nothing happens; client errors are logged, not thrown.
    Optional<INiagaraSparkplugBMqttClient> nMqttClient = getMqttClient();
    if (!nMqttClient.isPresent()) {
      return;
    }

    try {
      // Unsubscribe the device
      nMqttClient.get().unsubscribe(topic);
    } catch (Exception e) {
      logger.warning(() -> "Local Device could not unsubscribe topic because " + e);
    }
  }


  @Override
  public void subscribeTopic(String topic, int qos, BiConsumer<String, MqttMessage> lambda) throws Exception {

    // Without an MQTT client this returns silently; errors from the client itself reach the
    // caller.
    Optional<INiagaraSparkplugBMqttClient> mqttClientOptional = this.getMqttClient();
    if (!mqttClientOptional.isPresent()) {
      return;
    }

    INiagaraSparkplugBMqttClient mqttClient = mqttClientOptional.get();
    mqttClient.subscribe(topic, qos, lambda);
  }


  /**
   * Tries to send a death certificate, unsubscribes all topics and shuts the device down.
   *
   * @param sendDeathCertificate defines if an NDEATH is send before the shutdown
   */
  private void shutdownDevice(boolean sendDeathCertificate) {
    // The NDEATH is published while the node is still initialized and valid, and this waits until
    // the client has taken it, so it reaches the broker before the network's clean disconnect.
    // checkConfiguration runs next so the DISABLED/FAULT test further down sees the network's
    // current state. Nothing happens unless the node was initialized, so calls after the first do
    // nothing until it is initialized again.
    boolean wasInitialized = getInitialized();
    if (sendDeathCertificate && wasInitialized) {
      this.doSendDeath();
      try {
        if (lastPublish != null) {
          lastPublish.get();
        }
      } catch (Exception e) {
        logger.warning("Failed to send NDEATH because of " + e.getMessage());
      }
    }
    setInitialized(false);
    checkConfiguration();
    if (wasInitialized) {
      this.unsubscribe();
      if (covCollectorThread != null) {
        // Buffered COV metrics are flushed before the collector stops, otherwise they would be
        // lost.
        if (covCollector.getBufferSize() > 0) {
          covCollector.sendBuffer();
        }
        covCollector.stop();
        covCollector = null;
        // Wait up to one second for the thread to finish
        try {
          // The collector reference is already dropped, so this field is cleared even if the
          // thread is still running after the one-second wait.
          covCollectorThread.join(1000);
        } catch (InterruptedException e) {
          logger.warning("disconnect Exception: " + e.getMessage());
        }
        covCollectorThread = null;
      }

      if (sendHistoryToBrokerThread != null) {
        // Wait up to one second for the thread to finish
        try {
          sendHistoryToBrokerThread.join(1000);
        } catch (InterruptedException e) {
          logger.warning("SendHistoryToBrokerThread Exception: " + e.getMessage());
        }
        sendHistoryToBrokerThread = null;
      }

      // On an ordinary shutdown the history stays referenced, so publishes can still be recorded
      // while the primary host is marked down. It is released only when the device is disabled or
      // in fault.
      if (getStatus().isDisabled() || getStatus().isFault()) {
        this.stopBufferCollecting();
      }

      getExportTable().forceShutdownOnDeviceDescriptors();
      getExportTable().updatePointsStatus();
    }
  }


  // The public shutdown attempts an NDEATH first.
  public void shutdownDevice() {
    shutdownDevice(true);
  }


  /**
   * Unsubscribe all topic.
   */
  protected void unsubscribe() {
    // A missing client leaves both stored topic names unchanged; otherwise both are cleared.
    Optional<INiagaraSparkplugBMqttClient> nMqttClient = this.getMqttClient();
    if (!nMqttClient.isPresent()) {
      logger.warning("Local Device not unsubscribed. Error: missing mqtt client");
      return;
    }

    try {
      // Unsubscribe the device
      if (!ncmdTopicName.isEmpty()) {
        nMqttClient.get().unsubscribe(ncmdTopicName);
      }
      ncmdTopicName = "";

      if (!stateTopicName.isEmpty()) {
        nMqttClient.get().unsubscribe(stateTopicName);
      }
      stateTopicName = "";
    } catch (Exception e) {
      logger.warning(() -> "Local Device failed unsubscribe NCMD & STATE topic because " + e);
    }
  }

  /**
   * Overwrite to dispatch network actions to the networks background thread
   */
  @Override
  public IFuture post(Action action, BValue argument, Context cx) {
    // Actions are queued on the network's worker instead of running on the caller's thread. The
    // returned future is always null, so callers cannot wait for completion.
    this.getSparkplugBNetwork().getWorker().postAsync(new Invocation(this, action, argument, cx));
    return null;
  }

  /////////////////////////////////////////////////////////////////
  // SparkplugB messages
  /////////////////////////////////////////////////////////////////

  /**
   * Send the birth certificate with the defined mode.
   *
   * @param metaModeEnum the BirthMode
   */
  public void sendBirthAndMode(BSparkplugBMetaModeEnum metaModeEnum) {
    // Refuses to send unless initialized. The node's NBIRTH is published before the device
    // descriptors are asked for their birth certificates, so device births follow the node birth
    // as Sparkplug requires.
    if (!getInitialized()) {
      logger.warning(
          () -> "can not send birth certificate, because LocalEdgeNode is not initialized");
      return;
    }

    Optional<SparkplugBPayload> nbirthOptional = createNBirthCertificate(metaModeEnum);
    if (!nbirthOptional.isPresent()) {
      return;
    }

    SparkplugBPayload nbirth = nbirthOptional.get();
    publishSparkplugBMessage(nbirth, getNBirthTopic());
    logger.fine("Local Device send NBIRTH with " + nbirth.getMetricCount() + " metrics.");
    getExportTable().forceBirthCertificateOnDeviceDescriptors(metaModeEnum);
  }


  /**
   * Action for sending a full birth certificate.
   * Also triggers the birth certificates of the DeviceDescriptors.
   */
  public void doSendBirth() {
    sendBirthAndMode(BSparkplugBMetaModeEnum.none);
  }


  /**
   * Action for sending a birth certificate with the add and update mode.
   */
  public void doSendBirthAddUpdate() {
    sendBirthAndMode(BSparkplugBMetaModeEnum.addUpdate);
  }


  /**
   * Action for sending a death certificate.
   * Flushes the COV buffer before the NDEATH is published.
   */
  public void doSendDeath() {
    if (!isRunning()) {
      return;
    }

    if (!getInitialized()) {
      logger.warning(
          () -> "could not send death because config failed");
      return;
    }

    // Building the certificate advances birthDeathSequence even if the publish below is skipped.
    Optional<SparkplugBPayload> deathMessageOpt = createNDeathCertificate();
    if (!deathMessageOpt.isPresent()) {
      return;
    }

    // The COV buffer is flushed first so buffered values are published ahead of the NDEATH.
    if (covCollector != null) {
      covCollector.sendBuffer();
    }
    publishSparkplugBMessage(deathMessageOpt.get(), getNDeathTopic());
  }


  // Publishes one payload per topic: NDATA for this node's points and one DDATA per device
  // descriptor. Offline buffering follows the export table setting.
  public void doSendAllMetrics() {
    if (!getInitialized()) {
      logger.warning(
          () -> "Local Device can not send metrics data, because LocalEdgeNode is not initialized");
      return;
    }

    // Batch the metrics into one payload per topic
    HashMap<String, List<Metric>> map = new HashMap<>();

    // Add the local device metrics
    generateMetricsHashMap(getExportTable(), getNDataTopic(), map);

    for (Map.Entry<String, List<Metric>> entry : map.entrySet()) {
      SparkplugBPayload payload = buildSparkplugBPayload(entry.getValue());
      publishSparkplugBMessage(payload, entry.getKey(), getExportTable().getEnableOfflineBuffer());
    }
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


  public void doGotoDefaults() {
    // Nothing to be done
  }


  // Descriptors whose point cannot be resolved are skipped. The point's "out" slot is read as a
  // BStatusValue, and descriptors that produce no COV metric add nothing.
  private List<Metric> getMetrics(BSparkplugBPointDescriptor[] pointDescriptors) {
    List<Metric> metrics = new ArrayList<>();
    for (BSparkplugBPointDescriptor pointDescriptor : pointDescriptors) {

      Optional<BControlPoint> optional = pointDescriptor.getPoint();

      if (optional.isPresent()) {
        BControlPoint point = optional.get();

        // Read the value of the point's out slot
        BStatusValue value = (BStatusValue) point.get("out");

        // Add Metric to list
        Optional<Metric> covMetric = pointDescriptor.createCovMetric(value);
        covMetric.ifPresent(metrics::add);
      }
    }
    return metrics;
  }


  // Collects metrics for the base's point descriptors under the given topic, then recurses into
  // device descriptors using each one's DDATA topic. Metrics already in the map for the same topic
  // are appended rather than replaced, so two bases mapping to one topic end up in a single
  // payload.
  private void generateMetricsHashMap(BComponent base, String topic, HashMap<String, List<Metric>> map) {
    BSparkplugBPointDescriptor[] pointDescriptors = base.getChildren(
      BSparkplugBPointDescriptor.class);
    List<Metric> list = getMetrics(pointDescriptors);

    // Batch metrics together based on group, edgenode and device
    List<Metric> existing = map.getOrDefault(topic, new ArrayList<>());
    if (!existing.isEmpty()) {
      // Add to our list
      list.addAll(existing);
    }

    map.put(topic, list);

    logger.fine("generateMetricsHashMap base " + base + " topic " + topic + " list " + list);
    BSparkplugBDeviceDescriptor[] deviceDescriptors = base.getChildren(
      BSparkplugBDeviceDescriptor.class);

    // Recursively add all devices
    for (BSparkplugBDeviceDescriptor deviceDescriptor : deviceDescriptors) {
      generateMetricsHashMap(deviceDescriptor, deviceDescriptor.getDDataTopic(this), map);
    }
  }


  @Override
  public void publishSparkplugBMessage(SparkplugBPayload sparkplugBPayload, String topic) {
    publishSparkplugBMessage(sparkplugBPayload, topic, false);
  }


  @Override
  public void publishSparkplugBMessage(SparkplugBPayload sparkplugBPayload, String topic, boolean offlineBuffering) {
    if (!isRunning()) {
      return;
    }

    if (getStatus().isDisabled() || getStatus().isFault()) {
      return;
    }

    Optional<INiagaraSparkplugBMqttClient> mqttClientOptional = getMqttClient();
    if (!mqttClientOptional.isPresent()) {
      return;
    }

    INiagaraSparkplugBMqttClient mqttClient = mqttClientOptional.get();

    // When buffering is requested, the encoded bytes go to the offline history first, provided the
    // node is initialized or the primary host is marked down. Data produced while the host is
    // offline is therefore still recorded. Publishing needs both initialized and a valid status.
    // lastSendRecordTimestamp moves forward only when the same record was also published, so
    // stored but unsent records stay ahead of it and are replayed later. Any exception is logged
    // and not passed to the caller.
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      SparkplugBPayloadEncoder encoder = new SparkplugBPayloadEncoder();
      byte[] bytes = null;
      BAbsTime historyRecordTimeStamp = null;
      try {
        bytes = encoder.getBytes(sparkplugBPayload, false);
        if ((getInitialized() || getSparkplugBNetwork().getPrimaryHostApplicationDown()) && offlineBuffering && bytes != null) {
          historyRecordTimeStamp = sendPayloadToHistory(topic, bytes);
        }
        if (getInitialized() && getStatus().isValid()) {
          lastPublish = mqttClient.publish(topic, 0, bytes, false);
          logger.finer(() -> "Local Device send " + sparkplugBPayload.getMetricCount() +
            " metrics on topic " + topic);
          if (historyRecordTimeStamp != null) {
            getOfflineBufferConfig().setLastSendRecordTimestamp(historyRecordTimeStamp);
          }
        } else {
          logger.finest(() -> "Local Device can not publish SparkplugB message, it is not initialized");
        }
      } catch (Exception e) {
        logger.warning("Local Device could not publish message because of " + e);
      }
      return null;
    });
  }


  // The NBIRTH holds the export table's birth metrics for the given mode, the optional system info
  // metric, "bdSeq", and "Node Control/Rebirth" set to false. bdSeq is read from the stored value
  // without advancing it; only building an NDEATH advances it. Returns empty if a metric cannot be
  // built with its declared type.
  protected Optional<SparkplugBPayload> createNBirthCertificate(BSparkplugBMetaModeEnum metaModeEnum) {
    List<Metric> exportedMetrics = getExportTable().getBirthMetrics(metaModeEnum);

    Optional<Metric> sysInfoOpt = SparkplugBExportUtil.createSysInfoCertificate(
      getExportTable().getPointDescriptorProperties().getFilteredTags(this),
      getEdgeNodeId(),
      getExportTable().getChildren(BSparkplugBDeviceDescriptor.class),
      metaModeEnum
    );
    sysInfoOpt.ifPresent(exportedMetrics::add);

    SparkplugBPayload nbirthPayload = buildSparkplugBPayload(exportedMetrics);
    try {
      Metric rebirthMetric = new Metric
        .MetricBuilder("Node Control/Rebirth", MetricDataType.Boolean, false)
        .createMetric();
      nbirthPayload.addMetric(new Metric
        .MetricBuilder("bdSeq", MetricDataType.Int64, Long.valueOf(getBirthDeathSequence()))
        .createMetric());
      nbirthPayload.addMetric(rebirthMetric);
    } catch (SparkplugInvalidTypeException e) {
      logger.warning(() -> "could not create nbirth certificate for "
        + this.getName() + " because of " + e);
      return Optional.empty();
    }
    return Optional.of(nbirthPayload);
  }


  // Builds and encodes a new NDEATH, which advances birthDeathSequence on every call. Returns an
  // empty array if the certificate cannot be built or encoded.
  public byte[] getNDeathMessage() {
    Optional<SparkplugBPayload> deathPayloadOpt = createNDeathCertificate();
    if (deathPayloadOpt.isPresent()) {
      try {
        return new SparkplugBPayloadEncoder().getBytes(deathPayloadOpt.get(), false);
      } catch (IOException e) {
        logger.warning(() -> "Could not convert NDEATH certificate to bytes for "
          + this.getName() + " because of " + e);
      }
    }
    return new byte[]{};
  }


  // The NDEATH carries a timestamp and bdSeq only, with no message sequence number. Returns empty
  // on any failure.
  public Optional<SparkplugBPayload> createNDeathCertificate() {
    try {
      SparkplugBPayload.SparkplugBPayloadBuilder deathPayload =
        new SparkplugBPayload.SparkplugBPayloadBuilder().setTimestamp(new Date());
      deathPayload = addBdSeqNum(deathPayload);
      return Optional.of(deathPayload.createPayload());
    } catch (Exception e) {
      logger.warning(() -> "Could not create NDEATH certificate for "
        + this.getName() + " because of " + e);
    }
    return Optional.empty();
  }


  // Adds the current birthDeathSequence as the Int64 "bdSeq" metric, then advances the stored
  // value with a wrap at 256: 254 becomes 255, and 255 becomes 0. The stored value changes on
  // every call, so each NDEATH that is built moves the sequence on, even one that is only turned
  // into bytes. A null builder is replaced by a fresh one.
  private SparkplugBPayload.SparkplugBPayloadBuilder addBdSeqNum(
    SparkplugBPayload.SparkplugBPayloadBuilder payload)
    throws Exception {

    if (payload == null) {
      payload = new SparkplugBPayload.SparkplugBPayloadBuilder();
    }

    int bdSeq = getBirthDeathSequence();
    payload
      .addMetric(new Metric.MetricBuilder("bdSeq", MetricDataType.Int64,
        Long.valueOf(bdSeq)).createMetric());

    // Increment the sequence number
    if (++bdSeq >= 256) {
      // Reset to 0 after birthdeathnumber 255
      bdSeq = 0;
    }
    setBirthDeathSequence(bdSeq);

    return payload;
  }


  /////////////////////////////////////////////////////////////////
  // Topic functions
  /////////////////////////////////////////////////////////////////

  public String getNDeathTopic() {
    return this.getTopicString(NDEATH);
  }


  public String getNCmdTopic() {
    return this.getTopicString(NCMD);
  }


  public String getNDataTopic() {
    return this.getTopicString(NDATA);
  }


  private String getNBirthTopic() {
    return this.getTopicString(NBIRTH);
  }


  // Topic layout is namespace/group/type/edgeNode; with the default ids an NBIRTH goes to
  // "<namespace>/G1/NBIRTH/NiagaraEmalytics".
  private String getTopicString(String topicType) {
    return this.getNameSpace() + "/" + this.getGroupId() + "/" + topicType + "/" + getEdgeNodeId();
  }

  /////////////////////////////////////////////////////////////////
  // SparkplugB Callbacks
  /////////////////////////////////////////////////////////////////

  public void proccessCMD(byte[] bytes) {
    // Payloads that cannot be parsed are ignored. A "Node Control/Rebirth" metric triggers a birth
    // in addUpdate mode whatever its value, and each such metric in the payload triggers its own
    // birth. All other metrics go to the export table.
    Optional<SparkplugBPayload> cmdPayloadOptional = SparkplugBExportUtil.parseSparkplugbPayload(bytes);
    if (!cmdPayloadOptional.isPresent()) {
      return;
    }

    SparkplugBPayload cmdPayload = cmdPayloadOptional.get();
    logger.finest(() -> "Local Device received NCMD payload with " +
      cmdPayload.getMetricCount() + " metrics");
    List<Metric> cmdMetrics = cmdPayload.getMetrics();
    cmdMetrics.forEach(metric -> {
      // Handle rebirth requests, pass all other commands to the export table
      if ("Node Control/Rebirth".equals(metric.getName())) {
        handleEdgeRebirthCmd();
      } else {
        getExportTable().handleEdgeNodeCmd(metric);
      }
    });
  }


  // The STATE payload is read as JSON into StatePayload and ignored when the network has no
  // primaryHostApplicationDown slot. Online: the down flag is cleared. The node is then
  // initialized, or, if it already is, its NCMD subscription is renewed before it is reborn and
  // history is replayed. Offline: an NDEATH is sent only on the change from up to down, then the
  // flag is set, subscriptions are dropped and a reconnect is scheduled. Only IOException is
  // handled here.
  public void processState(byte[] payload) {
    try {
      StatePayload state = new ObjectMapper().readValue(payload, StatePayload.class);
      logger.fine(() -> "Local Device received Primary Application STATE: "
        + (state.isOnline() ? "online" : "offline")
        + "; timestamp: "
        + new Date(state.getTimestamp()));

      Property primaryHostApplicationDown = getSparkplugBNetwork().getProperty(PRIMARY_HOST_APP_DOWN_SLOT_NAME);
      if (primaryHostApplicationDown != null) {

        if (state.isOnline()) {
          // Primary Host Application is online again
          getSparkplugBNetwork().set(PRIMARY_HOST_APP_DOWN_SLOT_NAME, BBoolean.make(false));
          getSparkplugBNetwork().pingOk();

          if (!getInitialized()) {
            // Local Edge Node is not initialized yet, initialize it
            this.initialize(false);
          } else {
            // Local Edge Node is already initialized: renew the NCMD topic subscription, then
            // send a new birth
            this.updateCmdTopicSubscription();
            this.sendBirthAndMode(BSparkplugBMetaModeEnum.none);
            this.sendHistoryDataToBroker();
            getExportTable().updatePointsStatus();
          }

        } else {
          // Primary Host Application is offline
          // Send NDEATH message only if the host was not already marked as down
          if (!((BBoolean) getSparkplugBNetwork().get(PRIMARY_HOST_APP_DOWN_SLOT_NAME)).getBoolean()) {
            this.doSendDeath();
          }

          // The flag is set only after the check above, so a repeated offline STATE does not send
          // a second NDEATH.
          getSparkplugBNetwork().set(PRIMARY_HOST_APP_DOWN_SLOT_NAME, BBoolean.make(true));
          getSparkplugBNetwork().pingFail("Primary Host Application is OFFLINE. Trying to reconnect in " +
            getSparkplugBNetwork().getCommunication().getConnectionLostWaitingTime().getSeconds() +
            " s.");
          // Clears both ncmdTopicName and stateTopicName, so no further STATE messages reach this
          // device until subscribeStateTopic runs again.
          this.unsubscribe();

          getExportTable().updatePointsStatus();
          getSparkplugBNetwork().delayedReconnect(300L);
        }
      }
    } catch (IOException e) {
      logger.warning(() -> "Local Device could not read STATE payload");
    }
  }


  public void handleEdgeRebirthCmd() {
    logger.fine(() -> "Local Device received REBIRTH.");
    this.sendBirthAndMode(BSparkplugBMetaModeEnum.addUpdate);
  }

  /////////////////////////////////////////////////////////////////
  // Cov handling
  /////////////////////////////////////////////////////////////////

  @Override
  public long getCovTime() {
    // Collect interval in milliseconds; zero or less disables batching in sendCovMetric.
    return getExportTable().getCovCollectTime().getMillis();
  }


  // Node COV metrics go to the NDATA topic, and only while the network is enabled and this device
  // is neither disabled nor in fault.
  @Override
  public void sendCovMetric(Metric metric) {
    if (getSparkplugBNetwork().getEnabled() && !getStatus().isDisabled() && !getStatus().isFault()) {
      sendCovMetric(getNDataTopic(), metric);
    }
  }


  private void sendCovMetric(String topic, Metric... metric /* NOSONAR */) {
    if (!isRunning()) {
      return;
    }

    logger.finest(() -> " COV metric(s) to sent: " + metric.length);

    // With a positive collect time, metrics are queued in the collector and sent as a batch; if no
    // collector exists they are dropped. With zero or less, anything still buffered is flushed
    // first so older values go out before this one. The metric is then published at once, offline
    // buffering following the export table setting.
    if (getCovTime() > 0) {
      if (covCollector != null) {
        covCollector.addCovMetric(topic, metric);
      }
    } else {
      if (covCollector != null && covCollector.getBufferSize() > 0) {
        covCollector.sendBuffer();
      }
      this.publishSparkplugBMessage(buildSparkplugBPayload(Arrays.asList(metric)), topic, getExportTable().getEnableOfflineBuffer());
    }
  }

  
  // Every call takes the next message sequence number, whether or not the payload is later
  // published. An empty list gives a payload with a timestamp and seq only.
  @Override
  public SparkplugBPayload buildSparkplugBPayload(List<Metric> metrics) {
    SparkplugBPayload.SparkplugBPayloadBuilder payloadBuilder =
      new SparkplugBPayload.SparkplugBPayloadBuilder()
        .setTimestamp(new Date())
        .setSeq(this.getMsgSeq());
    if (!metrics.isEmpty()) {
      payloadBuilder = payloadBuilder.addMetrics(metrics);
    }

    return payloadBuilder.createPayload();
  }


  // Returns the Sparkplug payload sequence number. The counter is read and advanced in one atomic
  // step that wraps 255 to 0, so values run 0..255 and then wrap, also for overlapping calls.
  protected long getMsgSeq() {
    return msgSeq.getAndUpdate(seq -> (seq + 1) % 256);
  }


  // Empty while the network has no MQTT client; callers treat that as nothing to do.
  private Optional<INiagaraSparkplugBMqttClient> getMqttClient() {
    BSparkplugBNetwork network = getSparkplugBNetwork();

    INiagaraSparkplugBMqttClient mqttClient = network.getMqttClient();
    if (null != mqttClient) {
      return Optional.of(mqttClient);
    }
    return Optional.empty();
  }

  /////////////////////////////////////////////////////////////////
  // Subscribe
  /////////////////////////////////////////////////////////////////

  public void subscribePoint(BControlPoint point, Consumer<BValue> lambda) {
    pointSubscriber.subscribePoint(point, lambda);
  }


  public void unsubscribePoint(BControlPoint point, Consumer<BValue> lambda) {
    pointSubscriber.unsubscribePoint(point, lambda);
  }


  public void subscribeDevice(BDevice device, Consumer<BValue> lambda) {
    deviceSubscriber.subscribeDevice(device, lambda);
  }


  public void unsubscribeDevice(BDevice device) {
    deviceSubscriber.unsubscribeDevice(device);
  }


  // Only the history config owned by offlineBufferConfig is applied. The connection is closed by
  // try-with-resources.
  public void historyConfigChanged(BHistoryConfig bHistoryConfig, Property property) {
    if (!isRunning() || bHistoryConfig != getOfflineBufferConfig().getHistoryConfig()) {
      return;
    }
    BHistoryService service = (BHistoryService) Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    try (HistoryDatabaseConnection conn = db.getDbConnection(null)) {
      conn.reconfigureHistory(getOfflineBufferConfig().getHistoryConfig());
    }
  }


  @Override
  public String getNameSpace() {
    return getSparkplugBNetwork().getAuthenticator().getNameSpace();
  }


  public void handleConnectionLost() {
    this.checkConfiguration();
    getExportTable().updatePointsStatus();
  }


  /////////////////////////////////////////////////////////////////
  // History functions
  /////////////////////////////////////////////////////////////////

  private BAbsTime sendPayloadToHistory(String topic, byte[] payload) {
    // Returns null when nothing was stored, either because the history is not set up or because
    // its capacity is bounded at zero records. The payload is stored Base64-encoded with its
    // topic. The returned timestamp lets the caller mark the record as sent.
    if (history == null) {
      logger.warning("Could not add message to history. History not initialized yet.");
      return null;
    }
    // Do not add record to history, if capacity is 0
    BCapacity capacity = getOfflineBufferConfig().getHistoryConfig().getCapacity();
    if (!capacity.isUnlimited() && capacity.getMaxRecords() == 0) {
      return null;
    }

    BHistoryService service = (BHistoryService) Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    HistoryDatabaseConnection conn = db.getDbConnection(null);

    BMetricRecord record = new BMetricRecord();
    record.setMessage(Base64.getEncoder().encodeToString(payload));
    record.setTimestamp(BAbsTime.now());
    record.setTopicName(topic);

    conn.append(history, record);
    conn.close();
    return record.getTimestamp();
  }


  // Does nothing when the history was never set up or no MQTT client exists. The replay runs on
  // its own thread, so the caller does not wait for it; shutdownDevice waits at most one second
  // for that thread.
  private void sendHistoryDataToBroker() {
    if (history == null) {
      logger.warning("Could not send history data to broker. History is null.");
      return;
    }
    Optional<INiagaraSparkplugBMqttClient> mqttClientOptional = getMqttClient();
    if (!mqttClientOptional.isPresent()) {
      return;
    }

    // Replay starts at lastSendRecordTimestamp minus bufferLookBackTime and runs to the newest
    // record. Records inside the look-back window are therefore published again: with a last send
    // at t and a look-back of 5 minutes, everything from t − 5 min is sent. Records go straight to
    // the client, without the status checks or history append of publishSparkplugBMessage. A
    // failed publish is logged and skipped, and each successful one advances
    // lastSendRecordTimestamp.
    sendHistoryToBrokerThread = new Thread(
        () -> {
          INiagaraSparkplugBMqttClient mqttClient = mqttClientOptional.get();
          BHistoryService service = (BHistoryService) Sys.getService(BHistoryService.TYPE);
          BHistoryDatabase db = service.getDatabase();
          HistoryDatabaseConnection conn = db.getDbConnection(null);
          BAbsTime startTime = getOfflineBufferConfig().getLastSendRecordTimestamp()
              .subtract(getOfflineBufferConfig().getBufferLookBackTime());
          BITable<BHistoryRecord> bHistoryRecords = conn.timeQuery(history, startTime, null);
          TableCursor<BHistoryRecord> cursor = bHistoryRecords.cursor();
          int counter = 0;
          while (cursor.next()) {
            BMetricRecord record = (BMetricRecord) cursor.get();
            byte[] bytes = Base64.getDecoder().decode(record.getMessage());
            try {
              mqttClient.publish(record.getTopicName(), 0, bytes, false);
              getOfflineBufferConfig().setLastSendRecordTimestamp(record.getTimestamp());
              counter++;
            } catch (Exception e) {
              logger.warning("Could not send retain data to " + record.getTopicName());
            }
          }
          logger.fine("Send " + counter + " retained messages. First entry time: "
              + startTime + "; Last entry time: " + getOfflineBufferConfig().getLastSendRecordTimestamp());
          conn.close();
        }
    );
    sendHistoryToBrokerThread.start();
  }

  ///////////////////////////////////////
  // Starting history service
  ///////////////////////////////////////

  /**
   * Creates the source ord based on the actual session ord.
   */
  private BOrd getSourceOrd() {
    // Null when the component is not mounted or the space has no session ord.
    BComponentSpace cs = this.getComponentSpace();
    if (cs == null) {
      return null;
    }
    BOrd base = cs.getOrdInSession();
    return base == null ? null : BOrd.make(base, this.getHandleOrd());
  }

  private void initHistory() throws ServiceNotFoundException {
    BHistoryService service = (BHistoryService) Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    try (HistoryDatabaseConnection conn = db.getDbConnection(null)) {
      initHistory(conn);
    }
  }

  // The history id combines only the station name and "SparkplugBHistory", so every local device
  // in the station uses the same history. An existing history is reconfigured rather than
  // recreated, which keeps its records.
  private void initHistory(HistoryDatabaseConnection conn) throws ServiceNotFoundException {
    BHistoryConfig config = getOfflineBufferConfig().getHistoryConfig();

    config.setSource(BOrdList.make(this.getSourceOrd()));
    config.setTimeZone(BTimeZone.getLocal());
    config.setRecordType(BTypeSpec.make("emalyticsSparkplugB", "MetricRecord"));
    config.setId(BHistoryId.make(Sys.getStation().getStationName(), "SparkplugBHistory"));

    BHistoryId id = config.getId();
    if (!conn.exists(id)) {
      conn.createHistory(config);
    } else {
      conn.reconfigureHistory(config);
    }

    history = conn.getHistory(id);
  }

  /**
   * Starts the @CovCollector thread.
   * Only if there is no    @CovCollector thread already running a new thread will be started.
   */
  private void startCovBufferCollecting() {
    // At most one collector per device; a call while one exists does nothing.
    if (covCollector == null) {
      covCollector = new CovCollector(this);
      covCollectorThread = new Thread(covCollector);
      covCollectorThread.start();
    }
  }


  // A failure here only prints the trace. history then stays null, and later appends and replays
  // log a warning and skip.
  private synchronized void startOfflineBufferCollecting() {
    try {
      initHistory();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  // Only drops the reference; records already in the database are kept and can be replayed once
  // the history is set up again.
  private synchronized void stopBufferCollecting() {
    history = null;
  }

}
