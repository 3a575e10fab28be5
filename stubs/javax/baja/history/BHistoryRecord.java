// Stand-in for the Niagara host: a record of a history: a timestamp and the fields a subclass reads and writes.
package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;

public abstract class BHistoryRecord extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.DEFAULT, null);

  public BHistoryRecord() {}

  public BAbsTime getTimestamp() { return (BAbsTime) get(timestamp); }

  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  public boolean isFixedSize() { return true; }

  protected void doWrite(DataOutput out) throws IOException {}

  protected void doRead(DataInput in) throws IOException {}

  /** Writes the timestamp, then the subclass's fields. */
  public final void write(DataOutput out) throws IOException
  {
    out.writeLong(getTimestamp().getMillis());
    doWrite(out);
  }

  public final void read(DataInput in) throws IOException
  {
    setTimestamp(BAbsTime.make(in.readLong()));
    doRead(in);
  }
}
