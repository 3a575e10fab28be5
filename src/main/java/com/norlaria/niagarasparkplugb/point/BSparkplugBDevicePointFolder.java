/*
 * Binds one remote Sparkplug B device, identified by importName, to a folder of control points
 * under an edge node, which is the nearest BSparkplugBDevice ancestor. doInitializeDevice
 * subscribes to the DBIRTH, DDEATH and DDATA topics for that device. Each incoming message then
 * either rebuilds the discovery list and seeds the matching points, marks the folder down, or
 * writes new values into the points. The folder's status is copied onto every proxy ext below it
 * whenever it changes or DDATA arrives. Commands, including the rebirth request, go out on the
 * DCMD topic through the edge node. The topic strings and the discovered-point list are state
 * shared between the subscription callbacks and the actions, and the list is guarded by
 * waitProcessingDBirthObject.
 */
package com.norlaria.niagarasparkplugb.point;

import com.norlaria.niagarasparkplugb.BISparkplugBCmdSender;
import com.norlaria.niagarasparkplugb.BSparkplugBDevice;
import com.norlaria.niagarasparkplugb.learn.BSparkplugBDiscoveryPoint;
import com.norlaria.niagarasparkplugb.util.SparkplugBExportUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBImportUtil;
import com.norlaria.niagarasparkplugb.util.SparkplugBUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.point.BProxyExt;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;

@NiagaraType
@NiagaraProperties( {
    @NiagaraProperty( name = "status", type = "BStatus",
        defaultValue = "BStatus.down", flags = Flags.READONLY | Flags.TRANSIENT ),
    @NiagaraProperty( name = "faultCause", type = "String",
        defaultValue = "", flags = Flags.READONLY | Flags.TRANSIENT ),
    @NiagaraProperty( name = "importName", type = "String",
        defaultValue = "" )} )
@NiagaraActions( {
    @NiagaraAction( name = "getDiscoveredPoints", returnType = "BVector",
        flags = Flags.HIDDEN ),
    @NiagaraAction( name = "initializeDevice", flags = Flags.HIDDEN,
        defaultValue = "BBoolean.make(false)", parameterType = "BBoolean" ),
    @NiagaraAction( name = "sendRebirth", flags = Flags.ASYNC )} )
