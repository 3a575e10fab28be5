// Stand-in for the Niagara host: a job: submitted to run on its own thread under the station, with state and progress.
package javax.baja.job;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;

public abstract class BJob extends BComponent
{
  public static final Property jobState = newProperty(Flags.READONLY | Flags.TRANSIENT, BJobState.unknown, null);
  public static final Property progress = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public static final Action cancel = newAction(0, null);

  public BJobState getJobState() { return (BJobState) get(jobState); }

  public int getProgress() { return getInt(progress); }

  public void progress(int percent) { setInt(progress, percent, null); }

  public void doCancel(Context cx)
  {
    if (getJobState() == BJobState.running) set(jobState, BJobState.canceling, cx);
    Thread t = thread;
    if (t != null) t.interrupt();
  }

  /** Mounts the job under the station's Jobs folder, runs it on a thread and returns its ord. */
  public BOrd submit(Context cx)
  {
    BStation station = Sys.getStation();
    if (station != null)
    {
      // This stub mounts the job under a Jobs folder on the station, creating the folder if it is
      // absent. In Niagara, submit hands the job to the station's job service.
      if (station.get("Jobs") == null) station.add("Jobs", new BComponent());
      ((BComponent) station.get("Jobs")).add(null, this);
    }
    set(jobState, BJobState.running, cx);
    thread = new Thread(() -> {
      BJobState end;
      try
      {
        doRun(cx);
        end = getJobState() == BJobState.canceling ? BJobState.canceled : BJobState.success;
      }
      catch (Exception e)
      {
        Logger.getLogger("sys.job").log(Level.WARNING, "Job failed", e);
        end = getJobState() == BJobState.canceling ? BJobState.canceled : BJobState.failed;
      }
      set(jobState, end, null);
      thread = null;
    }, "Job");
    thread.setDaemon(true);
    thread.start();
    return station == null ? BOrd.DEFAULT : BOrd.make("station:|" + getHandleOrd());
  }

  abstract void doRun(Context cx) throws Exception;

  private volatile Thread thread;
}
