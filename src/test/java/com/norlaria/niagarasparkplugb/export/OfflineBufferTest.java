/*
 * Checks the offline buffer: with enableOfflineBuffer on, each published NDATA or DDATA is also
 * stored as a BMetricRecord in the station's SparkplugBHistory history. When the primary host goes
 * offline and comes back, the edge node is reborn and republishes stored records, starting the
 * look-back time before the timestamp of the last record it sent. Host state is driven with
 * PrimaryHostTest.station and state, and the stored history is read back through records.
 */
package com.norlaria.niagarasparkplugb.export;

import static com.norlaria.niagarasparkplugb.SparkplugBTestSupport.await;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.NBIRTH;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.NDATA;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.NDEATH;
import static com.norlaria.niagarasparkplugb.export.PrimaryHostTest.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlaria.niagarasparkplugb.SparkplugBTestSupport;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.baja.collection.TableCursor;
import javax.baja.control.BNumericWritable;
import javax.baja.history.BCapacity;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDouble;
import javax.baja.sys.BRelTime;

import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Published data is also kept in the station's history and published again after a rebirth. */
class OfflineBufferTest
{
  private EdgeNodeFixture f;

  @AfterEach
  void close() throws Exception
  {
    f.support.close();
  }

  /**
   * Reads every stored record in time order; an empty list means the history has not been created
   * yet.
   */
  private List<BMetricRecord> records()
  {
    HistoryDatabaseConnection conn = ((BHistoryService) f.support.station.get("HistoryService")).getDatabase().getDbConnection(null);
    BHistoryId id = BHistoryId.make("TestStation", "SparkplugBHistory");
    List<BMetricRecord> records = new ArrayList<>();
    if (!conn.exists(id)) return records;
    TableCursor<BHistoryRecord> cursor = conn.timeQuery(conn.getHistory(id), null, null).cursor();
    while (cursor.next()) records.add((BMetricRecord) cursor.get());
    return records;
  }

  /**
   * in10 ranks above the fallback, so this changes out and triggers a publish.
   */
  private void setIn10(double value)
  {
    ((BNumericWritable) f.support.points.get("Temp")).set("in10", new BStatusNumeric(value));
  }

  /** The Temp values of the NDATA that arrive, up to the one with the value. */
  private List<Object> dataUpTo(double value) throws Exception
  {
    List<Object> values = new ArrayList<>();
    while (!values.contains(value)) values.add(EdgeNodeFixture.metric(f.support.nextPayload(NDATA), "Temp").getValue());
    return values;
  }

  @Test
  void dataPublishedWhileTheHostWasDownIsPublishedAgainAfterItIsBack() throws Exception
  {
    f = PrimaryHostTest.station();
    f.table.setEnableOfflineBuffer(true);
    state(f, true, NBIRTH);

    state(f, false, NDEATH);
    setIn10(5);
    // While the host is offline the change is stored but not published within 500 ms.
    assertTrue(f.support.quiet(NDATA, 500));

    state(f, true, NBIRTH);
    // After the new birth the stored value 5 is published again.
    dataUpTo(5.0);
  }

  @Test
  void replayStartsTheLookBackTimeBeforeTheLastSentRecord() throws Exception
  {
    f = PrimaryHostTest.station();
    f.table.setEnableOfflineBuffer(true);
    // With no look-back the replay starts at the last record sent before the host went down.
    f.device.getOfflineBufferConfig().setBufferLookBackTime(BRelTime.make(0));
    state(f, true, NBIRTH);
    setIn10(2);
    f.support.next(NDATA);
    // Keeps the records of 2 and 3 from sharing a timestamp.
    Thread.sleep(20);
    setIn10(3);
    f.support.next(NDATA);
    BAbsTime lastSent = f.device.getOfflineBufferConfig().getLastSendRecordTimestamp();

    state(f, false, NDEATH);
    setIn10(4);
    state(f, true, NBIRTH);
    List<Object> replayed = dataUpTo(4.0);
    // 2 was stored before the last sent record, the one with 3, so with no look-back it is not
    // replayed.
    assertFalse(replayed.contains(2.0), "records before the look-back window stay unsent: " + replayed);
    // The replay advances the last-sent timestamp past that of the record with 3.
    assertTrue(f.device.getOfflineBufferConfig().getLastSendRecordTimestamp().compareTo(lastSent) > 0);
  }

