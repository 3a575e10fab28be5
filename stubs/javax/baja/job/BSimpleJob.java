// Stand-in for the Niagara host: a job whose work is one run method.
package javax.baja.job;

import javax.baja.sys.Context;

public abstract class BSimpleJob extends BJob
{
  public BSimpleJob() {}

  public abstract void run(Context cx) throws Exception;

  @Override
  void doRun(Context cx) throws Exception { run(cx); }
}
