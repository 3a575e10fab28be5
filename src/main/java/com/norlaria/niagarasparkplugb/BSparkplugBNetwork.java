package com.norlaria.niagarasparkplugb;

import com.norlaria.niagarasparkplugb.authenticator.BSparkplugBAuthenticator;
import com.norlaria.niagarasparkplugb.export.BSparkplugBLocalDevice;
import com.norlaria.niagarasparkplugb.jobs.BSparkplugBDiscoverPointsJob;
import com.norlaria.niagarasparkplugb.mqttclient.INiagaraSparkplugBMqttClient;
import com.norlaria.niagarasparkplugb.mqttclient.SparkplugBMqttClient;
import com.tridium.mqttClientDriver.BAbstractMqttDriverNetwork;
import com.tridium.mqttClientDriver.util.MqttActions;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * The SparkplugB Network object.
 */
@NiagaraType
@NiagaraProperties(
        {
            @NiagaraProperty (
                    name = "authenticator",
                    type = "BSparkplugBAuthenticator",
                    defaultValue = "new BSparkplugBAuthenticator()"
            ),
            @NiagaraProperty (
                    name = "communication",
                    type = "BSparkplugBComm",
                    defaultValue = "new BSparkplugBComm()"
            ),
            @NiagaraProperty (
                    name = "discoveryTimeout",
                    type = "BRelTime",
                    defaultValue = "BRelTime.make(2000)",
                    facets = @Facet (value = "BFacets.make(BFacets.MIN, BRelTime.make(500), BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)")
            ),
            @NiagaraProperty (
                    name = "hostApplicationId",
                    type = "String",
                    defaultValue = ""
            ),
            @NiagaraProperty (
                    name = "primaryHostApplicationDown",
                    type = "boolean",
                    defaultValue = "false",
                    flags = Flags.READONLY
            ),
        })
@NiagaraActions(
        {
            @NiagaraAction (
                    name = "connect",
                    flags = Flags.ASYNC
            ),
            @NiagaraAction (
                    name = "disconnect",
                    flags = Flags.ASYNC | Flags.HIDDEN
            ),
            @NiagaraAction (
                    name = "reconnect",
                    flags = Flags.ASYNC | Flags.HIDDEN
            ),
            @NiagaraAction (
                    name = "submitDiscoveryJob",
                    parameterType = "BComponent",
                    defaultValue = "new BComponent()",
                    returnType = "BOrd",
                    flags = Flags.HIDDEN
            )
        })
