package com.norlaria.niagarasparkplugb.export;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Historical record that holds outgoing metric messages that have been published.
 * Will be placed in history when the metric is published to the MQTT broker.
 *
 */
@NiagaraType
@NiagaraProperties({
    // Both slots default to the empty string, so a record that was never filled in still writes
    // and reads back cleanly.
    @NiagaraProperty(name = "topicName", type = "String", defaultValue = ""),
    @NiagaraProperty(name = "message", type = "String", defaultValue = "")
})
public class BMetricRecord extends BHistoryRecord {

    /**
     * Gets the name of the topic that the metric was published to.
     *
     * @return Topic the metric was published to.
     */
    public String getTopicName() { return getString(topicName); }

    /**
     * Sets the MQTT topic of published messages.
     *
     * @param v MQTT topic.
     */
    public void setTopicName(String v) { setString(topicName, v, null); }
    public static final Property topicName = newProperty(0, "", null);

    /**
     * Gets the complete published metrics message in string form.
     *
     * @return Published metrics message.
     */
    public String getMessage() { return getString(message); }

    /**
     * Sets the complete published metrics message in string form.
     *
     * @param v message.
     */
    public void setMessage(String v) { setString(message, v, null); }
    public static final Property message = newProperty(0, "", null);

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BMetricRecord.class);

    // Records vary in size because both fields are strings of any length.
    @Override
    public boolean isFixedSize() { return false; }

    // Fields are read in the same order doWrite writes them; reordering either method misreads
    // every stored record.
    @Override
    protected void doRead(DataInput in) throws IOException {
        setTopicName(in.readUTF());
        setMessage(in.readUTF());
    }

    @Override
    protected void doWrite(DataOutput out) throws IOException {
        // writeUTF throws UTFDataFormatException if a string encodes to more than 65535 bytes, so
        // very long messages cannot be stored.
        out.writeUTF(getTopicName());
        out.writeUTF(getMessage());
    }

    @Override
    public String toString(Context ctx) {
        return super.toString(ctx) + '[' + getTopicName() + "] " + get(message);
    }

}
