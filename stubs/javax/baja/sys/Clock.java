// Stand-in for the Niagara host: timers that invoke an action on a component after a delay.
package javax.baja.sys;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Clock
{
  private Clock() {}

  public abstract static class Ticket
  {
    public abstract void cancel();
  }

  public static Ticket schedule(BComponent component, BRelTime delay, Action action, BValue argument)
  {
    ScheduledFuture<?> future = TIMER.schedule(() -> {
      try
      {
        component.invoke(action, argument, null);
      }
      catch (RuntimeException e)
      {
        java.util.logging.Logger.getLogger("sys.clock").warning("Timer action " + action + " failed: " + e);
      }
    }, delay.getMillis(), TimeUnit.MILLISECONDS);
    return new Ticket()
    {
      @Override
      public void cancel() { future.cancel(false); }
    };
  }

  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Clock");
    t.setDaemon(true);
    return t;
  });
}
