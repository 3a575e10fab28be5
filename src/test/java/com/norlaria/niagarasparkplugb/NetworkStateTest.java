/*
 * Checks the Sparkplug B host application role against the in-process broker from
 * SparkplugBTestSupport, and which children a network accepts. A network given a host application
 * id publishes a retained JSON STATE message on spBv1.0/STATE/<id>: online when it connects, and
 * offline before a clean disconnect. When the connection drops without a disconnect, the broker
 * publishes the offline will instead. Each test creates its own support object, and the after-each
 * hook closes it.
 */
package com.norlaria.niagarasparkplugb;

import static com.norlaria.niagarasparkplugb.SparkplugBTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norlaria.niagarasparkplugb.export.BSparkplugBLocalDevice;
import com.norlaria.niagarasparkplugb.point.BSparkplugBPointFolder;

import javax.baja.sys.BRelTime;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.util.Lexicon;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The STATE of a primary host application, and what the network takes as children. */
class NetworkStateTest
{
  /**
   * Assigned at the start of each test rather than in a before-each hook; close() depends on it
   * having been set.
   */
  private SparkplugBTestSupport support;

  /**
   * Stops the station, the probe client and the broker, so the next test starts a new broker on a
   * new free port.
   */
  @AfterEach
  void close() throws Exception
  {
    support.close();
  }

  /**
   * Sets the host id and a one-second connection-lost waiting time (BRelTime.make takes
   * milliseconds) before the network is attached and the station is started. The connection made
   * on start therefore already carries the host role. Callers subscribe the probe first so that
   * they see the first STATE.
   */
  private BSparkplugBNetwork hostNetwork(String hostId)
  {
    BSparkplugBNetwork network = support.network();
    network.setHostApplicationId(hostId);
    network.getCommunication().setConnectionLostWaitingTime(BRelTime.make(1000));
    support.drivers.add("HostNet", network);
    support.station.start();
    return network;
  }

  /** What a client that subscribes now is handed on the topic: the retained message. */
  private MqttMessage lateSubscriber(String topic) throws Exception
  {
    // The separate client id keeps the probe's session in place, because an MQTT broker closes an
    // existing session when another client connects with the same id.
    MqttClient late = new MqttClient("tcp://127.0.0.1:" + support.port, "late", new MemoryPersistence());
    try
    {
      BlockingQueue<MqttMessage> got = new LinkedBlockingQueue<>();
      late.connect();
      late.subscribe(topic, 1, (t, m) -> got.add(m));
      // The subscription is made only now, after the STATE was published, so the message delivered
      // within five seconds is the retained copy.
      MqttMessage m = got.poll(5, TimeUnit.SECONDS);
      assertNotNull(m, "retained message on " + topic);
      return m;
    }
    finally
    {
      // Runs in finally so the extra client never stays connected after a failed assertion.
      late.disconnect();
      late.close();
    }
  }

  /**
   * Parses the STATE payload as JSON; the tests read its boolean "online" and numeric "timestamp"
   * fields.
   */
  private static JsonNode state(MqttMessage message) throws Exception
  {
    return new ObjectMapper().readTree(message.getPayload());
  }

  @Test
  void hostApplicationPublishesRetainedStateOnlineAndOfflineBeforeACleanDisconnect() throws Exception
  {
    support = new SparkplugBTestSupport();
    String topic = "spBv1.0/STATE/HostA";
    support.subscribe(topic);
    BSparkplugBNetwork network = hostNetwork("HostA");
    // Waits for the live STATE first, so the retained copy exists before the late client
    // subscribes.
    support.next(topic);
    MqttMessage online = lateSubscriber(topic);
    JsonNode onlineState = state(online);
    assertTrue(onlineState.get("online").asBoolean());
    assertTrue(onlineState.get("timestamp").isNumber());
    assertTrue(onlineState.get("timestamp").asLong() > 0);

    network.disconnect();
    JsonNode offline = state(support.next(topic));
    assertFalse(offline.get("online").asBoolean());
    await(() -> !network.isClientConnectedToBroker(), "disconnect");
    // Three hundred quiet milliseconds on the topic show that the broker did not fire the will
    // after the clean disconnect.
    assertTrue(support.quiet(topic, 300), "no last will after a clean disconnect");
  }

