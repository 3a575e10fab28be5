package com.norlaria.niagarasparkplugb;

import com.norlaria.niagarasparkplugb.export.BSparkplugBLocalDevice;
import com.tridium.mqttClientDriver.util.BMqttConnectionType;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.baja.history.BHistoryService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.SparkplugBPayload;

/**
 * What the tests share: an in-process broker, a stand-in station with a history service, a probe
 * client that records what the broker delivers, and waiting for a condition.
 */
public class SparkplugBTestSupport
{
  public final int port = freePort();
  public final Server broker = new Server();
  public final BStation station = new BStation("TestStation");
  public final BComponent drivers = new BComponent();
  public final BComponent points = new BComponent();
  private final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();
  private MqttClient probe;

  public SparkplugBTestSupport() throws IOException
  {
    startBroker();
    station.add("HistoryService", new BHistoryService());
    station.add("Drivers", drivers);
    station.add("Points", points);
  }

  public void startBroker() throws IOException
  {
    broker.startServer(new MemoryConfig(brokerProperties(port)));
  }

  /** An anonymous broker on 127.0.0.1 and the port, without persistence. */
  public static Properties brokerProperties(int port)
  {
    Properties p = new Properties();
    p.setProperty("host", "127.0.0.1");
    p.setProperty("port", String.valueOf(port));
    p.setProperty("allow_anonymous", "true");
    p.setProperty("persistence_enabled", "false");
    p.setProperty("telemetry_enabled", "false");
    return p;
  }

  /** A network pointed anonymously at the in-process broker. */
  public BSparkplugBNetwork network()
  {
    BSparkplugBNetwork network = new BSparkplugBNetwork();
    network.getAuthenticator().setBrokerEndpoint("127.0.0.1");
    network.getAuthenticator().setBrokerPort(port);
    network.getAuthenticator().setConnectionType(BMqttConnectionType.Anonymous);
    return network;
  }

  /** An edge-node network with a local device under Drivers. */
  public BSparkplugBLocalDevice edgeNode(String networkName)
  {
    BSparkplugBNetwork network = network();
    drivers.add(networkName, network);
    BSparkplugBLocalDevice device = new BSparkplugBLocalDevice();
    network.add("LocalDevice", device);
    return device;
  }

  /** Subscribes the probe client to a topic filter; what arrives is kept in order. */
  public void subscribe(String filter) throws Exception
  {
    if (probe == null)
    {
      probe = new MqttClient("tcp://127.0.0.1:" + port, "probe", new MemoryPersistence());
      MqttConnectOptions options = new MqttConnectOptions();
      options.setCleanSession(true);
      options.setAutomaticReconnect(true);
      probe.connect(options);
    }
    try
    {
      probe.subscribe(filter, 1, (topic, message) -> messages.add(new Object[] { topic, message }));
    }
    catch (org.eclipse.paho.client.mqttv3.MqttException e)
    {
      // the broker may drop a connection it has just accepted; the probe connects again once
      await(probe::isConnected, "probe reconnect");
      probe.subscribe(filter, 1, (topic, message) -> messages.add(new Object[] { topic, message }));
    }
  }

  /** The next message on the topic within ten seconds; earlier messages on other topics are dropped. */
  public MqttMessage next(String topic) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end)
    {
      Object[] m = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
      if (m != null && m[0].equals(topic)) return (MqttMessage) m[1];
    }
    throw new AssertionError("No message on " + topic);
  }

  /** The next Sparkplug B payload on the topic. */
  public SparkplugBPayload nextPayload(String topic) throws Exception
  {
    return decode(next(topic).getPayload());
  }

  /** Whether nothing arrives on the topic for the given time. */
  public boolean quiet(String topic, long millis) throws InterruptedException
  {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end)
    {
      Object[] m = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
      if (m != null && m[0].equals(topic)) return false;
    }
    return true;
  }

  public void publish(String topic, SparkplugBPayload payload) throws Exception
  {
    publish(topic, new SparkplugBPayloadEncoder().getBytes(payload, false), false);
  }

  public void publish(String topic, byte[] bytes, boolean retained) throws Exception
  {
    subscribe("$probe/none");
    probe.publish(topic, bytes, 1, retained);
  }

  public static SparkplugBPayload decode(byte[] bytes) throws Exception
  {
    return new SparkplugBPayloadDecoder().buildFromByteArray(bytes, null);
  }

  public static void await(BooleanSupplier condition, String what) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  public void close() throws Exception
  {
    station.stop();
    if (probe != null && probe.isConnected()) probe.disconnect();
    broker.stopServer();
  }

  public static int freePort()
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The next message on any of the topics within ten seconds, as { topic, payload }; others are dropped. */
  public Object[] nextOf(java.util.Collection<String> topics) throws Exception
  {
    return nextOf(topics, 10_000);
  }

  /** The next message on any of the topics within the time, as { topic, payload }; others are dropped. */
  public Object[] nextOf(java.util.Collection<String> topics, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end)
    {
      Object[] m = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
      if (m != null && topics.contains(m[0])) return new Object[] { m[0], decode(((MqttMessage) m[1]).getPayload()) };
    }
    throw new AssertionError("No message on " + topics);
  }
}
