/*
 * Maps each entity to its own sliding-window counters for one time range, created on its first
 * recorded duration and never removed; rotation and snapshots walk every entity.
 */
package com.atlassian.macrolimiter;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MacroUsageStatisticsByTimeRange {
    private final ConcurrentHashMap<MonitoredEntity, MacroUsageStatistics> allEntitiesStatistics = new ConcurrentHashMap<>();
    private final StatisticsTimeRange timeRange;

    public MacroUsageStatisticsByTimeRange(StatisticsTimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public void addTime(MonitoredEntity monitoredEntity, long timeMillis) {
        // When two threads race, putIfAbsent keeps the counter stored first and the following get
        // returns it; any spare instance built here is discarded.
        allEntitiesStatistics.putIfAbsent(monitoredEntity, new MacroUsageStatistics(timeRange));
        allEntitiesStatistics.get(monitoredEntity).addTime(timeMillis);
    }

    public Map<MonitoredEntity, List<UsageStatisticsEntry>> getStatisticsSnapshot() {
        // Builds an immutable map entry by entry, so later updates do not change a snapshot
        // already returned.
        ImmutableMap.Builder<MonitoredEntity, List<UsageStatisticsEntry>> statisticsSnapshot = ImmutableMap.builder();
        for (Map.Entry<MonitoredEntity, MacroUsageStatistics> entry : allEntitiesStatistics.entrySet()) {
            statisticsSnapshot.put(entry.getKey(), entry.getValue().getStatisticsSnapshot());
        }
        return statisticsSnapshot.build();
    }

    public void recalculateStatistics() {
        for (Map.Entry<MonitoredEntity, MacroUsageStatistics> entry : allEntitiesStatistics.entrySet()) {
            entry.getValue().updateHistoricData();
        }
    }
}
