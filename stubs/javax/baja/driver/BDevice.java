// Stand-in for the Niagara host: a driver device: disabled with itself or its network, fault after configFatal.
package javax.baja.driver;

import javax.baja.driver.ping.BPingHealth;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public abstract class BDevice extends BComponent
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property health = newProperty(Flags.READONLY, new BPingHealth(), null);

  public abstract Type getNetworkType();

  public BDeviceNetwork getNetwork()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
    {
      if (p instanceof BDeviceNetwork) return (BDeviceNetwork) p;
    }
    return null;
  }

  public BStatus getStatus() { return (BStatus) get(status); }

  public void setStatus(BStatus v) { set(status, v, null); }

  public String getFaultCause() { return getString(faultCause); }

  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public boolean getEnabled() { return getBoolean(enabled); }

  public void configFatal(String cause)
  {
    fatal = cause;
    setFaultCause(cause);
    updateStatus();
  }

  public void pingOk()
  {
    ((BPingHealth) get(health)).setLastOkTime(BAbsTime.now());
    setStatus(BStatus.make(getStatus().getBits() & ~BStatus.DOWN));
    updateStatus();
  }

  /** Sets the disabled bit from this device and its network, and the fault bit after configFatal. */
  public void updateStatus()
  {
    BDeviceNetwork network = getNetwork();
    boolean disabled = !getEnabled() || (network != null && !network.getEnabled());
    int bits = getStatus().getBits();
    bits = disabled ? bits | BStatus.DISABLED : bits & ~BStatus.DISABLED;
    // The fatal cause is never cleared in this stub, so once configFatal has run, every later
    // updateStatus keeps the fault bit.
    if (fatal != null) bits |= BStatus.FAULT;
    setStatus(BStatus.make(bits));
  }

  private volatile String fatal;
}
