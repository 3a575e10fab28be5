// Stand-in for the Niagara host: a platform service: started only when its licence is granted, polled every getPollFrequency() while subscribed.
package com.tridium.platform;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public abstract class BPlatformService extends BComponent
{
  public static final Property platformServiceDescription = newProperty(0, "", null);

  public BPlatformService() {}

  public abstract Type[] getServiceTypes();

  public String getLicenseVendor() { return null; }

  public String getLicenseFeature() { return null; }

  public void serviceStarted() throws Exception {}

  public void serviceStopped() throws Exception {}

  public void doPoll(Context cx) {}

  public BRelTime getPollFrequency() { return BRelTime.makeSeconds(10); }

  protected boolean startPollTimerOnSubscribe() { return false; }

  /** The licence check: a service that names a licence feature is refused and not started. */
  @Override
  public void started() throws Exception
  {
    // This stub checks no licence: any service that names a licence feature is logged and never
    // started, as if no licence were ever granted, unlike the host, which starts the service when
    // its licence is granted.
    if (getLicenseFeature() != null)
    {
      BPlatform.log.warning(getType() + " not started: no licence for " + getLicenseVendor() + "/" + getLicenseFeature());
      return;
    }
    serviceStarted();
    serviceRunning = true;
  }

  @Override
  public void stopped() throws Exception
  {
    stopPoll();
    if (serviceRunning) serviceStopped();
    serviceRunning = false;
  }

  @Override
  protected void subscribed()
  {
    if (!startPollTimerOnSubscribe()) return;
    long period = getPollFrequency().getMillis();
    poll = TIMER.scheduleAtFixedRate(() -> doPoll(null), period, period, TimeUnit.MILLISECONDS);
  }

  @Override
  protected void unsubscribed() { stopPoll(); }

  private void stopPoll()
  {
    ScheduledFuture<?> p = poll;
    if (p != null) p.cancel(false);
    poll = null;
  }

  private volatile boolean serviceRunning;
  private volatile ScheduledFuture<?> poll;
  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "PlatformPoll");
    t.setDaemon(true);
    return t;
  });
}
