/*
 * Records durations per entity and returns per-bucket counts for a chosen time range.
 */
package com.atlassian.macrolimiter;

import java.util.List;
import java.util.Map;

public interface MacroUsageStatisticsService {
    void addTime(MonitoredEntity monitoredEntity, long timeMillis);
    Map<MonitoredEntity, List<UsageStatisticsEntry>> getStatisticsSnapshot(StatisticsTimeRange timeRange);
}