  /**
   * Each record keeps the topic and the Base64-encoded payload; the table's setting governs
   * immediate NDATA, the device descriptor's setting its batched DDATA, and changes to the history
   * config are applied at once.
   */
  @Test
  void historyKeepsTopicAndPayloadAndFollowsItsConfig() throws Exception
  {
    f = new EdgeNodeFixture();
    BNumericWritable temp = f.numeric("Temp", 1);
    f.numeric("Setpoint", 2);
    f.export(f.table, "Temp", new BSparkplugBNumericPointDescriptor());
    BSparkplugBDeviceDescriptor boiler = f.deviceDescriptor("Boiler", new EdgeNodeFixture.TestDevice());
    // A 100 ms collect time makes the Boiler DDATA batched, so it is kept under the descriptor's
    // own setting.
    boiler.setCovCollectTime(BRelTime.make(100));
    boiler.setEnableOfflineBuffer(true);
    f.export(boiler, "Setpoint", new BSparkplugBNumericPointDescriptor());
    f.table.setEnableOfflineBuffer(true);
    f.start();

    temp.set(BDouble.make(2));
    f.support.next(NDATA);
    BMetricRecord record = records().get(0);
    assertEquals(NDATA, record.getTopicName());
    // The stored message is the Base64 text of the encoded payload.
    SparkplugBPayload kept = SparkplugBTestSupport.decode(Base64.getDecoder().decode(record.getMessage()));
    assertEquals(2.0, EdgeNodeFixture.metric(kept, "Temp").getValue());
    assertEquals(record.getTimestamp(), f.device.getOfflineBufferConfig().getLastSendRecordTimestamp());

    // With the table's buffer off the NDATA of 5 is not stored, so one record remains.
    f.table.setEnableOfflineBuffer(false);
    temp.set(BDouble.make(5));
    f.support.next(NDATA);
    assertEquals(1, records().size(), "a change published at once follows enableOfflineBuffer");
    ((BNumericWritable) f.support.points.get("Setpoint")).set(BDouble.make(3));
    f.support.next(EdgeNodeFixture.device("DDATA", "Boiler"));
    // The batched DDATA is stored after it is sent, so this polls the history instead of reading
    // it once.
    await(() -> records().stream().anyMatch(r -> r.getTopicName().endsWith("/Boiler")), "batched DDATA kept by the device descriptor's setting");

    f.table.setEnableOfflineBuffer(true);
    temp.set(BDouble.make(3));
    f.support.next(NDATA);
    // Three records are stored; a capacity of one record trims the history to one.
    f.device.getOfflineBufferConfig().getHistoryConfig().setCapacity(BCapacity.makeByRecordCount(1));
    assertEquals(1, records().size(), "a change of the history config reconfigures the history");

    // With a capacity of 0 nothing is stored, so the last-sent timestamp stays where it was; the
    // sleep lets a new record get a later timestamp.
    f.device.getOfflineBufferConfig().getHistoryConfig().setCapacity(BCapacity.makeByRecordCount(0));
    BAbsTime lastSent = f.device.getOfflineBufferConfig().getLastSendRecordTimestamp();
    Thread.sleep(5);
    temp.set(BDouble.make(4));
    f.support.next(NDATA);
    assertEquals(lastSent, f.device.getOfflineBufferConfig().getLastSendRecordTimestamp(), "capacity 0 keeps nothing");
  }
}
