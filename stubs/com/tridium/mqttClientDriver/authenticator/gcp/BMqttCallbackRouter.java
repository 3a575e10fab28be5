// Stand-in for the Niagara host: routes the callbacks of a cloud MQTT authenticator; nothing is routed here.
package com.tridium.mqttClientDriver.authenticator.gcp;

import javax.baja.sys.BComponent;

public class BMqttCallbackRouter extends BComponent
{
  public BMqttCallbackRouter() {}
}
