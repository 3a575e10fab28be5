/*
 * Tests the point-discovery job of the Sparkplug B network against edge node G1/E1, which
 * RemoteNode plays over the test broker. Each test shortens the discovery timeout and starts the
 * station. It then submits a job on a points container and answers the rebirth command the job
 * sends with birth messages. Finally it waits for the job to succeed with full progress and checks
 * what was listed. The container the job is submitted on decides both the command topic and what
 * is listed.
 */
package com.norlaria.niagarasparkplugb.point;

import static com.norlaria.niagarasparkplugb.SparkplugBTestSupport.await;
import static com.norlaria.niagarasparkplugb.point.RemoteNode.metric;
import static com.norlaria.niagarasparkplugb.point.RemoteNode.topic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norlaria.niagarasparkplugb.jobs.BSparkplugBDiscoverPointsJob;

import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BRelTime;

import org.eclipse.tahu.message.model.MetricDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A discovery job asks for a rebirth and lists what the births carried. */
class DiscoveryTest
{
  /**
   * Each test assigns this first, because the after-each hook dereferences it to close the
   * support.
   */
  private RemoteNode node;

  @AfterEach
  void close() throws Exception
  {
    node.support.close();
  }

  private static BSparkplugBDiscoverPointsJob awaitJob(BOrd ord) throws InterruptedException
  {
    // Resolving the ord returned by submitDiscoveryJob gives the running job component itself.
    BSparkplugBDiscoverPointsJob job = (BSparkplugBDiscoverPointsJob) ord.get(null);
    // Progress is checked only after success is reached, so a job that ends early with partial
    // progress fails the test.
    await(() -> job.getJobState() == BJobState.success, "job success");
    assertEquals(100, job.getProgress());
    return job;
  }

  @Test
  void discoveryJobListsPointsAndDevicesOfTheRebirth() throws Exception
  {
    node = new RemoteNode();
    // BRelTime.make takes milliseconds, so the job waits half a second and the test stays short.
    node.network.setDiscoveryTimeout(BRelTime.make(500));
    node.startAndAwaitRebirth();

    // Submitting on the device's own points container targets the whole edge node, so the rebirth
    // request goes out as NCMD. startAndAwaitRebirth has already consumed the first NCMD, so the
    // next one read here comes from the job.
    BOrd ord = node.network.submitDiscoveryJob(node.device.getPoints());

    assertEquals("Node Control/Rebirth", node.support.nextPayload(topic("NCMD")).getMetrics().get(0).getName());
    // bdSeq is published like any other metric, yet the checks below expect it to be left out of
    // the discovered points.
    node.publish(topic("NBIRTH"), metric("bdSeq", MetricDataType.Int64, 1L), metric("Temp", MetricDataType.Double, 20.0));
    // The DBIRTH on the Pump device topic must show up among the discovered devices, not among the
    // points.
    node.publish("spBv1.0/G1/DBIRTH/E1/Pump", metric("Speed", MetricDataType.Int32, 7));
    BSparkplugBDiscoverPointsJob job = awaitJob(ord);
    assertNotNull(job.getDiscoveredPoints().get("Temp"));
    assertNull(job.getDiscoveredPoints().get("bdSeq"));
    assertNotNull(job.getDiscoveredDevices().get("Pump"));
  }

  @Test
  void discoveryOnADeviceFolderAsksItsDevice() throws Exception
  {
    node = new RemoteNode();
    node.network.setDiscoveryTimeout(BRelTime.make(500));
    BSparkplugBDevicePointFolder pump = RemoteNode.folder(node.device, "Pump");
    node.startAndAwaitRebirth();

    // Submitted on a device folder, the job addresses the folder's device, so the rebirth goes out
    // as DCMD on .../E1/Pump.
    BOrd ord = node.network.submitDiscoveryJob(pump);

    assertEquals("Node Control/Rebirth", node.support.nextPayload("spBv1.0/G1/DCMD/E1/Pump").getMetrics().get(0).getName());
    node.publish("spBv1.0/G1/DBIRTH/E1/Pump", metric("Flow", MetricDataType.Float, 3.5f));
    BSparkplugBDiscoverPointsJob job = awaitJob(ord);
    assertNotNull(job.getDiscoveredPoints().get("Flow"));
    // With a folder as target, the device's own birth is listed as points only, and Pump does not
    // appear as a device.
    assertNull(job.getDiscoveredDevices().get("Pump"));
  }
}
