// Stand-in for the Niagara host: the MQTT driver device.
package com.tridium.mqttClientDriver;

import javax.baja.driver.BDevice;
import javax.baja.util.Lexicon;

public abstract class BAbstractMqttDriverDevice extends BDevice
{
  public static final Lexicon lex = BAbstractMqttDriverNetwork.lex;
}
