/*
 * Batches Sparkplug B metrics per topic and publishes them on a timer, or as soon as the buffered
 * count reaches a limit. Producers call addCovMetric, which appends to the list for a topic under
 * the covMap lock. run() loops until stop(), waiting on waitObject for the collect time and then
 * flushing through sendBuffer. sendBuffer builds one payload per topic through the local edge node
 * and clears the map. A device descriptor, when given, supplies the collect time, buffer limit and
 * offline-buffer flag; otherwise the edge node and its export table do.
 */
package com.norlaria.niagarasparkplugb.export;

import com.norlaria.niagarasparkplugb.BILocalEdgeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;

public class CovCollector implements Runnable {
    private static final Logger logger = Logger
            .getLogger("emalyticsSparkplugB.server.covCollector");

    private BSparkplugBLocalDevice sparkplugBLocalEdgeNode = null;
    private BSparkplugBDeviceDescriptor sparkplugBDeviceDescriptor = null;
    /**
     * Used only to label log messages.
     */
    private String deviceName = "";

    private final Object waitObject = new Object();
    private boolean collecting = false;
    /**
     * Set by addCovMetric when the limit is hit, and reset only after a flush that completes
     * without exception.
     */
    private boolean maxSizeReached = false;

    private final HashMap<String, List<Metric>> covMap = new HashMap<>();

    public CovCollector(){}

    public CovCollector(BSparkplugBLocalDevice sparkplugBLocalEdgeNode){
        this.sparkplugBLocalEdgeNode = sparkplugBLocalEdgeNode;
        this.deviceName = sparkplugBLocalEdgeNode.getName();

    }

    public CovCollector(BSparkplugBDeviceDescriptor sparkplugBDeviceDescriptor){
        this.sparkplugBDeviceDescriptor = sparkplugBDeviceDescriptor;
        this.deviceName = sparkplugBDeviceDescriptor.getName();

        // If the descriptor has no local edge node, sparkplugBLocalEdgeNode stays null, and the
        // later flush and limit lookups dereference it.
        Optional<BILocalEdgeNode> localEdgeNodeOptional = sparkplugBDeviceDescriptor.getLocalEdgeNode();

        if(localEdgeNodeOptional.isPresent()){
            this.sparkplugBLocalEdgeNode = (BSparkplugBLocalDevice) localEdgeNodeOptional.get();
        }
    }

    @Override
    public void run() {
        collecting = true;
        while (collecting){
            try{
                if(collecting){
                    synchronized (waitObject){
                        // When full, the loop flushes right away and skips the wait; continue goes
                        // back to the collecting check.
                        if(maxSizeReached){
                            sendBuffer();
                            continue;
                        }
                        // The wait ends early on notifyAll from addCovMetric or stop. A collect
                        // time of 0 makes Object.wait block until such a notify arrives.
                        waitObject.wait(getCovTime());
                    }

                    // Timed flushes are skipped when nothing has been buffered.
                    if(covMap.size() > 0){
                        sendBuffer();
                    }
                }else {
                    break;
                }
            }catch (Exception e){
                // keep collecting
            }
        }
    }

    public void sendBuffer(){
        synchronized (covMap){
            try {
                int metrics = 0;
                for (Map.Entry<String, List<Metric>> entry : covMap.entrySet()) {

                    SparkplugBPayload payload = sparkplugBLocalEdgeNode.buildSparkplugBPayload(entry.getValue());
                    metrics += entry.getValue().size();

                    boolean enableOfflineBuffer = sparkplugBDeviceDescriptor == null ? sparkplugBLocalEdgeNode.getExportTable().getEnableOfflineBuffer() : sparkplugBDeviceDescriptor.getEnableOfflineBuffer();

                    // One publish per topic key, each carrying all metrics gathered for that topic
                    // since the last flush.
                    sparkplugBLocalEdgeNode.publishSparkplugBMessage(payload, entry.getKey(), enableOfflineBuffer);
                }

                if(logger.isLoggable(Level.FINER)) logger.finer(deviceName + " send buffer. Metrics count: " + metrics);

                // Cleared only after every topic is published. If one publish throws, the whole
                // map, including topics already sent, is kept for the next flush.
                covMap.clear();
                maxSizeReached = false;
            } catch (Exception e){
                logger.warning(() -> deviceName + " sendBuffer exception " + e.getMessage());
            }
        }
    }

    public void addCovMetric(String topic, Metric... metric){
        synchronized (covMap) {
            // A missing topic gets a fresh list, which put then stores; existing lists are
            // appended to in place.
            List<Metric> list = covMap.getOrDefault(topic, new ArrayList<>());
            list.addAll(Arrays.asList(metric));

            covMap.put(topic, list);

            // The limit counts metrics across all topics. With a limit of 100, 60 metrics under
            // one topic and 40 under another trigger an immediate flush.
            if(getHashmapMetricsSize() >= getMaxBufferLength()){
                synchronized (waitObject){
                    // waitObject is taken while covMap is still held, so the flag and the wake-up
                    // happen before another producer can add.
                    maxSizeReached = true;
                    waitObject.notifyAll();
                }
            }
        }
    }

    public void stop(){
        collecting = false;

        synchronized (waitObject){
            waitObject.notifyAll();
        }
    }

    /**
     * Sums list sizes rather than topics; callers hold the covMap lock.
     */
    private int getHashmapMetricsSize(){
        int size = 0;
        for (Map.Entry<String, List<Metric>> entry : covMap.entrySet()) {
            size += entry.getValue().size();
        }

        return size;
    }

    private long getCovTime(){
        if(sparkplugBDeviceDescriptor != null){
            return sparkplugBDeviceDescriptor.getCovCollectTime().getMillis();
        }

        return sparkplugBLocalEdgeNode.getCovTime();
    }

    private int getMaxBufferLength(){
        int maxSize = sparkplugBLocalEdgeNode.getExportTable().getMaxBufferLength();

        // A device descriptor's own limit replaces the export table's value.
        if(sparkplugBDeviceDescriptor != null){
            maxSize = sparkplugBDeviceDescriptor.getMaxBufferLength();
        }

        return maxSize;
    }

    /**
     * Returns the number of buffered topics, not the number of metrics.
     */
    public int getBufferSize(){
        return covMap.size();
    }
}
