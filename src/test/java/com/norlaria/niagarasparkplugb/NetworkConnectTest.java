/*
 * Drives a Sparkplug B network against embedded MQTT brokers and checks its connection life cycle:
 * the CONNECT it sends, the down status and fault cause while the broker cannot be reached,
 * retries after connectionLostWaitingTime, no retry once the station stops, a connect timeout,
 * clean disconnects by action and by the enabled flag, reconnection after a lost broker, and user
 * login over TLS. The recorder handler logs broker events into shared lists that the test thread
 * polls with await. Authenticator fields are checked through their read-only flag, set while
 * connected and cleared on disconnect.
 */
package com.norlaria.niagarasparkplugb;

import static com.norlaria.niagarasparkplugb.SparkplugBTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlaria.niagarasparkplugb.authenticator.BSparkplugBAuthenticator;
import com.tridium.mqttClientDriver.util.BMqttConnectionType;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.security.BPassword;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.net.ssl.KeyManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Connecting the network to its broker, disconnecting and reconnecting. */
class NetworkConnectTest
{
  /**
   * Created at the start of each test and closed after it.
   */
  private SparkplugBTestSupport support;
  /**
   * Brokers the test starts itself, beyond the one support provides; each is stopped after the
   * test.
   */
  private final List<Server> brokers = new ArrayList<>();
  /** What the broker saw: CONNECT messages, and client ids that disconnected cleanly. */
  private final List<InterceptConnectMessage> connects = new CopyOnWriteArrayList<>();
  /**
   * Both lists are filled on broker threads while the test thread reads them, hence copy-on-write
   * lists.
   */
  private final List<String> cleanDisconnects = new CopyOnWriteArrayList<>();

  @AfterEach
  void close() throws Exception
  {
    support.close();
    for (Server b : brokers) b.stopServer();
  }

  /**
   * One handler instance is registered on support's broker and passed to the TLS broker, so both
   * feed the same lists.
   */
  private final AbstractInterceptHandler recorder = new AbstractInterceptHandler()
  {
    @Override
    public String getID() { return "recorder"; }

    @Override
    public void onSessionLoopError(Throwable error) {}

    @Override
    public void onConnect(InterceptConnectMessage m)
    {
      // CONNECTs from the client id probe are left out, so connects counts only the other clients,
      // such as the network's.
      if (!m.getClientID().equals("probe")) connects.add(m);
    }

    // Each entry counts as a clean disconnect; the tests wait on this count after each disconnect.
    @Override
    public void onDisconnect(InterceptDisconnectMessage m) { cleanDisconnects.add(m.getClientID()); }
  };

  private BSparkplugBNetwork startedNetwork() throws Exception
  {
    // The recorder is added before the network is created and started, so its first CONNECT is
    // recorded.
    support.broker.addInterceptHandler(recorder);
    BSparkplugBNetwork network = support.network();
    // One second between reconnect attempts keeps the retry tests short.
    network.getCommunication().setConnectionLostWaitingTime(BRelTime.make(1000));
    // Added under drivers, the network starts with the station.
    support.drivers.add("Net", network);
    return network;
  }

  private Server brokerOn(int port) throws Exception
  {
    Server broker = new Server();
    // Uses support's broker settings on the given port, so a network pointed at that port finds it
    // without any change.
    broker.startServer(new MemoryConfig(SparkplugBTestSupport.brokerProperties(port)));
    brokers.add(broker);
    return broker;
  }

  /** Connected, and done with the connect: the connection fields are locked at its end. */
  private static boolean connected(BSparkplugBNetwork network)
  {
    return network.isClientConnectedToBroker() && readOnly(network.getAuthenticator(), BSparkplugBAuthenticator.brokerEndpoint);
  }

  private static boolean readOnly(BSparkplugBAuthenticator a, Property p)
  {
    // True when the READONLY bit is set among the slot's flags.
    return (a.getFlags(p) & Flags.READONLY) != 0;
  }

