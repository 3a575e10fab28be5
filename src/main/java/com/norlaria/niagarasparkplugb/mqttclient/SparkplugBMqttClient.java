package com.norlaria.niagarasparkplugb.mqttclient;

import com.norlaria.niagarasparkplugb.BSparkplugBNetwork;
import com.norlaria.niagarasparkplugb.authenticator.ISparkplugBMqttOptions;
import com.norlaria.niagarasparkplugb.export.BSparkplugBLocalDevice;
import com.norlaria.niagarasparkplugb.util.SparkplugBSubscriberTopic;
import com.tridium.mqttClientDriver.BAbstractMqttDriverDevice;
import com.tridium.mqttClientDriver.util.BMqttConnectionType;
import com.tridium.mqttClientDriver.util.MqttActions;
import com.tridium.nre.util.NamedThreadFactory;
import com.tridium.platcrypto.core.BCertManagerService;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.BPassword;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.sys.BAbsTime;
import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Registers itself as the Paho callback, so connection loss and incoming messages for every
 * subscribed topic arrive in this instance.
 */
public class SparkplugBMqttClient implements INiagaraSparkplugBMqttClient, MqttCallback {

    protected Logger logger;
    private ThreadPoolExecutor executorService;
    private MqttAsyncClient mqttClient;

    /** Stores all info for the network like client Id, username and password etc. */
    private final ISparkplugBMqttOptions authenticator;
    private final BSparkplugBLocalDevice localDevice;

    private final BSparkplugBNetwork network;
    /**
     * Maps topics to listeners. It is filled only by the listener-based subscribe and is emptied
     * on disconnect, so callers must resubscribe after a new connect.
     */
    private final SparkplugBSubscriberTopic SUBSCRIBER_MAPS = new SparkplugBSubscriberTopic();

    ////// MQTT
    private String ipAddress;
    private int port;
    private boolean cleanSession;

    ////////// LastWill
    private String topicLWT;
    /**
     * The will is always sent at QoS 1 and retained, so the broker keeps the last death or state
     * message for late subscribers.
     */
    private final int qosLWT = 1;
    private final boolean retainedForLWT = true;
    private byte[] messageForLWT;

    ////////// Communication
    private int keepAlive;
    private int connectionTimeout;

    private boolean enableSSL;

    ////////// Authentication
    private String username;
    private BPassword password;
    private String clientID;

    ////////// Executor service (Thread pool executor)
    int corePoolSize = 1;
    int maximumPoolSize = 5;
    int poolKeepAlive = 500;

    /**
     * Constructor taking Mqtt network.
     *
     * @param network The Mqtt network.
     */
    public SparkplugBMqttClient(BSparkplugBNetwork network) {
        this.network = network;
        authenticator = network.getAuthenticator();
        // Whether a local device exists selects the role. It decides the logger name and which
        // topic and payload are registered as the last will.
        localDevice = network.getLocalDevice().isPresent() ? network.getLocalDevice().get() : null;
        if (localDevice != null) {
            this.logger = Logger.getLogger("emalyticsSparkplugB.server.mqttClient");
        } else {
            this.logger = Logger.getLogger("emalyticsSparkplugB.client.mqttClient");
        }
        setConnectionParameters();
    }

    private void setConnectionParameters() {
        ipAddress = authenticator.getBrokerEndpoint();
        port = authenticator.getBrokerPort();
        cleanSession = authenticator.getCleanSession();

        if (localDevice != null) {
            topicLWT = localDevice.getNDeathTopic();
            messageForLWT = localDevice.getNDeathMessage();
        } else {
            topicLWT = network.getStateTopic();
            messageForLWT = network.getLastWill();
        }

        keepAlive = network.getCommunication().getKeepAlive();
        connectionTimeout = network.getCommunication().getConnectionTimeout();
        enableSSL = (authenticator.getConnectionType() != BMqttConnectionType.Anonymous);
        username = authenticator.getUsernameAndPassword().getUsername();
        password = authenticator.getUsernameAndPassword().getPassword();
        clientID = authenticator.getClientId();
    }

