// Stand-in for the Niagara host: the history service; its database keeps histories and their records in memory.
package javax.baja.history;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryService extends BComponent
{
  public BHistoryDatabase getDatabase() { return database; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryService.class);

  /** One history: its config and its records, each kept as the bytes the record writes. */
  private static final class History implements BIHistory
  {
    History(BHistoryConfig config) { this.config = config; }

    @Override
    public Type getType() { return Sys.loadType(BIHistory.class); }

    volatile BHistoryConfig config;
    final List<Object[]> records = new ArrayList<>();
  }

  private final Map<BHistoryId, History> histories = new ConcurrentHashMap<>();

  private final BHistoryDatabase database = new BHistoryDatabase()
  {
    @Override
    public HistoryDatabaseConnection getDbConnection(Context cx) { return connection; }
  };

  private final HistoryDatabaseConnection connection = new HistoryDatabaseConnection()
  {
    @Override
    public boolean exists(BHistoryId id) { return histories.containsKey(id); }

    @Override
    public void createHistory(BHistoryConfig config)
    {
      if (histories.putIfAbsent(config.getId(), new History((BHistoryConfig) config.newCopy())) != null)
      {
        throw new IllegalStateException("History exists: " + config.getId());
      }
    }

    @Override
    public void reconfigureHistory(BHistoryConfig config)
    {
      History h = histories.get(config.getId());
      if (h == null) return;
      synchronized (h)
      {
        h.config = (BHistoryConfig) config.newCopy();
        trim(h);
      }
    }

    @Override
    public BIHistory getHistory(BHistoryId id) { return histories.get(id); }

    @Override
    public void append(BIHistory history, BHistoryRecord record)
    {
      History h = (History) history;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (DataOutputStream out = new DataOutputStream(bytes))
      {
        record.write(out);
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
      synchronized (h)
      {
        h.records.add(new Object[] { record.getClass(), record.getTimestamp(), bytes.toByteArray() });
        trim(h);
      }
    }

    private void trim(History h)
    {
      // This stub always drops the oldest records once the count passes the capacity. In Niagara,
      // the history config's full policy can instead stop the history from taking new records.
      BCapacity capacity = h.config.getCapacity();
      while (!capacity.isUnlimited() && h.records.size() > capacity.getMaxRecords()) h.records.remove(0);
    }

    @Override
    public BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end)
    {
      History h = (History) history;
      List<BHistoryRecord> rows = new ArrayList<>();
      synchronized (h)
      {
        for (Object[] r : h.records)
        {
          BAbsTime time = (BAbsTime) r[1];
          if ((start != null && time.compareTo(start) < 0) || (end != null && time.compareTo(end) > 0)) continue;
          rows.add(read((Class<?>) r[0], (byte[]) r[2]));
        }
      }
      return new BITable<BHistoryRecord>()
      {
        @Override
        public TableCursor<BHistoryRecord> cursor()
        {
          return TableCursor.over(rows);
        }

        @Override
        public Type getType() { return Sys.loadType(BITable.class); }
      };
    }

    private BHistoryRecord read(Class<?> cls, byte[] bytes)
    {
      try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes)))
      {
        BHistoryRecord record = (BHistoryRecord) cls.getDeclaredConstructor().newInstance();
        record.read(in);
        return record;
      }
      catch (IOException | ReflectiveOperationException e)
      {
        throw new IllegalStateException("Cannot read history record", e);
      }
    }

    @Override
    public void close() {}
  };
}