  @Test
  void connectsAtSteadyStateWithAGeneratedClientIdAndTheCommunicationSettings() throws Exception
  {
    support = new SparkplugBTestSupport();
    BSparkplugBNetwork network = startedNetwork();
    // Set before the station starts, so the first CONNECT carries a keep alive of 17 and a session
    // that is not clean.
    network.getCommunication().setKeepAlive(17);
    network.getAuthenticator().setCleanSession(false);

    support.station.start();

    await(() -> connected(network), "connect at steady state");
    // The client id is generated during connect, so it is read only after connected holds.
    String clientId = network.getAuthenticator().getClientId();
    assertFalse(clientId.isEmpty());
    await(() -> !connects.isEmpty(), "CONNECT at the broker");
    assertEquals(clientId, connects.get(0).getClientID());
    assertEquals(17, connects.get(0).getKeepAlive());
    assertFalse(connects.get(0).isCleanSession());
    // An empty fault cause means no fault is shown.
    assertEquals("", network.getFaultCause());
    assertTrue(network.getStatus().isValid());
  }

  @Test
  void unreachableBrokerShowsTheFaultAndConnectsOnceTheBrokerIsThere() throws Exception
  {
    support = new SparkplugBTestSupport();
    BSparkplugBNetwork network = startedNetwork();
    // A free port with no listener, so each connect attempt is refused.
    int port = SparkplugBTestSupport.freePort();
    network.getAuthenticator().setBrokerPort(port);

    support.station.start();

    await(() -> network.getStatus().isDown(), "status down");
    assertFalse(network.getFaultCause().isEmpty());
    assertFalse(network.isClientConnectedToBroker());

    // A broker appears on the same port; the next attempt, about a second later, succeeds.
    brokerOn(port);
    await(() -> connected(network), "connect after connectionLostWaitingTime");
    await(() -> network.getStatus().isValid() && network.getFaultCause().isEmpty(), "status ok again");
  }

  @Test
  void stoppedNetworkDropsItsConnectRetry() throws Exception
  {
    support = new SparkplugBTestSupport();
    BSparkplugBNetwork network = startedNetwork();
    int port = SparkplugBTestSupport.freePort();
    network.getAuthenticator().setBrokerPort(port);
    support.station.start();
    await(() -> network.getStatus().isDown(), "status down");

    support.station.stop();
    brokerOn(port);
    // Two seconds, twice the retry wait, gives a pending retry time to fire if stop had not
    // dropped it.
    Thread.sleep(2000);
    assertFalse(network.isClientConnectedToBroker(), "no connect after stop");
  }

  /** A listener that accepts but never answers: the TLS handshake gives up after connectionTimeout. */
  @Test
  void silentBrokerFailsAfterTheConnectionTimeout() throws Exception
  {
    support = new SparkplugBTestSupport();
    BSparkplugBNetwork network = startedNetwork();
    // Port 0 lets the system pick a free port; the listener is closed when the block ends.
    try (ServerSocket silent = new ServerSocket(0))
    {
      network.getAuthenticator().setBrokerPort(silent.getLocalPort());
      network.getAuthenticator().setConnectionType(BMqttConnectionType.UserLoginOverSSL);
      // A timeout of 1 keeps the wait for the failure short.
      network.getCommunication().setConnectionTimeout(1);

      support.station.start();

      await(() -> network.getStatus().isDown(), "connect to time out");
      assertFalse(network.getFaultCause().isEmpty());
    }
  }