  @Test
  void deadConnectionGivesTheOfflineWillAndAnEmptyHostIdClearsPrimaryHostDown() throws Exception
  {
    support = new SparkplugBTestSupport();
    String topic = "spBv1.0/STATE/HostB";
    support.subscribe(topic);
    BSparkplugBNetwork network = hostNetwork("HostB");
    JsonNode online = state(support.next(topic));
    assertTrue(online.get("online").asBoolean());

    // Dropping the session by the network's client id ends it without an MQTT DISCONNECT, which
    // makes the broker publish the registered will.
    assertTrue(support.broker.disconnectClient(network.getAuthenticator().getClientId()));
    JsonNode will = state(support.next(topic));
    assertFalse(will.get("online").asBoolean(), "the broker publishes the offline will");
    // The will is registered at connect time, so it carries the same timestamp as the online
    // message that followed that connect.
    assertEquals(online.get("timestamp").asLong(), will.get("timestamp").asLong(), "will and birth share the timestamp");
    JsonNode again = state(support.next(topic));
    assertTrue(again.get("online").asBoolean(), "online again after the reconnect");

    // Clearing the host id afterwards must reset the primary-host-down flag to false.
    network.setPrimaryHostApplicationDown(true);
    network.setHostApplicationId("");
    assertFalse(network.getPrimaryHostApplicationDown());
  }

  @Test
  void networkTakesOneLocalEdgeNodeAndNoDeviceBesideItButDeviceFolders() throws Exception
  {
    support = new SparkplugBTestSupport();
    Lexicon lex = Lexicon.make("emalyticsSparkplugB");
    BSparkplugBLocalDevice local = support.edgeNode("EdgeNet");
    // The fixture places the local device under a network added to Drivers, so its parent is that
    // network.
    BSparkplugBNetwork edgeNetwork = (BSparkplugBNetwork) local.getParent();

    // A second local edge node is refused with the localized message read from the module lexicon.
    RuntimeException second = assertThrows(RuntimeException.class, () -> edgeNetwork.add("Second", new BSparkplugBLocalDevice()));
    assertInstanceOf(LocalizableRuntimeException.class, second);
    assertEquals(lex.get("SparkplugBNetwork.localEdgeNodeExists"), second.getMessage());
    RuntimeException device = assertThrows(RuntimeException.class, () -> edgeNetwork.add("Remote", new BSparkplugBDevice()));
    assertInstanceOf(LocalizableRuntimeException.class, device);
    assertEquals(lex.get("SparkplugBNetwork.deviceNotAllowedInLeonNetwork"), device.getMessage());
    // The counts confirm that the refused adds left no child behind.
    assertEquals(1, edgeNetwork.getChildren(BSparkplugBLocalDevice.class).length);
    assertEquals(0, edgeNetwork.getChildren(BSparkplugBDevice.class).length);

    BSparkplugBDeviceFolder folder = new BSparkplugBDeviceFolder();
    edgeNetwork.add("Folder", folder);
    folder.add("Inner", new BSparkplugBDeviceFolder());

    // A network without a local device accepts several remote devices.
    BSparkplugBNetwork hostNetwork = support.network();
    support.drivers.add("HostNet", hostNetwork);
    BSparkplugBDevice remote = new BSparkplugBDevice();
    hostNetwork.add("Remote1", remote);
    hostNetwork.add("Remote2", new BSparkplugBDevice());
    assertEquals(2, hostNetwork.getChildren(BSparkplugBDevice.class).length);
    // point folders go under a device's points and nest
    BSparkplugBPointFolder pointFolder = new BSparkplugBPointFolder();
    remote.getPoints().add("Folder", pointFolder);
    pointFolder.add("Inner", new BSparkplugBPointFolder());
  }
}
