// Stand-in for the Niagara host: one action invocation, run later by a worker.
package javax.baja.util;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;

public class Invocation implements Runnable
{
  public Invocation(BComponent component, Slot action, BValue argument, Context cx)
  {
    this.component = component;
    this.action = (Action) action;
    this.argument = argument;
    this.cx = cx;
  }

  @Override
  public void run()
  {
    component.doInvoke(action, argument, cx);
  }

  private final BComponent component;
  private final Action action;
  private final BValue argument;
  private final Context cx;
}
