/*
 * Runs a timed discovery pass for one device component and then exposes what that device
 * collected. The two-argument constructor stores the target component and the network, and run
 * sends a Sparkplug B rebirth request through that component before filling the network's
 * discovery timeout with progress steps. Afterwards the getDiscoveredPoints and
 * getDiscoveredDevices actions read the gathered results back from the device side, and never from
 * the job itself. State shared across calls is limited to the target component, the network, the
 * in-progress flag and the step size that run computes.
 */
package com.norlaria.niagarasparkplugb.jobs;

import com.norlaria.niagarasparkplugb.BSparkplugBNetwork;
import com.norlaria.niagarasparkplugb.point.BSparkplugBDevicePointFolder;
import com.norlaria.niagarasparkplugb.point.BSparkplugBPointDeviceExt;

import java.util.logging.Logger;

import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
    name = "discoverInProgress",
    type = "boolean",
    defaultValue = "false",
    flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN
)
@NiagaraActions(
    {
        @NiagaraAction(
            name = "getDiscoveredDevices",
            returnType = "BVector"
        ), @NiagaraAction(
            name = "getDiscoveredPoints",
            returnType = "BVector"
        )
    }
)
public class BSparkplugBDiscoverPointsJob extends BSimpleJob {

  // Read-only, transient and hidden. The run method fails when this flag is true and resets it to
  // false in its finally block.
  public static final Property discoverInProgress = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, false, null);

  public boolean getDiscoverInProgress() {
    return getBoolean(discoverInProgress);
  }

  public void setDiscoverInProgress(boolean v) {
    setBoolean(discoverInProgress, v, null);
  }

  // Action slot; per the Niagara convention, invoking it dispatches to doGetDiscoveredDevices,
  // whose vector the wrapper below casts and returns.
  public static final Action getDiscoveredDevices = newAction(0, null);

  public BVector getDiscoveredDevices() {
    return (BVector) invoke(getDiscoveredDevices, null, null);
  }

  // Action slot that dispatches to doGetDiscoveredPoints when invoked.
  public static final Action getDiscoveredPoints = newAction(0, null);

  public BVector getDiscoveredPoints() {
    return (BVector) invoke(getDiscoveredPoints, null, null);
  }

  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSparkplugBDiscoverPointsJob.class);
  // One second is both the base length of a progress step and the floor applied to the discovery
  // timeout.
  private static final int JOB_SLEEP_TIME = 1 * 1000;
  // The component whose discovery this job drives. Only a point device extension or a device point
  // folder triggers any work; any other value, including null from the no-argument constructor,
  // skips the rebirth and leaves both result actions returning empty vectors.
  private BComponent currentDevice;

  public BSparkplugBDiscoverPointsJob() {
  }

  public BSparkplugBDiscoverPointsJob(BComponent current, BSparkplugBNetwork network) {
    this.currentDevice = current;
    this.network = network;
  }

  // Requires a network, so only the two-argument constructor can run it. Sends a rebirth request
  // to the current device, then spends the discovery timeout raising progress in steps up to
  // 80. It reports 90 afterwards, and the finally block always reports 100.
  public void run(Context cx) throws Exception {
    // This check sits outside the try block, so its exception reaches the caller unwrapped and the
    // finally block does not run.
    if (getNetwork() == null) {
      throw new IllegalStateException("Must submit through network.discoverDevices()");
    }
    try {
      // Because this check is inside the try block, a rejected start is still wrapped as a
      // failure, and the finally block still reports 100 and clears the flag.
      if (getDiscoverInProgress()) {
        throw new IllegalStateException("doDiscover: discover is already in progress)");
      }
      progress(0);
      int progressValue = 0;
      int sleepTime = JOB_SLEEP_TIME;
      int maxTime = (int) getNetwork().getDiscoveryTimeout().getMillis();
      // Raising a short timeout to one second keeps maxIterations at least 1, so the division
      // below never divides by zero. For example, a 500 ms timeout becomes 1000, which gives a
      // single step of 100 with a 1000 ms sleep.
      if (maxTime < JOB_SLEEP_TIME) {
        maxTime = JOB_SLEEP_TIME;
      }
      int maxIterations = maxTime / sleepTime; // number of sleep intervals within the discovery timeout
      // at least 1 percent per step so the progress loop always terminates
      updatePercent = Math.max(1, 100 / maxIterations);
      // the sleeps up to 80 percent span the whole timeout
      sleepTime = maxTime / ((80 + updatePercent - 1) / updatePercent);
      // The rebirth request goes out before the wait, so the device's republished metrics can
      // arrive during the timed window.
      if (currentDevice instanceof BSparkplugBPointDeviceExt) {
        ((BSparkplugBPointDeviceExt) currentDevice).getSparkplugBDevice().sendRebirth();
      } else if (currentDevice instanceof BSparkplugBDevicePointFolder) {
        ((BSparkplugBDevicePointFolder) currentDevice).sendRebirth();
      }
      try {
        // The loop stops at the first value of 80 or more. A 5000 ms timeout gives 5 iterations
        // and a step of 20, so 4 sleeps (20, 40, 60, 80) of 1250 ms. A 300 s timeout gives a
        // step of 1, so 80 sleeps of 3750 ms.
        while (progressValue < 80) {
          progressValue += updatePercent;
          logger.finest("progressValue " + progressValue);
          progress(progressValue);
          Thread.sleep(sleepTime);
        }
      } catch (InterruptedException e) {
      }
      // This line is reached when the loop ends or when an interrupt cuts the wait short.
      progress(90);
      BJobState jobState = getJobState();
      // Cancellation is only logged here, and run then returns normally.
      if (jobState.equals(BJobState.canceling) || jobState.equals(BJobState.canceled)) {
        logger.info(() -> "job canceled");
      }
    } catch (Exception e) {
      // Any failure in the try block, including the in-progress check, is rethrown with a "job
      // failed:" prefix and the original exception as its cause.
      throw new Exception("job failed: " + e.getMessage(), e);
    } finally {
      progress(100);
      setDiscoverInProgress(false);
    }
  }

  @Override
  public void doCancel(Context cx) {
    super.doCancel(cx);
  }

  // Returns the device's discovered points for either supported target type, or a new empty vector
  // otherwise.
  public BVector doGetDiscoveredPoints() {
    BVector points = new BVector();
    if (currentDevice instanceof BSparkplugBPointDeviceExt) {
      points = ((BSparkplugBPointDeviceExt) currentDevice).getSparkplugBDevice().getDiscoveredPoints();
    } else if (currentDevice instanceof BSparkplugBDevicePointFolder) {
      points = ((BSparkplugBDevicePointFolder) currentDevice).getDiscoveredPoints();
    }
    return points;
  }

  // Only a point device extension supplies devices, so a device point folder target yields an
  // empty vector.
  public BVector doGetDiscoveredDevices() {
    BVector devices = new BVector();
    if (currentDevice instanceof BSparkplugBPointDeviceExt) {
      devices = ((BSparkplugBPointDeviceExt) currentDevice).getSparkplugBDevice().getDiscoveredDevices();
    }
    return devices;
  }

  public BSparkplugBNetwork getNetwork() {
    return network;
  }

  private BSparkplugBNetwork network = null;
  // Set by run and left unchanged afterwards.
  int updatePercent = 0;

  protected static final Logger logger = Logger.getLogger("emalyticsSparkplugB.ui");
}
