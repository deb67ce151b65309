/*
 * Serializable snapshot of one node: its busy thread count, its percentage of long requests and a
 * list of per-interval request counts.
 */
package com.atlassian.macrolimiter;

import java.io.Serializable;
import java.util.List;

public class NodeStatisticsRecord implements Serializable {
    private final int numberOfBusyThreads;
    private final List<UsageStatisticsEntry> nodeStatistics;
    private final int longRequestsPercentage;

    /**
     * The percentage comes before the list here, unlike the field order, so positional calls must
     * follow this signature.
     */
    public NodeStatisticsRecord(int numberOfBusyThreads, int longRequestsPercentage,
                                List<UsageStatisticsEntry> nodeStatistics) {
        this.numberOfBusyThreads = numberOfBusyThreads;
        this.longRequestsPercentage = longRequestsPercentage;
        this.nodeStatistics = nodeStatistics;
    }

    public int getNumberOfBusyThreads() {
        return numberOfBusyThreads;
    }

    public int getLongRequestsPercentage() {
        return longRequestsPercentage;
    }

    public List<UsageStatisticsEntry> getNodeStatistics() {
        return nodeStatistics;
    }
}