  @Test
  void disconnectAndEnabledOffDisconnectCleanlyAndFreeTheConnectionFields() throws Exception
  {
    support = new SparkplugBTestSupport();
    BSparkplugBNetwork network = startedNetwork();
    BSparkplugBAuthenticator auth = network.getAuthenticator();
    // The fields locked while connected and unlocked after a disconnect.
    Property[] fields = { BSparkplugBAuthenticator.brokerEndpoint, BSparkplugBAuthenticator.brokerPort,
      BSparkplugBAuthenticator.connectionType, BSparkplugBAuthenticator.clientId, BSparkplugBAuthenticator.cleanSession };
    support.station.start();
    await(() -> connected(network), "connect at steady state");
    for (Property p : fields) assertTrue(readOnly(auth, p), p + " read-only while connected");
    String clientId = auth.getClientId();
    // The will topic comes from the network's first CONNECT; subscribing to it lets quiet show
    // that no last will is published on a clean disconnect.
    String will = connects.get(0).getWillTopic();
    support.subscribe(will);

    network.disconnect();
    await(() -> !network.isClientConnectedToBroker(), "disconnect action");
    for (Property p : fields) assertFalse(readOnly(auth, p), p + " editable after disconnect");
    // The broker must see a DISCONNECT packet, not a dropped socket.
    await(() -> cleanDisconnects.size() == 1, "clean DISCONNECT at the broker");
    assertTrue(support.quiet(will, 300), "no last will");

    // Reconnecting by action locks the fields again.
    network.connect();
    await(() -> connected(network), "connect action");
    assertTrue(readOnly(auth, BSparkplugBAuthenticator.brokerEndpoint));

    // Turning enabled off must also disconnect cleanly, giving the second clean disconnect.
    network.setEnabled(false);
    await(() -> !network.isClientConnectedToBroker(), "disconnect on enabled off");
    await(() -> cleanDisconnects.size() == 2, "clean DISCONNECT at the broker");
    assertTrue(support.quiet(will, 300), "no last will");
    assertFalse(readOnly(auth, BSparkplugBAuthenticator.brokerEndpoint));

    network.setEnabled(true);
    await(() -> connected(network), "connect on enabled on");
    // Three CONNECTs: at start, by the connect action and on enabled on.
    await(() -> connects.size() == 3, "third CONNECT");
    // The generated client id is kept across every reconnect.
    for (InterceptConnectMessage c : connects) assertEquals(clientId, c.getClientID(), "client id kept");

    // credentials are cleared when the connection type leaves UserLoginOverSSL
    network.disconnect();
    await(() -> !network.isClientConnectedToBroker(), "disconnect action");
    // The connection type is changed only after the disconnect, while the fields can be edited.
    auth.setConnectionType(BMqttConnectionType.UserLoginOverSSL);
    assertFalse(readOnly(auth, BSparkplugBAuthenticator.usernameAndPassword), "credentials editable for a login");
    auth.getUsernameAndPassword().setUsername("user");
    auth.getUsernameAndPassword().setPassword(BPassword.make("secret"));
    // Leaving UserLoginOverSSL locks the credentials and empties username and password, as the two
    // checks below show.
    auth.setConnectionType(BMqttConnectionType.Anonymous);
    assertTrue(readOnly(auth, BSparkplugBAuthenticator.usernameAndPassword));
    assertEquals("", auth.getUsernameAndPassword().getUsername());
    assertEquals("", auth.getUsernameAndPassword().getPassword().getValue());
  }

  @Test
  void lostBrokerMarksTheNetworkDownAndItReconnectsWhenTheBrokerIsBack() throws Exception
  {
    support = new SparkplugBTestSupport();
    BSparkplugBNetwork network = startedNetwork();
    support.station.start();
    await(() -> connected(network), "connect at steady state");

    // Stopping support's broker drops the connection without a clean disconnect.
    support.broker.stopServer();
    await(() -> network.getStatus().isDown(), "status down after the broker left");
    assertFalse(network.isClientConnectedToBroker());
    assertFalse(network.getFaultCause().isEmpty());

    // A new broker on the port of the stopped one; the network reconnects with no setting changed.
    brokerOn(support.port);
    await(() -> connected(network), "reconnect when the broker is back");
    await(() -> network.getStatus().isValid(), "status ok again");
  }

