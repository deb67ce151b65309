/*
 * Statistics for one entity, holding one record per node keyed by node name.
 */
package com.atlassian.macrolimiter;

import java.util.HashMap;
import java.util.Map;

public class MacroStatisticsRecord {
    private final Map<String, NodeStatisticsRecord> nodesData;

    public MacroStatisticsRecord() {
        this.nodesData = new HashMap<>();
    }

    /**
     * Keeps the caller's map itself, so later changes to it show through getNodesData.
     */
    public MacroStatisticsRecord(Map<String, NodeStatisticsRecord> nodesData) {
        this.nodesData = nodesData;
    }

    public Map<String, NodeStatisticsRecord> getNodesData() {
        return nodesData;
    }
}
