// Stand-in for the Niagara host: the history database.
package javax.baja.history.db;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public abstract class BHistoryDatabase extends BComponent
{
  public abstract HistoryDatabaseConnection getDbConnection(Context cx);
}
