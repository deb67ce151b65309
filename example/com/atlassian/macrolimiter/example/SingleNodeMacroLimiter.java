/*
 * Plays the host: a single node that keeps its limitations in memory. Spring creates and joins the
 * library's components with this subclass, and main shows permits, limitations and statistics.
 */
package com.atlassian.macrolimiter.example;

import com.atlassian.macrolimiter.Limitation;
import com.atlassian.macrolimiter.MacroLimiterStatisticsServiceImpl;
import com.atlassian.macrolimiter.MacroProcessingPermit;
import com.atlassian.macrolimiter.MacroUsageStatisticsService;
import com.atlassian.macrolimiter.MonitoredEntity;
import com.atlassian.macrolimiter.NodeStatisticsRecord;
import com.atlassian.macrolimiter.StatisticsTimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Marked as a component so the scan of the com.atlassian.macrolimiter package in main and the
 * tests creates this host bean.
 */
@Component
public class SingleNodeMacroLimiter extends MacroLimiterStatisticsServiceImpl {
    /**
     * The single node's name, used both as the node list and as the key of this node's statistics.
     */
    static final String NODE_NAME = "node-1";

    /**
     * Each persist swaps in a whole new map; volatile lets readers on other threads see the latest
     * reference without locking.
     */
    private volatile Map<MonitoredEntity, Limitation> storedLimitations = new HashMap<>();

    @Autowired
    public SingleNodeMacroLimiter(MacroUsageStatisticsService statisticsService) {
        // The statistics service comes from the context and is handed to the parent, which keeps
        // the permits and records built on it.
        super(statisticsService);
    }

    @Override
    public void persistLimitations(Map<MonitoredEntity, Limitation> newLimitations) {
        // Copies the argument, so later changes by the caller do not alter what is stored.
        storedLimitations = new HashMap<>(newLimitations);
    }

    @Override
    public Map<MonitoredEntity, Limitation> loadAllPersistedLimitations() {
        // Hands out a copy, so callers cannot change the stored limitations through the returned
        // map.
        return new HashMap<>(storedLimitations);
    }

    @Override
    protected boolean isClustered() {
        return false;
    }

    @Override
    protected Map<String, Map<MonitoredEntity, NodeStatisticsRecord>> retrieveStatisticsFromAllNodes(StatisticsTimeRange timeRange) {
        // With one node, gathering from all nodes means wrapping this node's own records in an
        // immutable single-entry map keyed by its name.
        return Map.of(getCurrentNodeName(), getStatisticsRecordsFromCurrentNode(timeRange));
    }

    @Override
    protected String getCurrentNodeName() {
        return NODE_NAME;
    }

    @Override
    public Collection<String> getAllNodeNames() {
        return List.of(NODE_NAME);
    }

    public static void main(String[] args) {
        // Scanning the library package builds the statistics service, executor provider and this
        // host; closing the context at the end of the try shuts the executor down.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.atlassian.macrolimiter")) {
            SingleNodeMacroLimiter limiter = context.getBean(SingleNodeMacroLimiter.class);
            MonitoredEntity chart = new MonitoredEntity("macro", "chart");
            MonitoredEntity code = new MonitoredEntity("macro", "code");
            // CODE has no own limitation, so the global cap of 2 applies to it, while CHART's own
            // cap of 3 replaces the global one.
            limiter.setGlobalLimitation(new Limitation(null, 2));
            limiter.setLimitation(chart, new Limitation(null, 3));

            // Permits are kept here rather than released at once; releasing inside the loop would
            // free the slot each time and the loop would never be refused.
            List<MacroProcessingPermit> held = new ArrayList<>();
            for (MonitoredEntity entity : List.of(chart, code)) {
                Optional<MacroProcessingPermit> permit;
                do {
                    // Prints three grants and one refusal for CHART, then two grants and one
                    // refusal for CODE.
                    permit = limiter.tryAcquire(entity);
                    System.out.println("tryAcquire " + entity + ": " + (permit.isPresent() ? "granted" : "refused"));
                    permit.ifPresent(held::add);
                } while (permit.isPresent());
            }
            // Releasing all five permits frees the slots and records each hold time in the
            // statistics read below.
            held.forEach(limiter::release);

            // Lists CHART's limitation and the global one, which appears under the "global"
            // entity.
            limiter.getAllLimitations().forEach((entity, limitation) ->
                    System.out.println("limitation " + entity + ": " + limitation.getMaxRequestsPerNode() + " per node"));
            System.out.println("nodes: " + limiter.getAllNodeNames());
            // All permits are released by now, so busy threads read 0 and only the recorded
            // durations remain.
            limiter.getStatisticsRecords(StatisticsTimeRange.TEN_MINUTE).forEach((entity, record) ->
                    record.getNodesData().forEach((node, data) -> {
                        System.out.println("statistics " + entity + " on " + node + ": busy threads "
                                + data.getNumberOfBusyThreads() + ", long requests " + data.getLongRequestsPercentage() + "%");
                        // Empty buckets are skipped; the last bucket has no upper bound, so its
                        // upper end prints as null.
                        data.getNodeStatistics().stream().filter(e -> e.getRequestsCount() > 0).forEach(e ->
                                System.out.println("  " + e.getFromMillis() + ".." + e.getToMillis() + " ms: " + e.getRequestsCount()));
                    }));
        }
    }
}