  /**
   * UserLoginOverSSL: ssl:// to a TLS 1.3-only listener that wants user and password; the network's
   * sslVersion decides whether the handshake can succeed.
   */
  @Test
  void userLoginOverSslConnectsWithCredentialsAndTheChosenTlsVersion(@TempDir Path dir) throws Exception
  {
    support = new SparkplugBTestSupport();
    char[] pass = "changeit".toCharArray();
    Path keyStore = dir.resolve("broker.jks");
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "JKS",
        "-keystore", keyStore.toString(), "-storepass", "changeit", "-keypass", "changeit")
        .redirectErrorStream(true).start();
    // Reading the merged output lets keytool finish; exit code 0 means the key store was written.
    keytool.getInputStream().readAllBytes();
    assertEquals(0, keytool.waitFor());
    KeyStore ks = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(keyStore.toFile())) { ks.load(in, pass); }
    // A fresh trust store that holds only the broker's certificate.
    KeyStore trust = KeyStore.getInstance("JKS");
    trust.load(null, null);
    trust.setCertificateEntry("broker", ks.getCertificate("broker"));
    Path trustStore = dir.resolve("trust.jks");
    try (OutputStream out = new FileOutputStream(trustStore.toFile())) { trust.store(out, pass); }
    // the stand-in certificate manager trusts what the JVM's trust store trusts
    System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
    System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

    int sslPort = SparkplugBTestSupport.freePort();
    // Plain MQTT goes to another free port; the network is pointed at sslPort only.
    Properties p = SparkplugBTestSupport.brokerProperties(SparkplugBTestSupport.freePort());
    p.setProperty("ssl_port", String.valueOf(sslPort));
    p.setProperty("jks_path", keyStore.toString());
    p.setProperty("key_store_password", "changeit");
    p.setProperty("key_manager_password", "changeit");
    // With anonymous logins refused, the authenticator passed below decides each login.
    p.setProperty("allow_anonymous", "false");
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    Server tlsBroker = new Server();
    // Started with the recorder, an SSL context factory and an authenticator that accepts only the
    // expected username and password, whose bytes are read as UTF-8.
    tlsBroker.startServer(new MemoryConfig(p), List.of(recorder),
        () -> {
          try
          {
            // The listener offers only TLS 1.3, so a client limited to TLS 1.2 fails the
            // handshake.
            return SslContextBuilder.forServer(kmf).protocols("TLSv1.3").build();
          }
          catch (Exception e)
          {
            throw new IllegalStateException(e);
          }
        },
        (clientId, user, password) -> "user".equals(user) && password != null
            && "secret".equals(new String(password, StandardCharsets.UTF_8)),
        null);
    brokers.add(tlsBroker);
    try
    {
      BSparkplugBNetwork network = support.network();
      network.getCommunication().setConnectionLostWaitingTime(BRelTime.make(1000));
      BSparkplugBAuthenticator auth = network.getAuthenticator();
      auth.setBrokerPort(sslPort);
      auth.setConnectionType(BMqttConnectionType.UserLoginOverSSL);
      auth.getUsernameAndPassword().setUsername("user");
      auth.getUsernameAndPassword().setPassword(BPassword.make("secret"));
      // TLS 1.2 first, so the first attempts fail against the TLS 1.3 listener.
      auth.setSslVersion(BSslTlsEnum.tlsv1_2);
      support.drivers.add("TlsNet", network);
      support.station.start();

      await(() -> network.getStatus().isDown(), "TLS 1.2 refused by a TLS 1.3 listener");
      assertFalse(network.getFaultCause().isEmpty());

      // Changed while down; the next retry, after the one second wait, uses TLS 1.3.
      auth.setSslVersion(BSslTlsEnum.tlsv1_3);
      await(() -> connected(network), "connect over TLS 1.3 after connectionLostWaitingTime");
      // The latest CONNECT recorded carries the username sent over TLS.
      InterceptConnectMessage c = connects.get(connects.size() - 1);
      assertEquals("user", c.getUsername());
      assertTrue(readOnly(auth, BSparkplugBAuthenticator.usernameAndPassword), "credentials read-only while connected");
      network.disconnect();
      await(() -> !network.isClientConnectedToBroker(), "disconnect action");
      assertFalse(readOnly(auth, BSparkplugBAuthenticator.usernameAndPassword), "credentials editable after disconnect");
    }
    finally
    {
      // Cleared in finally so later tests use the JVM's default trust store again, even when an
      // assertion failed.
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStoreType");
      System.clearProperty("javax.net.ssl.trustStorePassword");
    }
  }
}
