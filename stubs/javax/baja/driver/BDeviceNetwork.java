// Stand-in for the Niagara host: a driver network: its status follows enabled, the configuration and the ping state.
package javax.baja.driver;

import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.driver.util.BTuningPolicyMap;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public abstract class BDeviceNetwork extends BComponent
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property health = newProperty(Flags.READONLY, new BPingHealth(), null);
  public static final Property monitor = newProperty(0, new BPingMonitor(), null);
  public static final Property pollScheduler = newProperty(0, new BPollScheduler(), null);
  public static final Property tuningPolicies = newProperty(0, new BTuningPolicyMap(), null);
  public static final Action ping = newAction(Flags.ASYNC, null);
  public static final Action subscribeAll = newAction(0, null);
  public static final Action unsubscribeAll = newAction(0, null);

  public abstract Type getDeviceType();

  public abstract Type getDeviceFolderType();

  public String getNetworkName() { return getName(); }

  public BDeviceNetwork getNetwork() { return this; }

  public BStatus getStatus() { return (BStatus) get(status); }

  public void setStatus(BStatus v) { set(status, v, null); }

  public String getFaultCause() { return getString(faultCause); }

  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public boolean getEnabled() { return getBoolean(enabled); }

  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public BPingHealth getHealth() { return (BPingHealth) get(health); }

  public BPingMonitor getMonitor() { return (BPingMonitor) get(monitor); }

  public BPollScheduler getPollScheduler() { return (BPollScheduler) get(pollScheduler); }

  public BTuningPolicyMap getTuningPolicies() { return (BTuningPolicyMap) get(tuningPolicies); }

  public void configOk()
  {
    configFault = null;
    setFaultCause("");
    updateStatus();
  }

  public void configFail(String cause)
  {
    configFault = cause;
    setFaultCause(cause);
    updateStatus();
  }

  public void pingOk()
  {
    pingFault = null;
    getHealth().setDown(false);
    getHealth().setLastOkTime(BAbsTime.now());
    updateStatus();
  }

  public void pingFail(String cause)
  {
    pingFault = cause;
    getHealth().setDown(true);
    getHealth().setLastFailCause(cause);
    updateStatus();
  }

  /** Disabled while not enabled, fault after configFail, down after pingFail. */
  public void updateStatus()
  {
    // The bits are rebuilt from scratch on each call, so any other status bits set directly
    // through setStatus are dropped by the next update.
    int bits = (getEnabled() ? 0 : BStatus.DISABLED) | (configFault != null ? BStatus.FAULT : 0) | (pingFault != null ? BStatus.DOWN : 0);
    setStatus(BStatus.make(bits));
  }

  @Override
  public void started() throws Exception
  {
    updateStatus();
  }

  @Override
  public void changed(Property property, Context cx)
  {
    if (isRunning() && property == enabled) updateStatus();
  }

  /**
   * In this stub a ping contacts nothing and always ends in pingOk, so the network shows down only
   * when pingFail is called directly.
   */
  public void doPing() { pingOk(); }

  public void doSubscribeAll() {}

  public void doUnsubscribeAll() {}

  private volatile String configFault;
  private volatile String pingFault;
}
