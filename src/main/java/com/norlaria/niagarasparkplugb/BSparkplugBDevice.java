/*
 * Represents a remote Sparkplug B edge node as a Niagara device. When it is enabled and fully
 * configured, it uses the network's shared MQTT client to subscribe to the node's NBIRTH, NDEATH
 * and NDATA topics and to every device's DBIRTH under that node, then publishes an NCMD rebirth
 * request. Births fill maps of discovered metrics and child device ids, and the hidden
 * getDiscovered actions copy those maps out. Birth and data payloads write values into proxied
 * control points, matched by import name. Status goes ok on NBIRTH and down on NDEATH, and
 * initialization always unsubscribes before it resubscribes. Async actions are queued on the
 * network's worker.
 */
package com.norlaria.niagarasparkplugb;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norlaria.niagarasparkplugb.learn.BSparkplugBDiscoveryPoint;
import com.norlaria.niagarasparkplugb.learn.BSparkplugBLearnDeviceEntry;
import com.norlaria.niagarasparkplugb.mqttclient.INiagaraSparkplugBMqttClient;
import com.norlaria.niagarasparkplugb.point.BSparkplugBDevicePointFolder;
import com.norlaria.niagarasparkplugb.point.BSparkplugBPointDeviceExt;
import com.norlaria.niagarasparkplugb.point.BSparkplugBPointExtension;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBImportUtil;
import com.tridium.mqttClientDriver.BAbstractMqttDriverNetwork;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.control.BControlPoint;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.StatePayload;

/**
 * Network device for the Sparkplug B driver. Represents a remote Edge Node
 */
