/*
 * Holds the MQTT broker settings for a Sparkplug B connection as Niagara properties and hands them
 * out through ISparkplugBMqttOptions. Each property is declared twice: once in the
 * NiagaraProperties annotation, and once as a static Property with matching flags, default and
 * facets. The getters and setters read and write those slots. At start the component fills in an
 * empty client id. After that, every property change while running re-applies flags to the
 * credentials and TLS version according to the connection type. enableAndDisableFields lets a
 * caller apply one flag mask to all connection fields at once.
 */
package com.norlaria.niagarasparkplugb.authenticator;

import com.norlaria.niagarasparkplugb.BSparkplugBNetwork;
import com.norlaria.niagarasparkplugb.mqttclient.SparkplugBMqttClient;
import com.tridium.mqttClientDriver.authenticator.gcp.BMqttCallbackRouter;
import com.tridium.mqttClientDriver.util.BMqttConnectionType;
import com.tridium.mqttClientDriver.util.MqttActions;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Flags, defaults and facets are repeated by hand in this annotation and in the static Property
 * fields below, so a change made in only one place leaves the two disagreeing.
 */
@NiagaraType
@NiagaraProperties(
        {
                @NiagaraProperty
                        (
                                name = "brokerEndpoint",
                                type = "String",
                                defaultValue = ""
                        ),
                @NiagaraProperty
                        (
                                name = "clientId",
                                type = "String",
                                defaultValue = "",
                                flags = 64
                        ),
                @NiagaraProperty
                        (
                                name = "brokerPort",
                                type = "int",
                                defaultValue = "1883",
                                facets = {@Facet(name = "BFacets.MIN", value = "0"), @Facet(name = "BFacets.MAX", value = "100000")}
                        ),
                @NiagaraProperty
                        (
                                name = "callbackRouter",
                                type = "BMqttCallbackRouter",
                                defaultValue = "new BMqttCallbackRouter()"
                        ),
                @NiagaraProperty
                        (
                                name = "cleanSession",
                                type = "boolean",
                                defaultValue = "true"
                        ),
                @NiagaraProperty
                        (
                                name = "connectionType",
                                type = "BMqttConnectionType",
                                defaultValue = "BMqttConnectionType.UserLoginOverSSL",
                                facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
                        ),
                @NiagaraProperty
                        (
                                name = "sslVersion",
                                type = "BSslTlsEnum",
                                defaultValue = "BSslTlsEnum.tlsv1_2",
                                flags = 64,
                                facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
                        ),
                @NiagaraProperty
                        (
                                name = "usernameAndPassword",
                                type = "BUsernameAndPassword",
                                defaultValue = "new BUsernameAndPassword()",
                                flags = 64
                        ),
                @NiagaraProperty
                        (
                                name = "nameSpace",
                                type = "String",
                                defaultValue = "spBv1.0",
                                flags = Flags.HIDDEN
                        )
        }
)
public class BSparkplugBAuthenticator extends BComponent implements ISparkplugBMqttOptions {

    public BSparkplugBAuthenticator()
    {
    }

    @Override
    public String getBrokerEndpoint() {
        return getString(brokerEndpoint);
    }
    public void setBrokerEndpoint(String v) {
        setString(brokerEndpoint, v, null);
    }
    // Starts empty; unlike clientId, nothing in this class fills it in.
    public static final Property brokerEndpoint = newProperty(0, "", null);

    @Override
    public String getClientId() {
        return getString(clientId);
    }
    public void setClientId(String v) {
        setString(clientId, v, null);
    }
    // Declared with flags 64, which is the same bit as 0x40, so enableAndDisableFields ORing in
    // 0x40 keeps the declared flag for every mask.
    public static final Property clientId = newProperty(64, "", null);

    @Override
    public int getBrokerPort() {
        return getInt(brokerPort);
    }
    public void setBrokerPort(int v) {
        setInt(brokerPort, v, null);
    }
    // Default 1883, bounded by the MIN and MAX facets to 0 through 100000.
    public static final Property brokerPort = newProperty(0, 1883, 
                    BFacets.make(
                        BFacets.make(BFacets.MIN, 0),
                        BFacets.make(BFacets.MAX, 100000)));

    public BMqttCallbackRouter getCallbackRouter() {
        return (BMqttCallbackRouter)get(callbackRouter);
    }
    public void setCallbackRouter(BMqttCallbackRouter v) {
        set(callbackRouter, v, null);
    }
    public static final Property callbackRouter = newProperty(0, new BMqttCallbackRouter(), null);


    @Override
    public boolean getCleanSession() {
        return getBoolean(cleanSession);
    }
    public void setCleanSession(boolean v) {
        setBoolean(cleanSession, v, null);
    }
    public static final Property cleanSession = newProperty(0, true, null);

    @Override
    public BMqttConnectionType getConnectionType() {
        return (BMqttConnectionType)get(connectionType);
    }
    public void setConnectionType(BMqttConnectionType v) {
        set(connectionType, v, null);
    }
    // Defaults to user login over SSL; both changed and enableAndDisableFields branch on this
    // value to choose the flags for the credential and TLS fields.
    public static final Property connectionType = newProperty(0, BMqttConnectionType.UserLoginOverSSL,
            BFacets.make("security", BBoolean.TRUE));

