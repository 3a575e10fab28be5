/*
 * Read contract for MQTT connection settings, plus a slot for the current MQTT action;
 * BSparkplugBAuthenticator implements it from its properties and returns null for the certificate
 * alias.
 */
package com.norlaria.niagarasparkplugb.authenticator;

import com.tridium.mqttClientDriver.util.BMqttConnectionType;
import com.tridium.mqttClientDriver.util.MqttActions;

import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.crypto.BSslTlsEnum;

public interface ISparkplugBMqttOptions {
    void setCurrentMqttAction(MqttActions ca);

    String getClientId();

    public String getBrokerEndpoint();
    public int getBrokerPort();
    public String getCertificateAlias();
    public BMqttConnectionType getConnectionType();
    public BUsernameAndPassword getUsernameAndPassword();
    public BSslTlsEnum getSslVersion();

    public MqttActions getCurrentMqttAction();

    public boolean getCleanSession();
}
