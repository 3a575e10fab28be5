package com.norlaria.niagarasparkplugb;

import java.util.List;
import java.util.function.BiConsumer;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;

/**
 * <b>Description:</b><p>Interface to be implemented by MQTT clients which are acting as Edge Node in Sparkplug B</p>
 * <b>Details:</b><p>When implementing this interface the caller and the implementation should also make sure that:</p>
 * <b>1)</b> Every time a new payload is built the seq metric is incremented.
 * It should wrap from 255 to 0. If seq is needed with a different number
 * it should be handled by the MQTT client independently of this interface.
 * <b>2)</b> When publishing the payload it should publish to the correct
 * topic for device and edge node lifecycle, state sending.
 * <b>3)</b> When the payload to be send is part of an MQTT Transaction
 * the MQTT client is responsible to split the metrics of the MQTT Transaction
 * in chunks and send the first metric with the first payload and signal through
 * its metric list, that there is a transaction in process. Subsequent,
 * metrics are sent in intermediate messages.
 * <b>4)</b> If a rebirth is requested all messages should be send
 * as node birth and device births and any other metrics should get
 * a fresh cycle of seq incrementations starting from 0.<br>
 * </p>
 * 
 */
@NiagaraType
public interface BILocalEdgeNode extends BInterface
{
  /**
   * Get the current MQTT connection status of the Local Edge Node
   * @return Status representing the MQTT connection status of the Local Edge Node
   */
  BStatus getStatus();
  
  /**
   * Create and configure the Sparkplug Payload
   * @param metrics
   */
  SparkplugBPayload buildSparkplugBPayload(List<Metric> metrics);

  /**
   * Publish a SparkplugBPayload to the Sparkplug topic namespace.
   * @param payload
   * @param devEdgeId
   * @param isNCmd if set to true, the MetaData is cleared
   */
  void publishSparkplugBMessage(SparkplugBPayload payload, String devEdgeId, boolean isNCmd);
  
  /**
   * Publish a SparkplugBPayload to the Sparkplug topic namespace.
   * @param payload
   * @param devEdgeId
   */
  void publishSparkplugBMessage(SparkplugBPayload payload, String devEdgeId);

  /**
   * Method to subscribe the given topics
   * @param topic
   * @param qoS
   * @param messageConsumer
   * @throws Exception
   */
  void subscribeTopic(String topic, int qoS, BiConsumer<String,MqttMessage> messageConsumer) throws Exception;

  /**
   * Method to unsubscribe the given topics
   * @param topic
   */
  void unsubscribeTopic(String topic);
  
  /**
   * Returns the namespace for topics e.g. "spBv1.0/"
   */
  String getNameSpace();    
  
  /**
   * Returns the groupID e.g. "Sparkplug Devices" of the Edge Node
   */
  String getGroupId();
  
  /**
   * Returns the Edge Node ID e.g. "LocalEdgeNode"
   */
  String getEdgeNodeId();
  
  /**
   * Returns the time in ms when the last COV was sent
   */
  long getCovTime();
  
    /**
   * The type for this interface
   */
  public static final Type TYPE = Sys.loadType(BILocalEdgeNode.class);
}
