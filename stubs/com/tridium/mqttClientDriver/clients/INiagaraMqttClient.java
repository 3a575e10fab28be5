// Stand-in for the Niagara host: an MQTT client of the driver.
package com.tridium.mqttClientDriver.clients;

public interface INiagaraMqttClient
{
  boolean isConnected();

  void connect() throws Exception;

  void disconnect() throws Exception;

  void unsubscribe(String topic) throws Exception;

  void unsubscribe(String[] topics) throws Exception;
}
