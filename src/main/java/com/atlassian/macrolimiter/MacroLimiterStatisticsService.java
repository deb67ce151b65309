/*
 * Contract for reading usage statistics per monitored entity over a chosen time range, and for
 * storing per-entity and global limitations.
 */
package com.atlassian.macrolimiter;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public interface MacroLimiterStatisticsService {
    /**
     * @return a map between entity and its statistics data
     */
    Map<MonitoredEntity, MacroStatisticsRecord> getStatisticsRecords(StatisticsTimeRange timeRange);

    void setLimitation(MonitoredEntity entity, Limitation limitation);

    /**
     * An empty Optional, not null, stands for an entity with no limitation set.
     */
    Optional<Limitation> getLimitation(MonitoredEntity entity);

    Map<MonitoredEntity, Limitation> getAllLimitations();

    void setGlobalLimitation(Limitation limitation);

    Optional<Limitation> getGlobalLimitation();

    Collection<String> getAllNodeNames();
}