@NiagaraType
@NiagaraProperties
(
  {
    // Status is overridden to start down, and it is read-only because the code sets it from
    // configuration checks and incoming messages. defaultWritePriority is limited by facets to 2
    // through 17, and messageSequenceNumber is hidden as well as read-only.
    @NiagaraProperty
    (
      name = "status",
      type = "BStatus",
      defaultValue = "BStatus.down",
      flags = Flags.READONLY,
      override = true
    ),
    @NiagaraProperty
    (
      name = "groupId",
      type = "String",
      defaultValue = ""
    ),
    @NiagaraProperty
    (
      name = "edgeNodeId",
      type = "String",
      defaultValue = "NiagaraEmalytics"
    ),
    @NiagaraProperty
    (
      name = "messageSequenceNumber",
      type = "int",
      defaultValue = "0",
      flags = Flags.READONLY | Flags.HIDDEN
    ),
    @NiagaraProperty
    (
      name = "defaultWritePriority",
      type = "int",
      defaultValue = "16",
      facets = @Facet("BFacets.make(BFacets.MIN, BInteger.make(2), BFacets.MAX, BInteger.make(17))")
    ),
    @NiagaraProperty
    (
      name = "sendDefaultValue",
      type = "boolean",
      defaultValue = "false"
    ),
    @NiagaraProperty
    (
      name = "points",
      type = "BSparkplugBPointDeviceExt",
      defaultValue = "new BSparkplugBPointDeviceExt()"
    )
  }
)
@NiagaraActions
(
  {
    // sendRebirth is async, so invoking it goes through post and runs on the network worker. The
    // three hidden actions are invoked from code rather than offered to users.
    @NiagaraAction
    (
      name = "sendRebirth",
      flags = Flags.ASYNC
    ),
    @NiagaraAction
    (
      name = "initializeDevice",
      flags = Flags.HIDDEN
    ),
    @NiagaraAction
    (
      name = "getDiscoveredPoints",
      returnType = "BVector",
      flags = Flags.HIDDEN
    ),
    @NiagaraAction
    (
      name = "getDiscoveredDevices",
      returnType = "BVector",
      flags = Flags.HIDDEN
    )
  }
)
public class BSparkplugBDevice
  extends BSparkplugBAbstractEdgeNode
  implements BISparkplugBCmdSender
{
  public BSparkplugBDevice()
  {
    // hide the health slot
    setFlags(health, getFlags(health) | Flags.HIDDEN);
  }

  @Override
  public void started() throws Exception
  {
    super.started();
    // The network counts devices against its limit. A non-null return is an error message, which
    // is logged and put into the device's fault cause, and getSparkplugBNetwork later compares
    // that cause to refuse work.
    String msg = ((BAbstractMqttDriverNetwork)this.getNetwork()).incrementDeviceCount();
    if (msg != null)
    {
      logger.severe(msg);
      this.configFatal(msg);
    }
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    // Releases this node's subscriptions and shuts down each child device folder, so handlers stop
    // firing after the component stops.
    shutdownDevice();
  }

  @Override
  public void atSteadyState() throws Exception
  {
    super.atSteadyState();
  }

  @Override
  public void changed(Property property, Context context)
  {
    // Changes made before start or after stop are ignored, so initialization never runs on a
    // component that isn't running.
    if (!isRunning())
    {
      return;
    }

    super.changed(property, context);

    // A new edge node id changes every topic string, so the device re-initializes to drop the old
    // subscriptions and subscribe under the new id.
    if (property == edgeNodeId)
    {
      initializeDevice();
    }
    else if (property == enabled)
    {
      // Enabling runs full initialization, including a rebirth request; disabling only
      // unsubscribes and shuts down the child folders.
      if (getEnabled())
      {
        initializeDevice();
      }
      else
      {
        shutdownDevice();
      }
    }
    // Runs for every change that reaches here, after any re-initialization or shutdown above.
    updateStatus();
  }

  // Sends one metric to this node's NCMD topic; the payload is timestamped now and carries only
  // that metric.
  @Override
  public void sendCmdMetric(Metric metric)
  {
    String cmdTopic = getNCmdTopic();
    SparkplugBPayload sparkplugBPayload = buildSparkplugBPayload(Arrays.asList(metric));
    publishSparkplugBMessage(sparkplugBPayload, cmdTopic);
  }

  /////////////////////////////////////////////////////////////////
  // Property "status"
  /////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code status} property.
   */
  public static final Property status = newProperty(Flags.READONLY, BStatus.down, null);

  /////////////////////////////////////////////////////////////////
  // Property "groupId"
  /////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code groupId} property.
   */
  public static final Property groupId = newProperty(0, "", null);
  /**
   * Get the {@code groupId} property.
   */
  public String getGroupId() { return getString(groupId); }
  /**
   * Set the {@code groupId} property.
   */
  public void setGroupId(String v) { setString(groupId, v, null); }

  /////////////////////////////////////////////////////////////////
  // Property "edgeNodeId"
  /////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code edgeNodeId} property.
   */
  public static final Property edgeNodeId = newProperty(0, "NiagaraEmalytics", null);
  /**
   * Get the {@code edgeNodeId} property.
   */
  public String getEdgeNodeId() { return getString(edgeNodeId); }
  /**
   * Set the {@code edgeNodeId} property.
   */
  public void setEdgeNodeId(String v) { setString(edgeNodeId, v, null); }

  /////////////////////////////////////////////////////////////////
  // Property "messageSequenceNumber"
  /////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code messageSequenceNumber} property.
   */
  public static final Property messageSequenceNumber = newProperty(Flags.READONLY | Flags.HIDDEN, 0, null);
  /**
   * Get the {@code messageSequenceNumber} property.
   */
  public int getMessageSequenceNumber() { return getInt(messageSequenceNumber); }
  /**
   * Set the {@code messageSequenceNumber} property.
   */
  public void setMessageSequenceNumber(int v) { setInt(messageSequenceNumber, v, null); }

  /////////////////////////////////////////////////////////////////
  // Property "defaultWritePriority"
  /////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code defaultWritePriority} property.
   */
  public static final Property defaultWritePriority = newProperty(0, 16, BFacets.make(BFacets.MIN, BInteger.make(2), BFacets.MAX, BInteger.make(17)));

  /**
   * Get the {@code defaultWritePriority} property.
   */
  public int getDefaultWritePriority() { return getInt(defaultWritePriority); }

  /**
   * Set the {@code defaultWritePriority} property.
   */
  public void setDefaultWritePriority(int v) { setInt(defaultWritePriority, v, null); }

  /////////////////////////////////////////////////////////////////
  // Property "sendDefaultValue"
  /////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code sendDefaultValue} property.
   */
  public static final Property sendDefaultValue = newProperty(0, false, null);

  /**
   * Get the {@code sendDefaultValue} property.
   */
  public boolean getSendDefaultValue() { return getBoolean(sendDefaultValue); }

  /**
   * Set the {@code sendDefaultValue} property.
   */
  public void setSendDefaultValue(boolean v) { setBoolean(sendDefaultValue, v, null); }

  /////////////////////////////////////////////////////////////////
  // Property "points"
  /////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code points} property.
   */
  public static final Property points = newProperty(0, new BSparkplugBPointDeviceExt(), null);
  /**
   * Get the {@code points} property.
   */
  public BSparkplugBPointDeviceExt getPoints() { return (BSparkplugBPointDeviceExt)get(points); }
  /**
   * Set the {@code points} property.
   */
  public void setPoints(BSparkplugBPointDeviceExt v) { set(points, v, null); }

  //region    Start/Stop Device
  /////////////////////////////////////////////////////////////////
  // Action "initializeDevice"
  /////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code initializeDevice} action.
   */
  public static final Action initializeDevice = newAction(Flags.HIDDEN, null);

  /**
   * Invoke the {@code initializeDevice} action.
   */
  public void initializeDevice() { invoke(initializeDevice, null, null); }

  // Each topic is derived from the current namespace, group and edge node id. It is stored in a
  // field so unsubscribeTopics can release it later, and its handler is registered at QoS 0. With
  // no client nothing is subscribed. If any subscribe throws, the remaining ones are skipped. In
  // both cases the device goes to fault.
  private void subscribeTopics()
  {
    Optional<INiagaraSparkplugBMqttClient> mqttClientOptional = getMqttClient();
    if( !mqttClientOptional.isPresent())
    {
      setStatus(BStatus.fault);
      setFaultCause("mqttclient not unavailable");
      return;
    }

    INiagaraSparkplugBMqttClient mqttClient = mqttClientOptional.get();

    try
    {
      // Subscribe to NBIRTH
      nbirthTopic = getNBirthTopic();
      mqttClient.subscribe(nbirthTopic, 0, (topic, mqttMessage) -> proccessNBirth(mqttMessage.getPayload()));

      // Subscribe to NDEATH
      ndeathTopic = getNDeathTopic();
      mqttClient.subscribe(ndeathTopic, 0, (topic, mqttMessage) -> proccessNDeath(mqttMessage.getPayload()));

      // Subscribe to NDATA
      ndataTopic = getNDataTopic();
      mqttClient.subscribe(ndataTopic, 0, (topic, mqttMessage) -> proccessNData(mqttMessage.getPayload()));

      // Subscribe to DBIRTH on all devices on this edge node
      dbirthTopic = getDBirthTopic();
      // The trailing wildcard lets one subscription catch the birth of every device under this
      // node; the handler needs the topic to learn which device it was.
      mqttClient.subscribe(dbirthTopic, 0, (topic, mqttMessage) -> proccessDbirth(topic, mqttMessage));

      logger.fine(() -> getName() + " subscribed to NBIRTH | NDEATH | NDATA | DBIRTH | STATE");
    }
    catch (Exception e)
    {
      setStatus(BStatus.fault);
      setFaultCause("subscribe to node topics failed");
    }
  }

  private void unsubscribeTopics()
  {
    // Stored topics that are empty were never subscribed or were already released, so they are
    // dropped before the client call.
    String[] topics = {nbirthTopic, ndeathTopic, ndataTopic, dbirthTopic, stateTopic};
    String[] result = Arrays.stream(topics).filter(topic -> !topic.isEmpty()).toArray(String[]::new);

    // When nothing is subscribed the client is not touched, so repeated shutdown or initialization
    // calls do no work here.
    if ( result.length == 0)
    {
      return;
    }

    // The fields are cleared before the client call, so a failed unsubscribe is not retried by the
    // next call; the failure is only logged.
    nbirthTopic = "";
    ndeathTopic = "";
    ndataTopic = "";
    dbirthTopic = "";
    stateTopic = "";

    try
    {
      this.unsubscribeTopics(result);
      logger.fine(() -> getName() + " unsubscribed topics: NBIRTH | NDEATH | NDATA | DBIRTH | STATE");
    }
    catch (Exception e)
    {
      logger.fine(() -> getName() + " failed to unsubscribe topics + NBIRTH | NDEATH | NDATA | DBIRTH | STATE" + "because of " + e);
    }
  }
  //endregion Start/Stop Device


  //region    Collect discovered Devices
  /////////////////////////////////////////////////////////////////
  // Action "getDiscoveredPoints"
  /////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code getDiscoveredPoints} action.
   */
  public static final Action getDiscoveredPoints = newAction(Flags.HIDDEN, null);

  /**
   * Invoke the {@code getDiscoveredPoints} action.
   */
  public BVector getDiscoveredPoints() { return (BVector)invoke(getDiscoveredPoints, null, null); }

  /**
   * Slot for the {@code getDiscoveredDevices} action.
   */
  public static final Action getDiscoveredDevices = newAction(Flags.HIDDEN, null);

  /**
   * Invoke the {@code getDiscoveredDevices} action.
   */
  public BVector getDiscoveredDevices() { return (BVector)invoke(getDiscoveredDevices, null, null); }
  //endregion Collect discovered Devices


  //region    Payload handling
  public void unsubscribeTopics(String[] topics) throws Exception
  {
    // Without a client the device goes to fault and returns quietly; otherwise all topics go to
    // the client in one call, and client exceptions propagate to the caller.
    Optional<INiagaraSparkplugBMqttClient> mqttClientOptional = getMqttClient();
    if( !mqttClientOptional.isPresent())
    {
      setStatus(BStatus.fault);
      setFaultCause("mqttclient not available");
      return;
    }

    INiagaraSparkplugBMqttClient mqttClient = mqttClientOptional.get();
    mqttClient.unsubscribe(topics);
  }


  // Adds a subscription through the same shared client. A missing client sets fault and returns
  // without throwing, while client errors propagate.
  public void subscribeTopic(String topic, int qos, BiConsumer<String, MqttMessage> lambda) throws Exception
  {
    Optional<INiagaraSparkplugBMqttClient> mqttClientOptional = getMqttClient();
    if( !mqttClientOptional.isPresent())
    {
      setStatus( BStatus.fault );
      setFaultCause("mqttclient not available");
      return;
    }

    INiagaraSparkplugBMqttClient mqttClient = mqttClientOptional.get();
    mqttClient.subscribe(topic, qos, lambda);
  }

  private String getNBirthTopic()
  {
    return getTopicString(NBIRTH);
  }

  private String getNDeathTopic()
  {
    return getTopicString(NDEATH);
  }

  private String getNDataTopic()
  {
    return getTopicString(NDATA);
  }

  // Builds namespace/group/type/edgeNode. For example, namespace spBv1.0, group G1, node N1 and
  // type NBIRTH give spBv1.0/G1/NBIRTH/N1.
  private String getTopicString(String topicType)
  {
    return getNameSpace() + "/" + getGroupId() + "/" + topicType + "/" + getEdgeNodeId();
  }

  private String getDBirthTopic()
  {
    // For example, spBv1.0/G1/DBIRTH/N1/# matches spBv1.0/G1/DBIRTH/N1/D7, where D7 is the segment
    // at index 4 that proccessDbirth reads as the device id.
    return getNameSpace() + "/" + getGroupId() + "/DBIRTH/" + getEdgeNodeId() + "/#";
  }

  private String getNCmdTopic()
  {
    return getTopicString(NCMD);
  }

  private Optional<INiagaraSparkplugBMqttClient> getMqttClient()
  {
    // A null client becomes an empty Optional, which every caller in this class turns into fault
    // status instead of a NullPointerException.
    BSparkplugBNetwork network = (BSparkplugBNetwork) getNetwork();
    INiagaraSparkplugBMqttClient sparkplugBMqttClient = network.getMqttClient();
    if (null != sparkplugBMqttClient)
    {
      return Optional.of(sparkplugBMqttClient);
    }
    return Optional.empty();
  }

  // The NBIRTH lock is held for the whole handler, so doGetDiscoveredPoints cannot read the map
  // while it is rebuilt. An unparsable payload is logged and changes nothing. A good one marks the
  // device ok, replaces the discovered metrics with this birth's metrics, then writes the birth
  // values into matching points.
  private void proccessNBirth(byte[] bytes)
  {
    synchronized (waitProcessingNBirthObject)
    {
      Optional<SparkplugBPayload> payloadOptional = SparkplugBExportUtil.parseSparkplugbPayload(bytes);
      if( ! payloadOptional.isPresent())
      {
        logger.warning(() -> getName() + " failed to parse NBIRTH payload");
        return;
      }

      setStatus(BStatus.ok);
      setFaultCause("");

      SparkplugBPayload payload = payloadOptional.get();
      collectSparkplugBDiscoveredPoints(payload.getMetrics());
      // The count is taken after ignored names are dropped, so it can be lower than the number of
      // metrics in the payload.
      logger.fine(getName() + " received NBIRTH with " + discoveredPoints.size() + " metrics");

      SparkplugBImportUtil.updateDataPointValues(payloadOptional.get(), getDatapoints());
    }
  }

  // The map is cleared and refilled, so metrics missing from the latest birth vanish from
  // discovery. Names the import util ignores are skipped, and a repeated import name keeps the
  // last metric. A metric that throws while being wrapped is logged and skipped, and the loop
  // carries on. The lock is reentrant, so acquiring it again from inside proccessNBirth does not
  // block.
  private void collectSparkplugBDiscoveredPoints(List<Metric> metrics)
  {
    synchronized (waitProcessingNBirthObject)
    {
      discoveredPoints.clear();

      for (Metric metric : metrics)
      {
        final String metricName = metric.getName();
        try
        {
          if (SparkplugBImportUtil.ignoreMetricByName(metricName))
            continue;

          final BSparkplugBDiscoveryPoint discoveryPoint = new BSparkplugBDiscoveryPoint(metric);
          discoveredPoints.put(discoveryPoint.getImportName(), discoveryPoint);
        }
        catch (Exception e)
        {
          logger.warning("Error in collectSparkplugBPoints " + e.getMessage());
        }
      }
    }
  }

  // Guards discoveredPoints, which the NBIRTH handler and the copy action share.
  private final Object waitProcessingNBirthObject = new Object();
  // Guards discoveredDevices, which the DBIRTH handler, the copy action and doSendRebirth all
  // touch.
  private final Object waitProcessingDBirthObject = new Object();
  // Keyed by import name and rebuilt on each NBIRTH.
  private final Map<String, BSparkplugBDiscoveryPoint> discoveredPoints = new HashMap<>();
  // Keyed by the device id taken from the DBIRTH topic. A repeated birth replaces the entry, and
  // each rebirth request empties the map.
  private final Map<String, BSparkplugBLearnDeviceEntry> discoveredDevices = new HashMap<>();

  // Each entry is copied under the lock, so callers get a snapshot that later births don't change.
  // Keys are point names escaped into valid slot names for the vector.
  public BVector doGetDiscoveredPoints()
  {
    BVector vector = new BVector();
    synchronized (waitProcessingNBirthObject)
    {
      for (BSparkplugBDiscoveryPoint discoveredPoint : this.discoveredPoints.values())
      {
        String name = SlotPath.escape(discoveredPoint.getPointName());
        vector.add(name, discoveredPoint.newCopy());
      }
    }
    return vector;
  }

  // Same snapshot pattern for the device ids seen in DBIRTH messages since the last rebirth
  // request.
  public BVector doGetDiscoveredDevices()
  {
    BVector vector = new BVector();
    synchronized (waitProcessingDBirthObject)
    {
      for (BSparkplugBLearnDeviceEntry discoveredDevice : this.discoveredDevices.values())
      {
        String name = SlotPath.escape(discoveredDevice.getDeviceName());
        vector.add(name, discoveredDevice.newCopy());
      }
    }
    return vector;
  }

  // The payload is not read. Any NDEATH marks the node down and records the cause before the
  // status is passed on to the folders.
  private void proccessNDeath(byte[] bytes)
  {
    logger.fine(() -> getName() + " received NDEATH");
    setStatus(BStatus.down);
    setFaultCause("Received NDEATH");
    // Copies this device's status onto each BSparkplugBDevicePointFolder under its points.
    updateSparkplugBDevicesStatus();
  }

  // No lock is taken, because only point values are written, matched by import name, and the
  // discovery map is not touched. An unparsable payload is only logged.
  private void proccessNData(byte[] bytes)
  {
    Optional<SparkplugBPayload> payloadOptional = SparkplugBExportUtil.parseSparkplugbPayload(bytes);
    if( ! payloadOptional.isPresent())
    {
      logger.warning(() -> getName() + " failed to parse NDATA payload");
      return;
    }

    SparkplugBPayload payload = payloadOptional.get();
    logger.finer(() -> getName() + " received NDATA with " + payload.getMetricCount() + " metrics");
    SparkplugBImportUtil.updateDataPointValues(payload, getDatapoints());
  }

  // Only the topic is used. Splitting spBv1.0/G1/DBIRTH/N1/D7 on slashes gives five items with D7
  // at index 4, and topics with fewer segments are ignored.
  private void proccessDbirth(String topic, MqttMessage message)
  {
    logger.finer(() -> getName() + " received DBIRTH on topic " + topic );

    synchronized (waitProcessingDBirthObject)
    {
      String[] items = topic.split("/");
      if( items.length < 5)
      {
        return;
      }
      String deviceId = items[4];
      discoveredDevices.put(deviceId, new BSparkplugBLearnDeviceEntry(deviceId));
    }
  }

  private void processStateData(byte[] bytes)
  {
    try
    {
      ObjectMapper mapper = new ObjectMapper();
      StatePayload state = mapper.readValue(bytes, StatePayload.class);
      logger.fine(() -> "Local Device received Primary Application STATE: "
        + (state.isOnline() ? "online" : "offline") + "; timestamp: "
        + new Date(state.getTimestamp()));
    }
    catch (IOException e)
    {
      logger.warning(() -> getName() + " could not read STATE payload");
    }
  }

  private void updateSparkplugBDevicesStatus()
  {
    // Only direct children of points that are device folders get the status; anything nested
    // deeper is not reached.
    BSparkplugBDevicePointFolder[] deviceList = this.getPoints().getChildren(BSparkplugBDevicePointFolder.class);
    for (BSparkplugBDevicePointFolder subDevice : deviceList)
    {
      subDevice.setStatus(getStatus());
    }
  }

  // Only points whose proxy extension is a BSparkplugBPointExtension are included, keyed by import
  // name. Of two points that share an import name, the first is kept.
  private Map<String, BControlPoint> getDatapoints()
  {
    return Arrays.stream(this.getPoints().getChildren(BControlPoint.class))
      .filter(point -> point.getProxyExt() instanceof BSparkplugBPointExtension)
      .collect(Collectors.toMap(bControlPoint -> ((BSparkplugBPointExtension)bControlPoint.getProxyExt()).getImportName(),
        o -> o, (first, second) -> first));
  }
  //endregion Payload handling


  //region    Trigger data
  public void doInitializeDevice()
  {
    // Unsubscribing first releases topics built from the previous ids, so stale subscriptions
    // don't stay active after the ids change.
    unsubscribeTopics();

    if( !getEnabled())
    {
      return;
    }

    // An empty id would produce a topic such as spBv1.0//NBIRTH/N1, so initialization stops here.
    // The fault bit is OR-ed into the current status, which keeps its other bits.
    if( getNameSpace().isEmpty() || getGroupId().isEmpty() || getEdgeNodeId().isEmpty())
    {
      setStatus(BStatus.make(getStatus().getBits() | BStatus.FAULT));
      setFaultCause("NameSpaceId or GroupId or EdgeNodeId empty");
      return;
    }

    // The device starts down until an NBIRTH arrives. Subscribing comes before the rebirth request
    // so the answering NBIRTH isn't missed.
    setStatus(BStatus.down);
    setFaultCause("No NBIRTH received yet.");
    subscribeTopics();
    forceInitializeDevicesOnSparkplugBDevice();
    // This is queued through post onto the network worker rather than run inline, because the
    // action is async.
    sendRebirth();
    logger.fine(() -> getName() + " initialized");
  }

  protected void forceInitializeDevicesOnSparkplugBDevice()
  {
    Arrays.stream(getPoints().getChildren(BSparkplugBDevicePointFolder.class))
        .forEach(folder -> folder.initializeDevice(BBoolean.make(false)));
  }

  protected void forceShutdownDevicesOnSparkplugBDevice()
  {
    // Each direct child device folder is shut down along with this node; status is left unchanged
    // here.
    Arrays.stream(getPoints().getChildren(BSparkplugBDevicePointFolder.class))
        .forEach(BSparkplugBDevicePointFolder::shutdownDevice);
  }

  public void shutdownDevice()
  {
    unsubscribeTopics();
    forceShutdownDevicesOnSparkplugBDevice();
  }
  //endregion Trigger data


  //region    Rebirth command
  /////////////////////////////////////////////////////////////////
  // Action "sendRebirth"
  /////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code sendRebirth} action.
   */
  public static final Action sendRebirth = newAction(Flags.ASYNC, null);

  /**
   * Invoke the {@code sendRebirth} action.
   */
  public void sendRebirth() { invoke(sendRebirth, null, null); }

  // Does nothing when disabled or when no rebirth metric can be built. Discovered devices are
  // cleared before sending, so afterwards the map holds only devices that answer with a fresh
  // DBIRTH.
  public void doSendRebirth()
  {
    if( !getEnabled())
    {
      return;
    }

    Optional<Metric> rebirthCmdOptional = SparkplugBExportUtil.makeRebirthCmd();

    if( !rebirthCmdOptional.isPresent())
    {
      logger.warning(() -> getName() + " failed to send REBIRTH to remote edge node");
      return;
    }

    synchronized (waitProcessingDBirthObject)
    {
      discoveredDevices.clear();
    }
    logger.fine(() -> getName() + " send REBIRTH.");
    sendCmdMetric(rebirthCmdOptional.get());
  }
  //endregion Rebirth command

  @Override
  public IFuture post(Action action, BValue argument, Context cx)
  {
    // Async actions run on the network worker, and returning null gives the caller no future to
    // wait on. When the device is over the device limit, getSparkplugBNetwork throws here, so the
    // action is refused.
    getSparkplugBNetwork().getWorker().postAsync(new Invocation(this, action, argument, cx));
    return null;
  }

  @Override
  public Type getNetworkType() { return BAbstractMqttDriverNetwork.TYPE; }

  public void doPing() throws Exception
  {
    pingOk();
  }

  public BSparkplugBNetwork getSparkplugBNetwork()
  {
    BStatus status = this.getStatus();
    // The fault cause is compared with the localized exceededDeviceLimit text. A device that
    // started over the network's limit therefore throws IllegalStateException here, and so do
    // callers such as post and getNameSpace.
    if(status.isFault() && lex.get("exceededDeviceLimit").equals(this.getFaultCause()))
    {
      throw new IllegalStateException(this.getFaultCause());
    }

    return (BSparkplugBNetwork)this.getNetwork();
  }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Allowed directly under a Sparkplug B network or inside one of its device folders, which
    // keeps the network casts in this class valid.
    return parent instanceof BSparkplugBNetwork || parent instanceof  BSparkplugBDeviceFolder;
  }

  // Variant with an explicit topic, for commands sent somewhere other than this node's NCMD topic.
  public void sendCmdMetric(String cmdTopic, Metric metric)
  {
    SparkplugBPayload sparkplugBPayload = buildSparkplugBPayload(Arrays.asList(metric));
    publishSparkplugBMessage(sparkplugBPayload, cmdTopic);
  }

  // With an empty list the payload carries only the timestamp; otherwise the metrics are added in
  // list order.
  protected SparkplugBPayload buildSparkplugBPayload(List<Metric> metrics)
  {
    SparkplugBPayload.SparkplugBPayloadBuilder payloadBuilder =
      new SparkplugBPayload.SparkplugBPayloadBuilder().setTimestamp(new Date());

    if (!metrics.isEmpty())
      payloadBuilder = payloadBuilder.addMetrics(metrics);

    return payloadBuilder.createPayload();
  }

  public void publishSparkplugBMessage(SparkplugBPayload sparkplugBPayload, String topic)
  {
    // Encoding and publishing run with this code's own permissions rather than the caller's.
    // Encode and publish errors are logged and not thrown, so callers get no failure signal.
    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      final SparkplugBPayloadEncoder sparkplugBPayloadEncoder = new SparkplugBPayloadEncoder();
      try
      {
        byte[] bytes = sparkplugBPayloadEncoder.getBytes(sparkplugBPayload,false);
        logger.finest(() -> getName() + " send " + sparkplugBPayload.getMetricCount() + " metrics on topic "+topic);
        // Commands go out at QoS 0 and are not retained.
        publishBytes(bytes, topic, 0, false);
      }
      catch (Exception e)
      {
        logger.warning(getName() + " could not publish message because of " + e);
      }
      return null;
    });
  }

  // A missing client puts the device in fault and logs a warning. A failed publish is only logged
  // and leaves the status as it is.
  public void publishBytes(byte[] payload, String topic, int qos, boolean retained)
  {
    Optional<INiagaraSparkplugBMqttClient> mqttClientOptional = getMqttClient();
    if( !mqttClientOptional.isPresent())
    {
      setStatus( BStatus.fault);
      setFaultCause("mqttclient not available");
      logger.warning("could not publish sparkplugb message for " + getName() + " mqttclient not available");
      return;
    }

    INiagaraSparkplugBMqttClient mqttClient = mqttClientOptional.get();
    try
    {
      logger.finest(()-> getName()+" publish message on topic "+topic);
      mqttClient.publish(topic, qos,payload, retained);
    }
    catch (Exception e)
    {
      logger.warning(getName() + " could not publish message because of " + e);
    }
  }

  public String getNameSpace()
  {
    // The namespace comes from the network's authenticator, so every device on that network shares
    // it. Like other network access, this throws while the device is over the limit.
    return getSparkplugBNetwork().getAuthenticator().getNameSpace();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSparkplugBDevice.class);

  private static final Logger logger = Logger.getLogger("emalyticsSparkplugB.client");

  // Message-type segments placed into topic strings by getTopicString.
  private static final String NBIRTH = "NBIRTH";
  private static final String NDEATH = "NDEATH";
  private static final String NCMD = "NCMD";
  private static final String NDATA = "NDATA";
  private static final String STATE = "STATE";
  // Topics currently subscribed. An empty string means not subscribed, which unsubscribeTopics
  // relies on to skip the client.
  private String nbirthTopic = "";
  private String ndeathTopic = "";
  private String ndataTopic = "";
  private String dbirthTopic = "";
  private String stateTopic = "";

  // Shares the network's lexicon, which supplies the exceededDeviceLimit text checked by
  // getSparkplugBNetwork.
  public static final Lexicon lex = BSparkplugBNetwork.lex;
}
