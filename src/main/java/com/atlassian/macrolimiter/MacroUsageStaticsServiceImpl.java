/*
 * Keeps rolling usage counts per entity for three windows, ten minutes, one hour and one day, and
 * sends every recorded duration to all three. Jobs on the shared executor rotate each window's
 * slots at a period that, multiplied by its slot count, equals the window length, while snapshots
 * read the running totals directly.
 */
package com.atlassian.macrolimiter;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MacroUsageStaticsServiceImpl implements MacroUsageStatisticsService {
    private final ScheduledExecutorService executorService;
    /**
     * Field initialisers run before the constructor body, so this map exists before any rotation
     * job is scheduled.
     */
    private final Map<StatisticsTimeRange, MacroUsageStatisticsByTimeRange> statisticsByTimes = createStatisticByTime();

    @Autowired
    public MacroUsageStaticsServiceImpl(MacroLimiterExecutorServiceProvider executorServiceProvider) {
        executorService = executorServiceProvider.getExecutorService();
        createRecalculateStatisticsJobs();
    }

    private Map<StatisticsTimeRange, MacroUsageStatisticsByTimeRange> createStatisticByTime() {
        return ImmutableMap.of(
                StatisticsTimeRange.ONE_DAY, new MacroUsageStatisticsByTimeRange(StatisticsTimeRange.ONE_DAY),
                StatisticsTimeRange.ONE_HOUR, new MacroUsageStatisticsByTimeRange(StatisticsTimeRange.ONE_HOUR),
                StatisticsTimeRange.TEN_MINUTE, new MacroUsageStatisticsByTimeRange(StatisticsTimeRange.TEN_MINUTE));
    }

    private void createRecalculateStatisticsJobs() {
        // Ten minutes uses 10 slots rotated every minute, one hour 6 slots every ten minutes, one
        // day 24 slots every hour; each first rotation comes one period after construction.
        executorService.scheduleAtFixedRate(
                () -> recalculateStatistic(StatisticsTimeRange.TEN_MINUTE), 1, 1, TimeUnit.MINUTES);
        executorService.scheduleAtFixedRate(
                () -> recalculateStatistic(StatisticsTimeRange.ONE_HOUR), 10, 10, TimeUnit.MINUTES);
        executorService.scheduleAtFixedRate(
                () -> recalculateStatistic(StatisticsTimeRange.ONE_DAY), 1, 1, TimeUnit.HOURS);
    }

    @Override
    public void addTime(MonitoredEntity monitoredEntity, long timeMillis) {
        // One duration therefore counts once in each of the three windows.
        statisticsByTimes.forEach((timeRange, statisticsByTimeRange) ->
                statisticsByTimeRange.addTime(monitoredEntity, timeMillis));
    }

    @Override
    public Map<MonitoredEntity, List<UsageStatisticsEntry>> getStatisticsSnapshot(final StatisticsTimeRange timeRange) {
        return statisticsByTimes.get(timeRange).getStatisticsSnapshot();
    }

    void recalculateStatistic(final StatisticsTimeRange timeRange) {
        statisticsByTimes.get(timeRange).recalculateStatistics();
    }
}
