// Stand-in for the Niagara host: a connection to the history database.
package javax.baja.history.db;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.sys.BAbsTime;

public interface HistoryDatabaseConnection extends AutoCloseable
{
  boolean exists(BHistoryId id);

  void createHistory(BHistoryConfig config);

  void reconfigureHistory(BHistoryConfig config);

  BIHistory getHistory(BHistoryId id);

  void append(BIHistory history, BHistoryRecord record);

  /** The records from start on, up to end where end is not null. */
  BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end);

  @Override
  void close();
}
