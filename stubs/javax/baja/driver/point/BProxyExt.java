// Stand-in for the Niagara host: a driver proxy extension: reads set its point's value and status; a new value of a writable point is written.
package javax.baja.driver.point;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.BDevice;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public abstract class BProxyExt extends BAbstractProxyExt
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property readValue = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusNumeric(0, BStatus.nullStatus), null);
  public static final Property writeValue = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusNumeric(0, BStatus.nullStatus), null);

  public BProxyExt() {}

  public abstract Type getDeviceExtType();

  public abstract BReadWriteMode getMode();

  public abstract void readSubscribed(Context cx) throws Exception;

  public abstract void readUnsubscribed(Context cx) throws Exception;

  public abstract boolean write(Context cx) throws Exception;

  public BDevice getDevice()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
    {
      if (p instanceof BDevice) return (BDevice) p;
    }
    return null;
  }

  public BStatus getStatus() { return (BStatus) get(status); }

  public void setStatus(BStatus v) { set(status, v, null); }

  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public boolean getEnabled() { return getBoolean(enabled); }

  public BStatusValue getReadValue() { return (BStatusValue) get(readValue); }

  public void setReadValue(BStatusValue v) { set(readValue, v, null); }

  public BStatusValue getWriteValue() { return (BStatusValue) get(writeValue); }

  /** A good read: the value goes to the point, fault, down and stale are cleared. */
  public void readOk(BStatusValue value)
  {
    setReadValue((BStatusValue) value.newCopy());
    setStatus(BStatus.make(getStatus().getBits() & ~(BStatus.FAULT | BStatus.DOWN | BStatus.STALE)));
    setFaultCause("");
    executePoint(value);
  }

  /** A failed read: the point keeps its value, with fault. */
  public void readFail(String cause)
  {
    setStatus(BStatus.make(getStatus().getBits() | BStatus.FAULT));
    setFaultCause(cause);
    BControlPoint point = getParentPoint();
    if (point != null) executePoint(point.getOutStatusValue());
  }

  public void writeOk(BStatusValue value)
  {
    setStatus(BStatus.make(getStatus().getBits() & ~BStatus.FAULT));
  }

  public void writeFail(String cause)
  {
    setStatus(BStatus.make(getStatus().getBits() | BStatus.FAULT));
    setFaultCause(cause);
  }

  private void executePoint(BStatusValue value)
  {
    BControlPoint point = getParentPoint();
    if (point == null) return;
    BStatusValue out = (BStatusValue) value.newCopy();
    out.setStatus(BStatus.make(value.getStatus().getBits() | getProxyStatusBits()));
    point.set("out", out);
  }

  @Override
  public BStatusValue getReadValueOrNull()
  {
    BStatusValue v = getReadValue();
    return v.getStatus().isNull() ? null : v;
  }

  @Override
  public int getProxyStatusBits()
  {
    return getStatus().getBits() & (BStatus.DISABLED | BStatus.FAULT | BStatus.DOWN | BStatus.STALE);
  }

  /** A writable point took a new value: it is written when the extension is read-write. */
  @Override
  public void onExecute(BStatusValue out, Context cx)
  {
    if (!isRunning() || getMode() != BReadWriteMode.readWrite) return;
    set(writeValue, out.newCopy(), cx);
    try
    {
      // In this stub, write runs at once on the calling thread and its boolean result is ignored.
      // In Niagara, proxy writes go through the driver's write handling, where true marks a write
      // as still pending.
      write(cx);
    }
    catch (Exception e)
    {
      Logger.getLogger("sys.driver").log(Level.WARNING, "Write failed", e);
      writeFail(String.valueOf(e));
    }
  }
}