public class BSparkplugBNetwork extends BAbstractMqttDriverNetwork
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  /* Generated {@link Slot} definitions start here, DO NOT EDIT */

  // <editor-fold default-state="collapsed" desc=" Slot definitions ">
  /**
   * Slot for the {@code authenticator} property.
   *
   * @see #getAuthenticator
   * @see #setAuthenticator
   */
  public static final Property authenticator = newProperty(0, new BSparkplugBAuthenticator(), null);

  /**
   * Get the {@code authenticator} property.
   *
   * @see #authenticator
   */
  public BSparkplugBAuthenticator getAuthenticator() {
    return (BSparkplugBAuthenticator) get(authenticator);
  }

  /**
   * Set the {@code authenticator} property.
   *
   * @see #authenticator
   */
  public void setAuthenticator(BSparkplugBAuthenticator v) {
    set(authenticator, v, null);
  }

  //-------------------------------------------------------------------------
  /**
   * Slot for the {@code communication} property.
   *
   * @see #getCommunication
   * @see #setCommunication
   */
  public static final Property communication = newProperty(0, new BSparkplugBComm(), null);

  /**
   * Get the {@code communication} property.
   *
   * @see #communication
   */
  public BSparkplugBComm getCommunication() {
    return (BSparkplugBComm) get(communication);
  }

  /**
   * Set the {@code communication} property.
   *
   * @see #communication
   */
  public void setCommunication(BSparkplugBComm v) {
    set(communication, v, null);
  }

  //-------------------------------------------------------------------------
  /**
   * Slot for the {@code discoveryTimeout} property.
   *
   * @see #getDiscoveryTimeout
   * @see #setDiscoveryTimeout
   */
  public static final Property discoveryTimeout = newProperty(0, BRelTime.make(2000L),
          BFacets.make(BFacets.MIN, BRelTime.make(500L), BFacets.SHOW_MILLISECONDS, BBoolean.TRUE));

  /**
   * Get the {@code discoveryTimeout} property.
   *
   * @see #discoveryTimeout
   */
  public BRelTime getDiscoveryTimeout() {
    return (BRelTime) get(discoveryTimeout);
  }

  /**
   * Set the {@code discoveryTimeout} property.
   *
   * @see #discoveryTimeout
   */
  public void setDiscoveryTimeout(BRelTime v) {
    set(discoveryTimeout, v, null);
  }

  //-------------------------------------------------------------------------
  /**
   * Slot for the {@code hostApplicationId} property.
   *
   * @see #getHostApplicationId
   * @see #setHostApplicationId
   */
  public static final Property hostApplicationId = newProperty(0, "", null);

  /**
   * Get the {@code hostApplicationId} property.
   *
   * @see #hostApplicationId
   */
  public String getHostApplicationId() {
    return getString(hostApplicationId);
  }

  /**
   * Set the {@code hostApplicationId} property.
   *
   * @see #hostApplicationId
   */
  public void setHostApplicationId(String v) {
    setString(hostApplicationId, v, null);
  }

  //-------------------------------------------------------------------------
  /**
   * Slot for the {@code primaryHostApplicationDown} property.
   *
   * @see #getPrimaryHostApplicationDown
   * @see #setPrimaryHostApplicationDown
   */
  public static final Property primaryHostApplicationDown = newProperty(Flags.READONLY, false, null);

  /**
   * Get the {@code primaryHostApplicationDown} property.
   *
   * @see #primaryHostApplicationDown
   */
  public boolean getPrimaryHostApplicationDown() {
    return getBoolean(primaryHostApplicationDown);
  }

  /**
   * Set the {@code primaryHostApplicationDown} property.
   *
   * @see #primaryHostApplicationDown
   */
  public void setPrimaryHostApplicationDown(boolean v) {
    setBoolean(primaryHostApplicationDown, v, null);
  }

  //-------------------------------------------------------------------------
  /**
   * Slot for the {@code connect} action.
   *
   * @see #connect()
   */
  public static final Action connect = newAction(Flags.ASYNC, null);

  /**
   * Invoke the {@code connect} action.
   *
   * @see #connect
   */
  public void connect() {
    invoke(connect, null, null);
  }

  //-------------------------------------------------------------------------
  /**
   * Slot for the {@code disconnect} action.
   *
   * @see #disconnect()
   */
  public static final Action disconnect = newAction(Flags.ASYNC | Flags.HIDDEN, null);

  /**
   * Invoke the {@code disconnect} action.
   *
   * @see #disconnect
   */
  public void disconnect() {
    invoke(disconnect, null, null);
  }

  //-------------------------------------------------------------------------
  /**
   * Slot for the {@code reconnect} action.
   *
   * @see #reconnect()
   */
  public static final Action reconnect = newAction(Flags.ASYNC | Flags.HIDDEN, null);

  /**
   * Invoke the {@code reconnect} action.
   *
   * @see #reconnect
   */
  public void reconnect() {
    invoke(reconnect, null, null);
  }

  //-------------------------------------------------------------------------
  /**
   * Slot for the {@code submitDiscoveryJob} action.
   *
   * @see #submitDiscoveryJob(BComponent parameter)
   */
  public static final Action submitDiscoveryJob = newAction(Flags.HIDDEN, new BComponent(), null);

  /**
   * Invoke the {@code submitDiscoveryJob} action.
   *
   * @see #submitDiscoveryJob
   */
  public BOrd submitDiscoveryJob(BComponent parameter) {
    return (BOrd) invoke(submitDiscoveryJob, parameter, null);
  }

  //</editor-fold>
  /*- Generated Slot definitions end here  -*/
  // -- End Slot definitions --
  /*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSparkplugBNetwork.class);

  /*
   Network Fields
   */
  private INiagaraSparkplugBMqttClient nMqttClient;

  // timer to retry the connection
  private Clock.Ticket retryTicket;

  // timer for a delayed reconnect
  private Clock.Ticket disconnectTicket;

  // Lexicon
  public static Lexicon LEX = Lexicon.make(BSparkplugBNetwork.class);
  // Logger
  private Logger logger;

  // Connect Atomic boolean
  private final AtomicBoolean atomicConnect = new AtomicBoolean(false);

  // topic segment of the STATE message
  private static final String STATE = "STATE";

  private long lastDatePayload = 0;

  // constructor
  public BSparkplugBNetwork()
  {
    this.logger = Logger.getLogger("emalyticsSparkplugB");

    // turn off capabilities we don't need
    setFlags(BSparkplugBNetwork.subscribeAll, getFlags(BSparkplugBNetwork.subscribeAll) | Flags.HIDDEN);
    setFlags(BSparkplugBNetwork.unsubscribeAll, getFlags(BSparkplugBNetwork.unsubscribeAll) | Flags.HIDDEN);
    setFlags(BSparkplugBNetwork.pollScheduler, getFlags(BSparkplugBNetwork.pollScheduler) | Flags.HIDDEN);
    getPollScheduler().setPollEnabled(false);
    setFlags(BSparkplugBNetwork.ping, getFlags(BSparkplugBNetwork.ping) | Flags.HIDDEN);
    setFlags(BSparkplugBNetwork.monitor, getFlags(BSparkplugBNetwork.monitor) | Flags.HIDDEN);
    getMonitor().setPingEnabled(false);
    setFlags(BSparkplugBNetwork.tuningPolicies, getFlags(BSparkplugBNetwork.tuningPolicies) | Flags.HIDDEN);
    getTuningPolicies().getDefaultPolicy().setWriteOnEnabled(false);
    getTuningPolicies().getDefaultPolicy().setWriteOnStart(false);
    getTuningPolicies().getDefaultPolicy().setWriteOnUp(false);

  }

  @Override
  public String getNetworkName() {
    return "SparkplugBNetwork";
  }

  @Override
  public Type getDeviceFolderType() {
    return BSparkplugBDeviceFolder.TYPE;
  }

  @Override
  public Type getDeviceType() {
    return BSparkplugBAbstractEdgeNode.TYPE;
  }

  @Override
  public void started() throws Exception {
    super.started();
    if (!getLocalDevice().isPresent()) {
      // network for client node
      // hide primaryHostApplicationDown, it is not used by the client node
      setFlags(primaryHostApplicationDown, getFlags(primaryHostApplicationDown) | Flags.HIDDEN);
    }

    checkLicense();
  }

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    if (!isRunning()) {
      return;
    }

    if (property.equals(enabled)) {
      // try to connect
      if (getEnabled() && !isClientConnectedToBroker()) {
        this.connect();
      }
      // disconnect from broker
      else if (!getEnabled() && isClientConnectedToBroker()) {
        getLocalDevice().ifPresent(BSparkplugBLocalDevice::shutdownDevice);
        getDevice().ifPresent(BSparkplugBDevice::shutdownDevice);
        this.disconnectClient();
      }
    } else if (property.equals(hostApplicationId)) {
      if (isClientConnectedToBroker()) {
        // subscribe/unsubscribe with new state topic
        if (!getHostApplicationId().isEmpty()) {
          getLocalDevice().ifPresent(BSparkplugBLocalDevice::subscribeStateTopic);
        } else {
          getLocalDevice().ifPresent(BSparkplugBLocalDevice::unsubscribeStateTopic);
        }
      }

      // no host id means no primary host application
      if (getHostApplicationId().isEmpty()) {
        setPrimaryHostApplicationDown(false);
      }
    }

    updateStatus();
    updateLocalDeviceStatus();
  }

  @Override
  public void stopped() throws Exception {
    if (isClientConnectedToBroker()) {
      this.doDisconnect();
    }
    if (retryTicket != null) {
      retryTicket.cancel();
      retryTicket = null;
    }
    if (disconnectTicket != null) {
      disconnectTicket.cancel();
      disconnectTicket = null;
    }

    super.stopped();
  }

  @Override
  public void descendantsStarted() throws Exception
  {
    super.descendantsStarted();
    if (getLocalDevice().isPresent()) {
      // network for server node
      // hide discoveryTimeout because it's for client node
      setFlags(discoveryTimeout, getFlags(discoveryTimeout) | Flags.HIDDEN);
      this.logger = Logger.getLogger("emalyticsSparkplugB.server");
    } else {
      this.logger = Logger.getLogger("emalyticsSparkplugB.client");
    }
  }

  @Override
  public void atSteadyState() throws Exception
  {
    super.atSteadyState();
    this.connect();
  }

  /**
   * Override checkAdd to allow only one local edge node and no
   * SparkplugB device next to a local edge node.
   */
  @Override
  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context context)
          throws LocalizableRuntimeException {
    super.checkAdd(name, value, flags, facets, context);

    // Check how many local edge nodes are added.
    final BSparkplugBLocalDevice[] localEdgeNodes = this.getChildren(BSparkplugBLocalDevice.class);

    if (value instanceof BSparkplugBLocalDevice) {
      if (localEdgeNodes.length >= 1) {
        throw new LocalizableRuntimeException("emalyticsSparkplugB",
                "SparkplugBNetwork.localEdgeNodeExists");
      }
    }
    else if (value instanceof BSparkplugBDevice) {
      if (localEdgeNodes.length >= 1) {
        throw new LocalizableRuntimeException("emalyticsSparkplugB",
                "SparkplugBNetwork.deviceNotAllowedInLeonNetwork");
      }
    }
  }

  @Override
  public BINavNode[] getNavChildren() {
    BINavNode[] kids = super.getNavChildren();

    Array<BINavNode> acc = new Array<>(BINavNode.class);
    acc.add(getAuthenticator());

    for (BINavNode kid : kids) {
      acc.add(kid);
    }
    return acc.trim();
  }

  public void doConnect() {
    // cancel old retry ticket
    if (retryTicket != null) {
      retryTicket.cancel();
    }

    // check license
    if (!getEnabled() || !checkLicense()) {
      return;
    }
    // ensure only one call at a time
    if (!atomicConnect.compareAndSet(false, true)) {
      return;
    }
    logger.fine(() -> getName() + " doConnect");

    this.doDisconnect(); // stop old connection

    //check if configuration from local id device is empty
    Optional<BSparkplugBLocalDevice> localDeviceOpt = getLocalDevice();
    if (localDeviceOpt.isPresent()) {
      BSparkplugBLocalDevice localDevice = localDeviceOpt.get();
      if (localDevice.getGroupId().isEmpty() || localDevice.getEdgeNodeId().isEmpty()) {
        this.configFail("Local Edge Node: Group Id or Edge Node Id empty");
        this.setEnabled(false);
        atomicConnect.set(false);
        return;
      }
    }

    BSparkplugBAuthenticator authenticator = this.getAuthenticator();
    try {
      if (nMqttClient == null) {
        nMqttClient = new SparkplugBMqttClient(this);
      }
      if (!nMqttClient.isConnected()) {
        nMqttClient.connect();
      }

      // First, lets add the clientId to the list of used client ids
      this.addUniqueClientId(authenticator.getClientId());
      // Second, disable fields concerned with the network configuration
      authenticator.enableAndDisableFields(Flags.READONLY);

      this.configOk();
      this.pingOk();

      this.initializeLocalDevice();
      this.initializeDevices();
      this.sendStateOnline();
    } catch (Exception exc) {
      logger.warning(() -> getName() + " failed to connect because of " + exc);
      exc.printStackTrace();
      String msg = "Connect failed because of " + exc;

      setFaultCause(msg);
      this.pingFail(msg);
      retryTicket = Clock.schedule(this, this.getCommunication().getConnectionLostWaitingTime(), connect, null);
    }
    atomicConnect.set(false);
  }

  // Schedule a connect after the connection lost waiting time
  public void delayedConnect()
  {
    retryTicket = Clock.schedule(this, this.getCommunication().getConnectionLostWaitingTime(), connect,
            null);
  }

  public void doDisconnect() {
    logger.fine(() -> getName() + " doDisconnect");
    if (retryTicket != null) {
      retryTicket.cancel();
      retryTicket = null;
    }
    if (isClientConnectedToBroker()) {
      disconnectClient();
    }
  }

  public void disconnectClient() {

    logger.fine(() -> getName() + " disconnecting client");

    try {
      Future future = this.sendStateOffline();
      if (future != null) {
        // wait until STATE is send before disconnect
        future.get();
      }
    } catch (Exception ex) {
      logger.warning("Failed to send STATE OFFLINE because of " + ex.getMessage());
    }

    BSparkplugBAuthenticator authenticator = this.getAuthenticator();

    authenticator.setCurrentMqttAction(MqttActions.DISCONNECT);
    // First, lets remove the clientId from the list.
    removeClientIdFromList(authenticator.getClientId());
    // Second, enable fields concerned with the network configuration
    authenticator.enableAndDisableFields(0);

    try {
      nMqttClient.disconnect();
    } catch (Exception exc) {

      String message;

      if (exc instanceof LocalizableRuntimeException) {
        message = exc.getMessage();
        setFaultCause(message);
      } else {
        message = lex.get("couldNotDisconnect");
        setFaultCause(message);
      }

      this.pingFail(message);
    } finally {
      authenticator.setCurrentMqttAction(MqttActions.NONE);
    }
  }

  // Checks if a client is connected to the broker.
  public boolean isClientConnectedToBroker()
  {
    return nMqttClient != null && nMqttClient.isConnected();
  }

  public void doReconnect()
  {
    this.disconnectClient();
    this.delayedConnect();
  }

  public void delayedReconnect(long delay)
  {
    disconnectTicket = Clock.schedule(this, BRelTime.make(delay), reconnect, null);
  }

  protected void initializeLocalDevice()
  {
    Optional<BSparkplugBLocalDevice> localEdgeNodeOptional = this.getLocalDevice();
    if (localEdgeNodeOptional.isPresent()) {
      BSparkplugBLocalDevice localDevice = localEdgeNodeOptional.get();
      localDevice.initialize(!getHostApplicationId().isEmpty());
    }
  }

  protected void updateLocalDeviceStatus()
  {
    getLocalDevice().ifPresent(BSparkplugBLocalDevice::checkConfiguration);
  }

  protected void initializeDevices()
  {
    getBDeviceList().forEach(device -> ((BSparkplugBDevice) device).initializeDevice());
  }

  public BOrd doSubmitDiscoveryJob(BComponent discoveryComponent)
  {
    BSparkplugBDiscoverPointsJob discoveryJob = new BSparkplugBDiscoverPointsJob(discoveryComponent, this);
    return discoveryJob.submit(null);
  }

  public Optional<BSparkplugBLocalDevice> getLocalDevice() {
    BSparkplugBLocalDevice[] localEdgeNodes = getChildren(BSparkplugBLocalDevice.class);
    if (localEdgeNodes.length == 0) {
      return Optional.empty();
    }
    return Optional.of(localEdgeNodes[0]);
  }

  public Optional<BSparkplugBDevice> getDevice() {
    BSparkplugBDevice[] edgeNodes = getChildren(BSparkplugBDevice.class);
    if (edgeNodes.length == 0) {
      return Optional.empty();
    }
    return Optional.of(edgeNodes[0]);
  }

  public INiagaraSparkplugBMqttClient getMqttClient() {
    return nMqttClient;
  }

  /*-
   Utility stuff
   */
  private boolean checkLicense()
  {
    return true;
  }

  public String getStateTopic()
  {
    return getAuthenticator().getNameSpace()
            + "/"
            + STATE
            + "/"
            + this.getHostApplicationId();
  }

  public byte[] getLastWill()
  {
    return this.createStateCertificate(false, true);
  }

  private byte[] createStateCertificate(boolean online, boolean isLastWill) {
    long date = 0;
    if (isLastWill) {
      // Must be set when last will is created
      date = new Date().getTime();
      lastDatePayload = date;
    } else {
      // Take stored value when the real-time state is send, caution: when changing value of online, refresh lastDatePayload
      date = lastDatePayload;
    }

    String result = "{\"online\": " + online + ", \"timestamp\":" + date + "}";

    return result.getBytes(StandardCharsets.UTF_8);
  }

  private Future publishBytes(byte[] payload, String topic, int qos, boolean retained)
  {
    if (!isClientConnectedToBroker()) {
      logger.warning("Could not publish sparkplugb message for " + getName() + " mqttclient not connected");
      return null;
    }
    try {
      logger.finest(() -> getName() + " publish message on topic " + topic);
      return nMqttClient.publish(topic, qos, payload, retained);
    } catch (Exception e) {
      logger.warning(getName() + " could not publish message because of " + e);
    }

    return null;
  }

  public void sendStateOnline()
  {
    // Only send state message when no local device is present
    if (!this.getLocalDevice().isPresent()) {
      if (!this.getHostApplicationId().isEmpty()) {
        this.publishBytes(this.createStateCertificate(true, false), this.getStateTopic(), 1, true);
      }
    }
  }

  public Future sendStateOffline()
  {
    // Only send state message when no local device is present
    if (!this.getLocalDevice().isPresent()) {
      if (!this.getHostApplicationId().isEmpty()) {
        return this.publishBytes(this.createStateCertificate(false, false), this.getStateTopic(), 1, true);
      }
    }

    return null;
  }
}