    @Override
    public BSslTlsEnum getSslVersion() {
        return (BSslTlsEnum)get(sslVersion);
    }
    public void setSslVersion(BSslTlsEnum v) {
        set(sslVersion, v, null);
    }
    // Starts with flags 64, but changed overwrites them with 0 or 1, and enableAndDisableFields
    // overwrites them with the raw mask, so the 64 holds only until the first change while
    // running.
    public static final Property sslVersion = newProperty(64, BSslTlsEnum.tlsv1_2,
            BFacets.make("security", BBoolean.TRUE));

    @Override
    public BUsernameAndPassword getUsernameAndPassword() {
        return (BUsernameAndPassword)get(usernameAndPassword);
    }
    public void setUsernameAndPassword(BUsernameAndPassword v) {
        set(usernameAndPassword, v, null);
    }
    // Starts with flags 64, which changed keeps only under user login; every other connection type
    // switches it to 65 and blanks the username and password.
    public static final Property usernameAndPassword = newProperty(64, new BUsernameAndPassword(), null);


    public String getNameSpace() {
        return getString(nameSpace);
    }
    public void setNameSpace(String v) {
        setString(nameSpace, v, null);
    }
    // Hidden, with the Sparkplug B namespace string as its default; it is not part of
    // ISparkplugBMqttOptions, so callers reach it only through this class.
    public static final Property nameSpace = newProperty(Flags.HIDDEN, "spBv1.0", null);


    //Type
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSparkplugBAuthenticator.class);

    // Last action passed to setCurrentMqttAction; it is a plain field rather than a Property, so
    // it starts null and carries no flags or facets.
    private MqttActions currentMqttAction;
    private static final BIcon icon = BIcon.std("keys.png");
    public BIcon getIcon() {return icon;}

    @Override
    public void started() throws Exception {
        super.started();
        // An empty client id is replaced at start with one from
        // SparkplugBMqttClient.generateClientId; a non-empty id is left as it is.
        if (getClientId().isEmpty()) {
            setClientId(SparkplugBMqttClient.generateClientId());
        }
    }

    @Override
    public void changed(Property p, Context cx)
    {
        // Changes arriving while the component is not running return before even super.changed, so
        // flags are adjusted only once it runs.
        if (!isRunning()) return;
        super.changed(p, cx);

        // The branch ignores which property changed, so any change re-derives the flags from
        // connectionType; under user login the credentials keep 64 and sslVersion gets 0.
        if (get(connectionType) == BMqttConnectionType.UserLoginOverSSL)
        {
            setFlags(usernameAndPassword, 64);
            setFlags(sslVersion, 0);
        }
        else
        {
            // 65 is 64 plus bit 1, the same bit enableAndDisableFields uses as mask 1; the
            // username is then cleared and the password reset to BPassword.DEFAULT, so switching
            // away from user login discards the stored credentials.
            setFlags(usernameAndPassword, 65);
            getUsernameAndPassword().setUsername("");
            getUsernameAndPassword().setPassword(BPassword.DEFAULT);

            // Other non-anonymous types give sslVersion flags 0, while Anonymous gives 1; for
            // example, Anonymous ends with usernameAndPassword at 65 and sslVersion at 1.
            if (get(connectionType) != BMqttConnectionType.Anonymous)
            {
                setFlags(sslVersion, 0);
            }
            else
            {
                setFlags(sslVersion, 1);
            }
        }
    }

    // Applies one mask to the connection fields. clientId always keeps bit 0x40 on top of the
    // mask, so mask 1 gives 0x41. The credentials are editable only for user login and mask 0.
    public void enableAndDisableFields(int flagMask)
    {
        setFlags(brokerEndpoint, flagMask);
        setFlags(brokerPort, flagMask);
        setFlags(connectionType, flagMask);
        setFlags(clientId, flagMask | 0x40);
        setFlags(cleanSession, flagMask);

        // Reads the current connection type, so mask 0 with any type other than user login still
        // gives the credentials 65, and user login with mask 1 also gives 65.
        if (getConnectionType() == BMqttConnectionType.UserLoginOverSSL && flagMask == 0) {
            setFlags(usernameAndPassword, 64);
        }
        else {
            setFlags(usernameAndPassword, 65);
        }

        // sslVersion takes the raw mask, so mask 0 gives it 0 even under Anonymous, where changed
        // would set 1; the next property change while running sets it by connection type again.
        setFlags(sslVersion, flagMask);
    }
    @Override
    public String getCertificateAlias() {
        // No certificate alias is supplied; callers going through ISparkplugBMqttOptions always
        // get null.
        return null;
    }

    @Override
    public void setCurrentMqttAction(MqttActions ca) {currentMqttAction = ca;}

    @Override
    public MqttActions getCurrentMqttAction() {return currentMqttAction;}

    private BSparkplugBNetwork getNetwork() {return (BSparkplugBNetwork) getParent();}

}
