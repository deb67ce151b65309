/*
 * Enforces per-node concurrency limits on macro processing and builds cluster-wide usage
 * statistics. tryAcquire, release and setLimitation share one lock on this instance: tryAcquire
 * checks cached limits against the permits held per entity, and release drops a permit and reports
 * its held time to the usage statistics service. Subclasses supply limit storage, node names and
 * the fetch of per-node statistics, which getStatisticsRecords regroups by entity.
 */
package com.atlassian.macrolimiter;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MacroLimiterStatisticsServiceImpl implements MacroLimiterSemaphore, MacroLimiterStatisticsService {
    /**
     * Key under which the global limitation is stored next to the per-entity ones.
     */
    private static final MonitoredEntity GLOBAL_MONITORED_ENTITY = new MonitoredEntity("global", "");

    private volatile Limitation globalLimitation = null;
    /**
     * Null until the first tryAcquire or setLimitation fills it; tryAcquire reads only this cache,
     * so storage changes made elsewhere reach it only when setLimitation next runs on this
     * instance.
     */
    private volatile Map<MonitoredEntity, Limitation> allLimitations = null;
    /**
     * Permits held on this node per entity; tryAcquire and release add and remove them only under
     * the instance lock.
     */
    final Map<MonitoredEntity, Set<MacroProcessingPermit>> acquiredPermits = new ConcurrentHashMap<>();
    private final MacroUsageStatisticsService statisticsService;

    public MacroLimiterStatisticsServiceImpl(MacroUsageStatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    public abstract void persistLimitations(Map<MonitoredEntity, Limitation> newLimitations);
    public abstract Map<MonitoredEntity, Limitation> loadAllPersistedLimitations();

    @Override
    public Optional<MacroProcessingPermit> tryAcquire(MonitoredEntity monitoredEntity) {
        synchronized (this) {
            if (allLimitations == null) {
                reloadAllLimitations();
            }
            Set<MacroProcessingPermit> existingPermits = acquiredPermits.computeIfAbsent(monitoredEntity, e -> new HashSet<>());
            // A per-entity limitation replaces the global one completely: if it exists but has no
            // per-node maximum, the entity is unlimited even when a global maximum is set.
            // Example: with a maximum of 3 and 3 permits held the result is empty, with 2 held the
            // third is issued.
            Limitation limitation = allLimitations.get(monitoredEntity);
            if (limitation != null) {
                if (limitation.getMaxRequestsPerNode() != null && existingPermits.size() >= limitation.getMaxRequestsPerNode()) {
                    return Optional.empty();
                }
            } else if (globalLimitation != null && globalLimitation.getMaxRequestsPerNode() != null
                    && existingPermits.size() >= globalLimitation.getMaxRequestsPerNode()) {
                return Optional.empty();
            }
            // The permit class does not override equals, so each permit is a distinct set member
            // even when two share an entity and timestamp.
            MacroProcessingPermit permit = new MacroProcessingPermit(monitoredEntity, System.currentTimeMillis());
            existingPermits.add(permit);
            return Optional.of(permit);
        }
    }

    @Override
    public void release(MacroProcessingPermit permit) {
        synchronized (this) {
            Set<MacroProcessingPermit> existingPermits = acquiredPermits.computeIfAbsent(permit.getMonitoredEntity(), e -> new HashSet<>());
            if (!existingPermits.remove(permit)) {
            }
            // The elapsed time is recorded whether or not the permit was found in the set.
            long duration = System.currentTimeMillis() - permit.getAcquireTimestamp();
            statisticsService.addTime(permit.getMonitoredEntity(), duration);
        }
    }

    @Override
    public Map<MonitoredEntity, MacroStatisticsRecord> getStatisticsRecords(StatisticsTimeRange timeRange) {

        Map<String, Map<MonitoredEntity, NodeStatisticsRecord>> statisticsRecordsFromAllNodes = retrieveStatisticsFromAllNodes(timeRange);

        Map<MonitoredEntity, MacroStatisticsRecord> clusterStatisticsGroupedByMonitoredEntity = new HashMap<>();

        // Turns node, then entity, then record into entity, then node, then record; entity E seen
        // on nodes n1 and n2 yields one record for E holding both nodes' data.
        statisticsRecordsFromAllNodes.forEach((nodeName, recordsFromCurrentNode) ->
                recordsFromCurrentNode.entrySet().forEach(nodeStatisticsData -> {
                    MacroStatisticsRecord statisticsRecordForTheMacro = clusterStatisticsGroupedByMonitoredEntity.computeIfAbsent(
                            nodeStatisticsData.getKey(),
                            monitoredEntity -> new MacroStatisticsRecord());

                    statisticsRecordForTheMacro.getNodesData().put(nodeName, nodeStatisticsData.getValue());
                })
        );

        return clusterStatisticsGroupedByMonitoredEntity;
    }

    protected abstract boolean isClustered();
    protected abstract Map<String, Map<MonitoredEntity, NodeStatisticsRecord>> retrieveStatisticsFromAllNodes(
            StatisticsTimeRange timeRange);

    protected Map<MonitoredEntity, NodeStatisticsRecord> getStatisticsRecordsFromCurrentNode(StatisticsTimeRange timeRange) {
        Map<MonitoredEntity, NodeStatisticsRecord> statistics = new HashMap<>();
        final Map<MonitoredEntity, List<UsageStatisticsEntry>> statisticsSnapshot = statisticsService.getStatisticsSnapshot(timeRange);

        // Only entities present in the usage snapshot get a record, so permits held for an entity
        // missing from it are not reported.
        for(MonitoredEntity monitoredEntity : statisticsSnapshot.keySet()) {
            final Set<MacroProcessingPermit> macroPermits = acquiredPermits.get(monitoredEntity);
            final int numberOfBusyThreads = macroPermits == null ? 0 : macroPermits.size();
            final List<UsageStatisticsEntry> statisticsEntries = statisticsSnapshot.get(monitoredEntity);
            final long totalRequestsCount = statisticsEntries.stream().mapToLong(UsageStatisticsEntry::getRequestsCount).sum();
            // Counts as long only buckets starting above 5000 ms, i.e. from 10000 ms up, leaving
            // out the bucket that starts at exactly 5000. Example: 30 long of 200 total gives 15
            // percent, truncated by integer division; zero total gives 0.
            final long longRequestsCount = statisticsEntries.stream().filter(e -> e.getFromMillis() > 5000).mapToLong(UsageStatisticsEntry::getRequestsCount).sum();
            final int longRequestPercentage = totalRequestsCount != 0 ? (int) ((longRequestsCount * 100) / totalRequestsCount) : 0;
            statistics.put(monitoredEntity, new NodeStatisticsRecord(numberOfBusyThreads, longRequestPercentage, statisticsEntries));
        }

        return statistics;
    }

    @Override
    public void setLimitation(MonitoredEntity monitoredEntity, Limitation limitation) {
        // Reloads from storage before merging, so limits persisted elsewhere are kept rather than
        // overwritten by stale memory. Holds the same lock as tryAcquire.
        synchronized (this) {
            // The loaded map is changed in place, so loadAllPersistedLimitations must return a
            // mutable map.
            allLimitations = loadAllPersistedLimitations();
            allLimitations.put(monitoredEntity, limitation);
            persistLimitations(allLimitations);
            // Refreshing the global entry here makes a changed global limit apply to the next
            // tryAcquire.
            globalLimitation = allLimitations.get(GLOBAL_MONITORED_ENTITY);
        }
    }

    @Override
    public Optional<Limitation> getLimitation(MonitoredEntity monitoredEntity) {
        // Reads storage on every call, so the answer can differ from the cache tryAcquire uses.
        Map<MonitoredEntity, Limitation> allPersistedLimitations = loadAllPersistedLimitations();
        return Optional.ofNullable(allPersistedLimitations.get(monitoredEntity));
    }

    @Override
    public Map<MonitoredEntity, Limitation> getAllLimitations() {
        // Copying keeps caller changes out of the map the loader returned.
        return new HashMap<>(loadAllPersistedLimitations());
    }

    @Override
    public void setGlobalLimitation(Limitation limitation) {
        setLimitation(GLOBAL_MONITORED_ENTITY, limitation);
   }

    @Override
    public Optional<Limitation> getGlobalLimitation() {
        return getLimitation(GLOBAL_MONITORED_ENTITY);
    }

    private void reloadAllLimitations() {
        allLimitations = loadAllPersistedLimitations();
        globalLimitation = allLimitations.get(GLOBAL_MONITORED_ENTITY);
    }

    protected abstract String getCurrentNodeName();

    public abstract Collection<String> getAllNodeNames();
}
