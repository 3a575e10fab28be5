// Stand-in for the Niagara host: a component's worker thread, which runs what is posted to it in order.
package javax.baja.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWorker extends BComponent
{
  public void postAsync(Runnable runnable)
  {
    executor.execute(() -> {
      try
      {
        runnable.run();
      }
      catch (RuntimeException e)
      {
        Logger.getLogger("sys.worker").log(Level.WARNING, "Worker task failed", e);
      }
    });
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWorker.class);

  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "Worker");
    t.setDaemon(true);
    return t;
  });
}