public class BSparkplugBDevicePointFolder
    extends BSparkplugBPointFolder
    implements BISparkplugBCmdSender, BISparkplugBPointFolder
{
  // status
  public static final Property status = newProperty( Flags.READONLY | Flags.TRANSIENT, BStatus.down, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  // faultCause
  public static final Property faultCause = newProperty( Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  //importName
  public static final Property importName = newProperty( 0, "", null);
  public String getImportName() { return getString(importName); }
  public void setImportName(String v) { setString(importName, v, null); }

  // getDiscoveredPoints
  public static final Action getDiscoveredPoints = newAction( Flags.HIDDEN, null );
  @Override
  public BVector getDiscoveredPoints() { return (BVector)invoke(getDiscoveredPoints, null, null); }

  // initializeDevice
  public static final Action initializeDevice = newAction( Flags.HIDDEN, BBoolean.make(false), null );
  public void initializeDevice(BBoolean parameter) { invoke(initializeDevice, parameter, null); }

  // sendRebirth
  public static final Action sendRebirth = newAction( Flags.ASYNC, null );
  public void sendRebirth() { invoke(sendRebirth, null, null); }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType( BSparkplugBDevicePointFolder.class );

  @Override
  public boolean isParentLegal(BComponent parent) {
    // Folders can be nested: a folder may sit directly under the point device ext or inside
    // another Sparkplug B point folder.
    return parent instanceof BSparkplugBPointDeviceExt || parent instanceof BSparkplugBPointFolder;
  }

  private static final Logger logger =
      Logger.getLogger( "emalyticsSparkplugB.client" );

  // Lock shared by proccessDBirth, which clears and refills discoveredPoints, and
  // doGetDiscoveredPoints, which copies it, so a reader never sees a half-built list.
  private final Object waitProcessingDBirthObject = new Object();

  private static final String DBIRTH = "DBIRTH";
  private static final String DDEATH = "DDEATH";
  private static final String DCMD = "DCMD";
  private static final String DDATA = "DDATA";
  // An empty string means the topic is not subscribed; unsubscribeTopics skips empty entries, and
  // the three fields are reset together after unsubscribing.
  private String dbirthTopic = "";
  private String ddeathTopic = "";
  private String ddataTopic = "";

  // Rebuilt from scratch on every DBIRTH, so it holds only the metrics from the most recent birth
  // message.
  private final List<BSparkplugBDiscoveryPoint> discoveredPoints = new ArrayList<>();

  @Override
  public void changed(Property prop, Context ctx) {
    // Property changes made while the component is not running, such as during station load, are
    // ignored, so no subscriptions are attempted then.
    if(!this.isRunning()) {
      return;
    }
    if(prop == status) {
      updateStatus();
    } else if(prop == importName) {
      initializeDevice(BBoolean.make(true));
    }
  }

  @Override
  public void stopped() throws Exception {
    super.stopped();
    this.shutdownDevice();
  }

  @Override
  public void started() throws Exception {
    super.started();
    // Only initialises when the edge node already has a valid status and this folder does not yet
    // have one; otherwise initialisation comes later through the action or an importName change.
    if (getSparkplugBDevice().getStatus().isValid() && !getStatus().isValid()) {
      initializeDevice(BBoolean.make(true));
    }
  }

  private void subscribeTopics() {
    logger.finest( () -> getName() + " + subscribeTopics" );

    Optional<BSparkplugBDevice> edgeNodeOptional = getEdgeNode();

    // no edge node found
    if(!edgeNodeOptional.isPresent()) {
      this.setStatus(BStatus.fault);
      this.setFaultCause("no edge node unavailable");
      return;
    }

    final BSparkplugBDevice edgeNode = edgeNodeOptional.get();
    try {
      // Each topic field is assigned before its subscribe call, so if a later subscription throws,
      // unsubscribeTopics still knows every topic that was attempted.
      this.dbirthTopic = getDBirthTopic(edgeNode);
      edgeNode.subscribeTopic(this.dbirthTopic, 0, (topic, mqttMessage) -> {
        byte[] payload = mqttMessage.getPayload();
        this.proccessDBirth(payload);
      });

      this.ddeathTopic = getDDeathTopic(edgeNode);
      edgeNode.subscribeTopic(this.ddeathTopic, 0, (topic, mqttMessage) -> {
        byte[] payload = mqttMessage.getPayload();
        this.proccessDDeath(payload);
      });

      this.ddataTopic = getDDataTopic(edgeNode);
      edgeNode.subscribeTopic(this.ddataTopic, 0, (topic, mqttMessage) -> {
        byte[] payload = mqttMessage.getPayload();
        this.proccessDData(payload);
      });

      logger.fine(() -> getName() + " subscribed to " + getTopicString(edgeNode, DBIRTH + " | " + DDEATH + " | " + DDATA));
    } catch (Exception e) {
      this.setStatus(BStatus.fault);
      this.setFaultCause("subscribe failed");
      return;
    }

    // Success only clears the fault cause; the status stays as it is until a DBIRTH sets it to ok.
    this.setFaultCause("");
  }

  public void unsubscribeTopics() {
    Optional<BSparkplugBDevice> edgeNodeOptional = getEdgeNode();

    // no edge node found
    if(!edgeNodeOptional.isPresent()) {
      this.setStatus(BStatus.fault);
      this.setFaultCause("no edge node unavailable");
      return;
    }

    final BSparkplugBDevice edgeNode = edgeNodeOptional.get();
    final String[] topics = {this.dbirthTopic, this.ddeathTopic, this.ddataTopic};
    // Only the topics that were actually set are passed on, for example just the DBIRTH topic if
    // subscribing to DDEATH failed.
    String[] result = Arrays.stream(topics).filter(topic -> !topic.isEmpty()).toArray(String[]::new);

    if(result.length == 0) {
      return;
    }

    // The fields are cleared before the unsubscribe call, so a failed unsubscribe is logged but
    // not retried on the next initialisation.
    this.dbirthTopic = "";
    this.ddeathTopic = "";
    this.ddataTopic = "";

    try {
      edgeNode.unsubscribeTopics(result);
      logger.fine(() -> getName() + " unsubscribed topics: " + getTopicString(edgeNode, DBIRTH + " | " + DDEATH + " | " + DDATA));
    } catch (Exception e) {
      logger.fine(() -> (getName() + " failed to unsubscribe topics + "
          + getTopicString(edgeNode, DBIRTH + " | " + DDEATH + " | " + DDATA) + "because of " + e));
    }
  }

  protected void proccessDBirth(final byte[] bytes) {
    final Optional<SparkplugBPayload> payloadOptional = SparkplugBExportUtil.parseSparkplugbPayload(bytes);

    if(!payloadOptional.isPresent()) {
      logger.warning(() -> getName() + " failed to parse DBIRTH");
      return;
    }
    final SparkplugBPayload payload = payloadOptional.get();

    logger.fine(() -> getName() + " received DBIRTH with " + payload.getMetricCount() + " metrics");

    final List<Metric> metrics = payload.getMetrics();
    // The whole rebuild runs under the lock, so doGetDiscoveredPoints sees either the old list or
    // the complete new one.
    synchronized(this.waitProcessingDBirthObject) {
      this.discoveredPoints.clear();
      for (final Metric metric : metrics) {
        try {
          String metricName = metric.getName();

          if(SparkplugBImportUtil.ignoreMetricByName(metricName)) {
            continue;
          }

          final BSparkplugBDiscoveryPoint discoveryPoint = new BSparkplugBDiscoveryPoint(metric);
          this.discoveredPoints.add(discoveryPoint);

          // Existing points are matched by the import name of their extension.
          final BControlPoint point = getDatapoints().get(metricName);
          if (point != null) {
            SparkplugBImportUtil.updatePointValueFromBirth(point, metric);
          }
        } catch (Exception e) {
          logger.warning("error in process DBirth " + e.getMessage());
        }
      }
    }
    // Setting ok fires changed(), which pushes ok onto the points' proxy exts even if some metrics
    // failed above.
    this.setStatus(BStatus.ok);
  }

  @Override
  public BVector getDiscoveredDevices() {
    return new BVector();
  }

  public BVector doGetDiscoveredPoints() {
    final BVector vector = new BVector();
    synchronized(this.waitProcessingDBirthObject) {
      for(final BSparkplugBDiscoveryPoint discoveredPoint : this.discoveredPoints) {
        // Metric names may contain characters that are illegal in slot names, so they are escaped
        // before being used as vector slot names.
        final String name = SlotPath.escape(discoveredPoint.getPointName());
        vector.add(name, discoveredPoint.newCopy());
      }
    }
    return vector;
  }

  protected void proccessDDeath(final byte[] bytes) {
    logger.fine(() -> getName() + " received DDEATH");
    // The DDEATH payload is not parsed; the message alone marks the device down, and through
    // changed() its points are marked down as well.
    this.setStatus(BStatus.down);
  }

  protected void proccessDData(byte[] bytes) {
    final Optional<SparkplugBPayload> payloadOptional = SparkplugBExportUtil.parseSparkplugbPayload(bytes);

    if(!payloadOptional.isPresent()) {
      logger.warning(() -> getName() + " failed to parse DDATA payload");
      return;
    }
    logger.finer(() -> getName() + " received DDATA with " + payloadOptional.get().getMetricCount() + " metrics");

    // Values are matched only against direct child points by their ext's importName; points in
    // nested folders are not updated here.
    SparkplugBImportUtil.updateDataPointValues(payloadOptional.get(), this.getDatapoints());

    // Reapplies the folder status to the points after their values are written, so each point
    // keeps the folder's status rather than one set by the value update.
    updateStatus();
  }

  private void updateStatus() {
    final BStatus currentStatus = this.getStatus();

    // The BQL query is rooted at this folder's slot path and selects control points below it, so
    // points in nested folders receive the status too.
    final String bql = "station:|" + this.getSlotPath() + "|bql:select handleOrd from control:ControlPoint";
    final List<BControlPoint> points = SparkplugBUtils.parseObject(bql, this);
    for (final BControlPoint point : points) {
      final BAbstractProxyExt ext = point.getProxyExt();
      if (ext instanceof BProxyExt) {
        ((BProxyExt) ext).setStatus(currentStatus);
        // The point is executed so that the new proxy status flows through to its output.
        point.doExecute();
      }
    }
  }

  @Override
  public void sendCmdMetric(Metric metric) {
    final Optional<BSparkplugBDevice> edgeNodeOptional = getEdgeNode();
    // Without an edge node the command is dropped with a warning; nothing is queued for later.
    if(!edgeNodeOptional.isPresent()) {
      logger.warning(() -> getName() + " failed sending cmd for " + metric.getName()
          + " because edge node is not present");
      return;
    }

    final BSparkplugBDevice edgeNode = edgeNodeOptional.get();
    edgeNode.sendCmdMetric(getDCmdTopic(edgeNode), metric);
  }

  protected Optional<BSparkplugBDevice> getEdgeNode() {
    // Yields empty when findParent returns null, for example when the folder is not under a
    // BSparkplugBDevice.
    final BSparkplugBDevice edgeNode = SparkplugBImportUtil.findParent(this, BSparkplugBDevice.class);
    return Optional.ofNullable(edgeNode);
  }

  public String getDBirthTopic(final BSparkplugBDevice edgeNode) {
    return getTopicString(edgeNode, DBIRTH);
  }

  public String getDDeathTopic(final BSparkplugBDevice edgeNode) {
    return getTopicString(edgeNode, DDEATH);
  }

  public String getDCmdTopic(final BSparkplugBDevice edgeNode) {
    return getTopicString(edgeNode, DCMD);
  }

  private String getTopicString(BSparkplugBDevice edgeNode, String topicType) {
    // Builds the topic as namespace/group/type/edgeNode/importName; for example, namespace "ns",
    // group "g1", DDATA, edge node "e1" and importName "pump" give "ns/g1/DDATA/e1/pump".
    return edgeNode.getNameSpace() + "/" + edgeNode.getGroupId() + "/" + topicType + "/" + edgeNode.getEdgeNodeId() + "/" + this.getImportName();
  }

  public String getDDataTopic(final BSparkplugBDevice edgeNode) {
    return getTopicString(edgeNode, DDATA);
  }

  private Map<String, BControlPoint> getDatapoints() {
    // Only points whose ext is a Sparkplug B point ext are included. Of two such points with the
    // same importName, the first is kept.
    return Arrays.stream(this.getChildren(BControlPoint.class)).filter((point) -> point.getProxyExt() instanceof BSparkplugBPointExtension)
        .collect(Collectors.toMap(bControlPoint -> ((BSparkplugBPointExtension)bControlPoint.getProxyExt()).getImportName(), o -> o, (first, second) -> first));
  }

  public void doInitializeDevice(final BBoolean sendRebirth) {
    // Always unsubscribes first, so any topics from a previous importName are dropped before new
    // ones are built.
    this.unsubscribeTopics();
    if(this.getImportName().isEmpty()) {
      // add the fault bit to the current status
      this.setStatus(BStatus.make(this.getStatus().getBits() | BStatus.FAULT));
      this.setFaultCause("ImportName is empty");
      return;
    }
    this.subscribeTopics();

    if(sendRebirth.getBoolean()) {
      // The rebirth is requested as an async action, which asks the remote node to republish its
      // DBIRTH so that the discovery list and point values are refreshed.
      this.sendRebirth();
    }
  }

  public void shutdownDevice() {
    this.unsubscribeTopics();
  }

  public void doSendRebirth() {
    final Optional<Metric> rebirthCmdOptional = SparkplugBExportUtil.makeRebirthCmd();

    // When makeRebirthCmd yields no metric, nothing is sent and only a warning is logged.
    if(!rebirthCmdOptional.isPresent()) {
      logger.warning(() -> getName() + " failed to send REBIRTH to remote edge node");
      return;
    }

    sendCmdMetric(rebirthCmdOptional.get());
    logger.fine(() -> getName() + " send REBIRTH.");
  }
}