    /**
     * Generates a client Id from the one generated by the MQTT client.
     *
     * @return The generated client id.
     */
    public static String generateClientId() {
        // Cut the first 4 characters of the generated id
        String clientId = MqttAsyncClient.generateClientId();
        clientId = clientId.substring(4);
        return clientId;
    }

    /**
     * Uses the parameters to connect to the MQTT broker.
     * Also starts the executor service that handles publishing and incoming messages.
     *
     * @throws Exception Throws an exception.
     */
    @Override
    public void connect() throws Exception {
        // Re-reads the settings on every connect, so changes made to the network after
        // construction take effect on reconnect.
        setConnectionParameters();

        String url = (enableSSL) ? "ssl://" + ipAddress + ":" + port : "tcp://" + ipAddress + ":" + port;
        mqttClient = new MqttAsyncClient(url, clientID, null);
        // The callback is set before connecting, so messages or a loss right after the connect are
        // not missed.
        mqttClient.setCallback(this);

        MqttConnectOptions mqttConnectOptions = generateMQTTConnectOptions();

        try {
            IMqttToken token = mqttClient.connect(mqttConnectOptions);
            // Blocks until the broker accepts or refuses. On failure the exception is rethrown and
            // no executor is created.
            token.waitForCompletion();
        } catch (Exception ex) {
            logger.warning("Could not connect client " + clientID + " " + ex.getMessage());
            throw ex;
        }

        logger.info(() -> "Client " + clientID + " connected.");

        String threadName = "MQTTThreadPool-" + clientID;

        // The executor exists only after a successful connect. The publish and message callbacks
        // submit to it, and each connect replaces it.
        executorService = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, poolKeepAlive, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(threadName));
    }

    /**
     *  Subscribes to list of topics.
     *
     * @param topics Topics with which one wants to subscribe.
     * @param qosList The QoS list for every topic.
     * @throws Exception Throws an exception.
     */
    public void subscribe(String[] topics, int[] qosList) throws Exception {
        authenticator.setCurrentMqttAction(MqttActions.SUBSCRIBEALL);

        // Returns once the request is queued and does not wait for the broker's acknowledgement.
        mqttClient.subscribe(topics, qosList);

        authenticator.setCurrentMqttAction(MqttActions.NONE);
    }

    /**
     * Unsubscribes from a list of topics.
     *
     * @param topicsArray The topics one wants to unsubscribe from.
     * @throws Exception Throws an exception.
     */
    @Override
    public void unsubscribe(String[] topicsArray) throws Exception {
        authenticator.setCurrentMqttAction(MqttActions.UNSUBSCRIBEALL);

        mqttClient.unsubscribe(topicsArray);
        authenticator.setCurrentMqttAction(MqttActions.NONE);
    }

    /**
     * Disconnects the client from the broker. It also shuts down the executor service.
     *
     * @throws Exception Throws an exception.
     */
    @Override
    public void disconnect() throws Exception {
        IMqttToken tok = mqttClient.disconnect();
        tok.waitForCompletion();
        logger.info(() -> "Client " + clientID + " disconnected.");
        // ThreadPoolExecutor.shutdown checks the modifyThread permission when a security manager
        // is active, so it runs with this code's own privileges.
        AccessController.doPrivileged((PrivilegedAction<Void>)
                () -> {
                    executorService.shutdown();
                    return null;
                }
        );
        SUBSCRIBER_MAPS.clearSubscriberMap();
    }

    /**
     * Publish Topic method.
     * Uses a thread pool executor to publish the message.
     *
     * @param topic The topic that the client should publish on.
     * @param qos The Quality of Service.
     * @param message The message that the client should publish on the topic.
     * @param isRetained If set to true the message will be retained on the broker.
     * @throws Exception Throws an exception.
     * @return The future holding the topic, or null if the client is not connected.
     */
    public Future<String> publish(String topic, int qos, String message, boolean isRetained) throws Exception {
        // Callers get a null future instead of an exception while disconnected.
        if (!isConnected()) {
            return null;
        }

        authenticator.setCurrentMqttAction(MqttActions.PUBLISH);
        // Captures the current client, so a queued publish goes through the client that existed at
        // submit time even if a reconnect replaces the field.
        final MqttAsyncClient mqttClientOfCallbackMethod = mqttClient;
        // String.getBytes uses the platform default charset.
        final MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        mqttMessage.setQos(qos);
        mqttMessage.setRetained(isRetained);

        // Adds new thread from executor service pool
        Future<String> future = executorService.submit(new MqttPubCallable(mqttClientOfCallbackMethod, mqttMessage, topic));
        authenticator.setCurrentMqttAction(MqttActions.NONE);

        return future;
    }

    /**
     * Publish Topic method.
     * Uses a thread pool executor to publish the message.
     *
     * @param topic The topic that the client should publish on.
     * @param qos The Quality of Service.
     * @param message The byte-information that the client should publish on the topic.
     * @param retained Flag to determine if this message should be retained or not.
     * @throws Exception Throws an exception.
     * @return The future holding the topic, or null if the client is not connected.
     */
    @Override
    public Future<String> publish(String topic, int qos, byte[] message, boolean retained) throws Exception {
        if (!isConnected()) {
            return null;
        }
        authenticator.setCurrentMqttAction(MqttActions.PUBLISH);
        final MqttAsyncClient mqttClientOfCallbackMethod = mqttClient;
        final MqttMessage mqttMessage = new MqttMessage(message);
        mqttMessage.setQos(qos);
        mqttMessage.setRetained(retained);

        // Adds new thread from executor service pool
        Future<String> future = executorService.submit(new MqttPubCallable(mqttClientOfCallbackMethod, mqttMessage, topic));
        authenticator.setCurrentMqttAction(MqttActions.NONE);
        return future;

    }

    /**
     * Subscribe Topic method.
     * Subscribes to a certain topic.
     *
     * @param topic The topic that the client should subscribe to.
     * @param qos The Quality of Service.
     * @throws Exception Throws an exception.
     */
    public void subscribe(String topic, int qos) throws Exception {
        if (!isConnected()) {
            return;
        }

        authenticator.setCurrentMqttAction(MqttActions.SUBSCRIBE);

        IMqttToken tok = mqttClient.subscribe(topic, qos);
        // Waits for the broker to confirm the subscription before returning.
        tok.waitForCompletion();

        authenticator.setCurrentMqttAction(MqttActions.NONE);
    }

    /**
     * Subscribe Topic method using a lambda function.
     * It is used to subscribe to a certain topic in order to update a point belonging to this topic with the subscription lambda function.
     *
     * @param topic The topic that the client should subscribe to.
     * @param qos The Quality of Service.
     * @param listener Reference to a lambda function in order to update points.
     * @throws Exception Throws an exception.
     */
    @Override
    public void subscribe(String topic, int qos, BiConsumer<String, MqttMessage> listener) throws Exception {
        if (!isConnected()) {
            return;
        }
        // Subscribe to topic
        authenticator.setCurrentMqttAction(MqttActions.SUBSCRIBE);
        IMqttToken tok = mqttClient.subscribe(topic, qos);
        tok.waitForCompletion();
        authenticator.setCurrentMqttAction(MqttActions.NONE);
        // Add consumer for subscribed subscribedTopics to subscriberMaps in order to enable subscription-based updates.
        SUBSCRIBER_MAPS.putTopic(topic, listener);

    }

    /**
     * Unsubscribe Topic method.
     * Unsubscribes from a certain subsribed topic.
     *
     * @param topic The topic that the client should unsubscribe from.
     * @throws Exception Throws an exception.
     */
    @Override
    public void unsubscribe(String topic) throws Exception {
        if (!isConnected()) {
            return;
        }

        authenticator.setCurrentMqttAction(MqttActions.UNSUBSCRIBE);

        IMqttToken tok = mqttClient.unsubscribe(topic);
        tok.waitForCompletion();

        authenticator.setCurrentMqttAction(MqttActions.NONE);

        // Check if topic is subscribed before trying to unsubscribing
        if (SUBSCRIBER_MAPS.isTopicAlreadySubscribed(topic)) {
            // Remove consumer for subscribed subscribedTopics to subscriberMaps.
            SUBSCRIBER_MAPS.removeTopic(topic);
        }

    }

    @Override
    public boolean isConnected() {
        // False before the first connect, because no client exists yet.
        return mqttClient != null && mqttClient.isConnected();
    }

    private MqttConnectOptions generateMQTTConnectOptions() throws Exception {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();

        mqttConnectOptions.setCleanSession(cleanSession);
        mqttConnectOptions.setConnectionTimeout(connectionTimeout);
        mqttConnectOptions.setKeepAliveInterval(keepAlive);
        // Raises Paho's limit on unacknowledged QoS 1 and 2 messages, so bursts of publishes are
        // not refused while acknowledgements are pending.
        mqttConnectOptions.setMaxInflight(10000);

        addLoginOptions(mqttConnectOptions);

        addLastWillAndTestamentOptions(mqttConnectOptions);

        return mqttConnectOptions;
    }

    private void addLoginOptions(MqttConnectOptions mqttConnectOptions) throws Exception {
        if (enableSSL) {
            // Only UserLoginOverSSL sends credentials. Other TLS connection types connect without
            // username and password.
            if (authenticator.getConnectionType() == BMqttConnectionType.UserLoginOverSSL) {
                mqttConnectOptions.setUserName(username);
                // The password value is read inside doPrivileged, so it is fetched with this
                // module's permissions rather than the caller's.
                String pw = AccessController.doPrivileged((PrivilegedAction<String>) password::getValue);
                mqttConnectOptions.setPassword(pw.toCharArray());
            }

            ICryptoManager cryptoManager = CertManagerFactory.getInstance();
            BCertManagerService bCertManagerService = null;
            // The socket factory honours the configured TLS version only when the crypto manager
            // is a BCertManagerService. Otherwise Paho picks its own SSL socket factory for the
            // ssl URL.
            if (cryptoManager instanceof BCertManagerService) {
                bCertManagerService = (BCertManagerService) cryptoManager;
                SocketFactory socketFactory = bCertManagerService
                    .getClientSocketFactory(new ClientTlsParameters(authenticator.getSslVersion().getTag()));

                mqttConnectOptions.setSocketFactory(socketFactory);
            }
        }
    }

    private void addLastWillAndTestamentOptions(MqttConnectOptions mqttConnectOptions) {
        // The broker publishes this message if the connection ends without a clean disconnect.
        mqttConnectOptions.setWill(topicLWT, messageForLWT, qosLWT, retainedForLWT);
    }


    @Override
    public void connectionLost(Throwable cause) {
        logger.warning(() -> "Client " + authenticator.getClientId() + " has lost connection: " + cause.getMessage());

        network.removeClientIdFromList(authenticator.getClientId());
        // After this, submitting to this executor throws RejectedExecutionException until connect
        // creates a new one. Publishes in that window fail rather than return null.
        executorService.shutdown();
        if (localDevice != null) {
            localDevice.handleConnectionLost();
        }
        String message = BAbstractMqttDriverDevice.lex.get("connLost");
        network.setFaultCause(message);
        network.pingFail(message);

        // Reconnects only when the network is enabled, no client is connected, and the loss did
        // not occur during a deliberate disconnect.
        if (network.getEnabled() && !network.isClientConnectedToBroker()) {
            if (authenticator.getCurrentMqttAction() == MqttActions.DISCONNECT) {
                return;
            }
            logger.info(() -> "Client: " + clientID + " trying to reconnect after connection lost.");

            network.connect();
            return;
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }


    /**
     * Message arrived method.
     * Is always executed when mqtt-client receives a message from the broker.
     * Using the executorService to execute a new thread from the threadPool in order to update the subscribed points.
     *
     * @param topic Topic that the client subscribes to.
     * @param message The message that the client receives.
     * @throws Exception Throws an exception.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {

        // Any received message counts as a healthy link, including ones dropped by the check
        // below.
        network.getHealth().setLastOkTime(BAbsTime.now());
        // Messages arriving while the network reports no broker connection are discarded without
        // reaching listeners.
        if (network.isClientConnectedToBroker()) {
            executorService.submit(new MqttSubsCallable(topic, message));
        }

    }


    /** Class for callable methods (subscribe). */
    public class MqttSubsCallable implements Callable<String> {

        private String topic;
        private MqttMessage message;

        /**
         * Constructor.
         *
         * @param topic The topic.
         * @param message The message.
         */
        public MqttSubsCallable(String topic, MqttMessage message) {
            this.topic = topic;
            this.message = message;
        }

        /**
         * Call method.
         * To update a point's status when a message is received on the subscribed topic.
         *
         * @return Returns the topic, or null if updating the subscribers failed.
         */
        @Override
        public String call() throws Exception {

            try {
                // updateSubscribers catches listener failures itself, so this catch only sees
                // errors from outside it.
                updateSubscribers(topic, message);

                return topic;
            } catch (Exception e) {
                logger.fine("Subscription fails. Cause is: " + e.getMessage());
                return null;
            }
        }

    }

    /**
     * Class for callable methods (publishing).
     */
    public class MqttPubCallable implements Callable<String> {

        private MqttAsyncClient mqttClient;
        private MqttMessage mqttMessage;
        private String topic;

        /**
         * Constructor for a call method.
         *
         * @param mqttClient The client that the message gets send from.
         * @param mqttMessage The message.
         * @param topic The topic that the message should be published to.
         */
        public MqttPubCallable(MqttAsyncClient mqttClient, MqttMessage mqttMessage, String topic) {
            this.mqttClient = mqttClient;
            this.mqttMessage = mqttMessage;
            this.topic = topic;
        }

        /**
         * Call method. Publishes the message if the client is connected.
         *
         * @return Returns the topic, or null if publishing failed.
         */
        @Override
        public String call() throws Exception {

            try {

                if (mqttClient != null && mqttClient.isConnected()) {
                    mqttClient.publish(topic, mqttMessage);
                    return topic;
                }

                // A null result means the client was no longer connected or Paho threw while
                // accepting the message. A failure is logged only at fine level.
                return null;

            } catch (Exception e) {
                logger.fine(BAbstractMqttDriverDevice.lex.getText("publishMessageLost", new Object[] {e.getMessage()}));

                return null;

            }

        }

    }

    /**
     * Update subscribers method.
     * To update a point's status with a new value when a message is received on the subscribed topic.
     *
     * @param topic The certain topic we want to get the values for our specified point.
     * @param message The message.
     */
    private void updateSubscribers(String topic, MqttMessage message) {
        // A handler that throws is logged, and the remaining handlers for that message still run.
        // Get all List<BiConsumer<String, MqttMessage>> subscribed to topic in a list
        List<BiConsumer<String, MqttMessage>> subscribedLamdas = SUBSCRIBER_MAPS.findAllSubscribedPoints(topic);
        // Run for all subscribed subscribedTopics
        for (BiConsumer<String, MqttMessage> handler: subscribedLamdas) {
            try {
                handler.accept(topic, message);
            } catch (Exception e) {
                logger.warning(BAbstractMqttDriverDevice.lex.get("couldNotSubscribe"));
            }
        }
    }
}
