// Stand-in for the Niagara host: what an MQTT client is doing.
package com.tridium.mqttClientDriver.util;

public enum MqttActions
{
  NONE, PUBLISH, SUBSCRIBE, SUBSCRIBEALL, UNSUBSCRIBE, UNSUBSCRIBEALL, DISCONNECT
}
