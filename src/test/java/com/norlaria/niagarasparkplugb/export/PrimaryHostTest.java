/*
 * Checks that with a primary host application id set, the edge node publishes NBIRTH only after
 * the host's retained STATE says online and publishes NDEATH when the host goes offline. While the
 * host is offline no NDATA is published, and the birth after the host returns carries the point's
 * current value. The station and state helpers are shared with OfflineBufferTest.
 */
package com.norlaria.niagarasparkplugb.export;

import static com.norlaria.niagarasparkplugb.SparkplugBTestSupport.await;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.NBIRTH;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.NDATA;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.NDEATH;
import static com.norlaria.niagarasparkplugb.export.EdgeNodeFixture.metric;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlaria.niagarasparkplugb.BSparkplugBNetwork;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.baja.control.BNumericWritable;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BRelTime;

import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** With a primary host application the edge node is born only while that host is online. */
class PrimaryHostTest
{
  /**
   * Host1's STATE topic, where the host publishes its retained online status as JSON.
   */
  static final String STATE = "spBv1.0/STATE/Host1";

  private EdgeNodeFixture f;

  @AfterEach
  void close() throws Exception
  {
    f.support.close();
  }

  /** A station whose network follows the primary host Host1 and reconnects quickly. */
  static EdgeNodeFixture station() throws Exception
  {
    EdgeNodeFixture f = new EdgeNodeFixture();
    BSparkplugBNetwork network = (BSparkplugBNetwork) f.support.drivers.get("EdgeNetwork");
    network.setHostApplicationId("Host1");
    network.getCommunication().setConnectionLostWaitingTime(BRelTime.make(300));
    f.numeric("Temp", 1);
    f.export(f.table, "Temp", new BSparkplugBNumericPointDescriptor());
    f.support.subscribe("spBv1.0/#");
    f.support.station.start();
    return f;
  }

  /**
   * Publishes the host's retained STATE, as a Sparkplug 3 host does, until the edge node answers
   * on the topic: the broker may miss a retained message published while the edge node subscribes.
   */
  static SparkplugBPayload state(EdgeNodeFixture f, boolean online, String answer) throws Exception
  {
    // Each call builds the JSON anew with the current time in milliseconds.
    String json = "{\"online\": " + online + ", \"timestamp\": " + System.currentTimeMillis() + "}";
    // Up to 10 tries of 1.5 s each; nextOf throws AssertionError when the answer does not come,
    // and the loop then publishes the STATE again.
    for (int i = 0; i < 10; i++)
    {
      f.support.publish(STATE, json.getBytes(StandardCharsets.UTF_8), true);
      try
      {
        return (SparkplugBPayload) f.support.nextOf(List.of(answer), 1500)[1];
      }
      catch (AssertionError none)
      {
        // published again
      }
    }
    throw new AssertionError("No " + answer + " after STATE online=" + online);
  }

  @Test
  void edgeNodeIsBornOnlyWhileTheHostIsOnline() throws Exception
  {
    f = station();
    BSparkplugBNetwork network = f.device.getSparkplugBNetwork();
    await(network::isClientConnectedToBroker, "connect");
    // Connected but without a host STATE, no birth comes within 800 ms.
    assertTrue(f.support.quiet(NBIRTH, 800), "no birth before the host is online");

    assertEquals(1.0, metric(state(f, true, NBIRTH), "Temp").getValue());

    state(f, false, NDEATH);
    await(network::getPrimaryHostApplicationDown, "host marked down");
    ((BNumericWritable) f.support.points.get("Temp")).set("in10", new BStatusNumeric(5));
    assertTrue(f.support.quiet(NDATA, 1500), "no data while the host is offline");

    // The new birth carries 5, the value set while the host was offline.
    assertEquals(5.0, metric(state(f, true, NBIRTH), "Temp").getValue());
    await(() -> !network.getPrimaryHostApplicationDown(), "host marked up");
  }
}
