package com.norlaria.niagarasparkplugb.mqttclient;

import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;

import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Adds a raw byte-array publish and a subscribe that routes each incoming message on a topic to a
 * listener, on top of the Niagara MQTT client contract.
 */
public interface INiagaraSparkplugBMqttClient extends INiagaraMqttClient {

    /**
     * Publish message.
     *
     * @param topic The topic.
     * @param qos The QOS.
     * @param message The message.
     * @param isRetained Flag to determine if this message should be retained or not.
     * @return The future.
     * @throws Exception If a problem occurs.
     */
    Future<String> publish(String topic, int qos, byte[] message, boolean isRetained) throws Exception;

    /**
     * Subscribe to provided topic.
     *
     * @param topic The topic.
     * @param qos The QOS.
     * @param listener The listener.
     */
    void subscribe(String topic, int qos, BiConsumer<String, MqttMessage> listener) throws Exception;
}
