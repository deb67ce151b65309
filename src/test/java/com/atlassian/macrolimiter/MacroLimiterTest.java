/*
 * Exercises the macro limiter through a fresh Spring context per test, reaching the
 * SingleNodeMacroLimiter host and the MacroUsageStaticsServiceImpl bean that records request
 * durations. Tests take permits until refused to check per-entity and global caps, read
 * limitations back, and feed durations straight into the usage service to check bucket bounds and
 * window rotation. Statistics records are read back through the limiter, including a two-node case
 * built by overriding retrieveStatisticsFromAllNodes. Permits taken by acquireUntilRefused are
 * never released, so each cap is measured against permits that are all still held.
 */
package com.atlassian.macrolimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.macrolimiter.example.SingleNodeMacroLimiter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class MacroLimiterTest {
    /**
     * Both keys share the type "macro" and differ only by name, so they are distinct entities with
     * their own permits, limitations and statistics.
     */
    private static final MonitoredEntity CHART = new MonitoredEntity("macro", "chart");
    private static final MonitoredEntity CODE = new MonitoredEntity("macro", "code");

    private AnnotationConfigApplicationContext context;
    private SingleNodeMacroLimiter limiter;
    private MacroUsageStaticsServiceImpl usage;

    @BeforeEach
    void startHost() {
        // A new context per test gives new singleton beans, so limitations, held permits and
        // recorded durations never carry over between tests.
        context = new AnnotationConfigApplicationContext("com.atlassian.macrolimiter");
        limiter = context.getBean(SingleNodeMacroLimiter.class);
        // Durations are fed through this bean directly so the bucket and window tests need no
        // permits at all.
        usage = context.getBean(MacroUsageStaticsServiceImpl.class);
    }

    @AfterEach
    void stopHost() {
        // In the test that closes the context itself, this second close finds it already closed
        // and does nothing.
        context.close();
    }

    // Permits

    @Test
    void perNodeLimitationRefusesThirdPermitAndReleaseFreesAPlaceAndRecordsTheRequest() {
        // The second argument is the per-node cap: with 2, a third tryAcquire is refused while two
        // permits are still held.
        limiter.setLimitation(CHART, new Limitation(null, 2));
        MacroProcessingPermit first = limiter.tryAcquire(CHART).orElseThrow();
        assertTrue(limiter.tryAcquire(CHART).isPresent());
        assertTrue(limiter.tryAcquire(CHART).isEmpty());

        // Only the released permit is recorded; its short hold lands in the first bucket, so
        // countAt reads 1, while the two permits still held add nothing.
        limiter.release(first);
        assertTrue(limiter.tryAcquire(CHART).isPresent());
        assertEquals(1, countAt(StatisticsTimeRange.TEN_MINUTE));
    }

    @Test
    void globalLimitationCapsEntitiesWithoutOwnAndOwnLimitationReplacesIt() {
        // CODE has no own limitation, so the global cap of 1 applies to it; CHART's own cap of 3
        // is used instead of the global one, not on top of it.
        limiter.setGlobalLimitation(new Limitation(null, 1));
        limiter.setLimitation(CHART, new Limitation(null, 3));

        assertEquals(1, acquireUntilRefused(CODE));
        assertEquals(3, acquireUntilRefused(CHART));
    }

    @Test
    void limitationsWithoutPerNodeCapDoNotCap() {
        // Reaching 10 means acquireUntilRefused hit its own ceiling, so neither the empty global
        // limitation nor a limitation whose second argument is null caps anything.
        limiter.setGlobalLimitation(Limitation.EMPTY);
        limiter.setLimitation(CHART, new Limitation(1, null));

        assertEquals(10, acquireUntilRefused(CODE));
        assertEquals(10, acquireUntilRefused(CHART));
    }

    // Limitations

    @Test
    void limitationsAreReadBackPerEntityGlobalAndAll() {
        Limitation chartLimitation = new Limitation(5, 2);
        Limitation globalLimitation = new Limitation(null, 4);
        limiter.setLimitation(CHART, chartLimitation);
        limiter.setGlobalLimitation(globalLimitation);

        assertEquals(Optional.of(chartLimitation), limiter.getLimitation(CHART));
        assertEquals(Optional.of(globalLimitation), limiter.getGlobalLimitation());
        assertEquals(Optional.empty(), limiter.getLimitation(CODE));
        // The global limitation appears in the full map under the entity with type "global" and an
        // empty name, next to each per-entity one.
        assertEquals(Map.of(CHART, chartLimitation, new MonitoredEntity("global", ""), globalLimitation),
                limiter.getAllLimitations());
    }

    @Test
    void storedLimitationsAreEnforcedFromTheFirstTryAcquire() {
        // Limitations written only through persistLimitations, with no set call, are expected to
        // be read back before the first permit is granted; the "global" key acts as the global
        // limitation.
        limiter.persistLimitations(Map.of(
                CHART, new Limitation(null, 1),
                new MonitoredEntity("global", ""), new Limitation(null, 2)));

        assertEquals(1, acquireUntilRefused(CHART));
        assertEquals(2, acquireUntilRefused(CODE));
    }

    // Statistics windows

    @Test
    void durationsFallIntoBucketsByLowerInclusiveUpperExclusiveBounds() {
        // 199 and 200 fall into the first and second buckets, so a bucket includes its lower bound
        // and excludes its upper one; 30000 lands in the last of ten buckets.
        usage.addTime(CHART, 199);
        usage.addTime(CHART, 200);
        usage.addTime(CHART, 30000);

        List<UsageStatisticsEntry> entries = usage.getStatisticsSnapshot(StatisticsTimeRange.ONE_DAY).get(CHART);
        assertEquals(List.of(1L, 1L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 1L),
                entries.stream().map(UsageStatisticsEntry::getRequestsCount).toList());
        assertEquals(30000, entries.get(9).getFromMillis());
        // The last bucket starts at 30000 and has no upper bound, so any longer duration also
        // counts there.
        assertNull(entries.get(9).getToMillis());
        // A negative duration is refused with an exception rather than counted.
        assertThrows(IllegalStateException.class, () -> usage.addTime(CHART, -1));
    }

    @Test
    void tenRotationsDropATimeFromTenMinutesButNotFromOneHour() {
        usage.addTime(CHART, 100);
        // Nine rotations still keep the time inside the ten-minute window; the tenth pushes it
        // out, while the one-hour window keeps it.
        for (int i = 0; i < 9; i++) {
            usage.recalculateStatistic(StatisticsTimeRange.TEN_MINUTE);
        }
        assertEquals(1, countAt(StatisticsTimeRange.TEN_MINUTE));

        usage.recalculateStatistic(StatisticsTimeRange.TEN_MINUTE);
        assertEquals(0, countAt(StatisticsTimeRange.TEN_MINUTE));
        assertEquals(1, countAt(StatisticsTimeRange.ONE_HOUR));
    }

    // Records

    @Test
    void recordsShowBusyThreadsAndLongRequestPercentage() {
        for (int i = 0; i < 40; i++) {
            // 3 of the 40 durations are 12000 ms and count as long, the 5000 ms ones do not: 3/40
            // is 7.5%, expected as 7, so the percentage is truncated.
            usage.addTime(CHART, i < 3 ? 12000 : 5000);
        }
        // Both permits stay held, which is what the record reports as two busy threads.
        limiter.tryAcquire(CHART);
        limiter.tryAcquire(CHART);

        NodeStatisticsRecord record = limiter.getStatisticsRecords(StatisticsTimeRange.TEN_MINUTE)
                .get(CHART).getNodesData().get("node-1");
        assertEquals(2, record.getNumberOfBusyThreads());
        assertEquals(7, record.getLongRequestsPercentage());
    }

    @Test
    void recordsFromTwoNodesAreGroupedPerEntity() {
        NodeStatisticsRecord remoteRecord = new NodeStatisticsRecord(1, 0, List.of());
        // Built outside Spring but on the same usage bean, so node-1 data comes from the durations
        // added below.
        SingleNodeMacroLimiter twoNodes = new SingleNodeMacroLimiter(usage) {
            @Override
            protected Map<String, Map<MonitoredEntity, NodeStatisticsRecord>> retrieveStatisticsFromAllNodes(StatisticsTimeRange timeRange) {
                // The parent returns an immutable Map.of, so it is copied before node-2 is added;
                // putting into it directly would throw.
                Map<String, Map<MonitoredEntity, NodeStatisticsRecord>> all = new HashMap<>(super.retrieveStatisticsFromAllNodes(timeRange));
                all.put("node-2", Map.of(CHART, remoteRecord));
                return all;
            }
        };
        usage.addTime(CHART, 100);
        usage.addTime(CODE, 100);

        Map<MonitoredEntity, MacroStatisticsRecord> records = twoNodes.getStatisticsRecords(StatisticsTimeRange.TEN_MINUTE);
        assertEquals(Set.of("node-1", "node-2"), records.get(CHART).getNodesData().keySet());
        assertEquals(remoteRecord, records.get(CHART).getNodesData().get("node-2"));
        // Node-2 reported only CHART, so CODE's record holds node-1 alone; records are grouped per
        // entity, not per node.
        assertEquals(Set.of("node-1"), records.get(CODE).getNodesData().keySet());
    }

    // The no-op semaphore and the context

    @Test
    void noopSemaphoreNeverRefusesAndReleaseRecordsNothing() {
        NoopMacroLimiterSemaphore noop = new NoopMacroLimiterSemaphore();
        for (int i = 0; i < 100; i++) {
            // orElseThrow would fail on the first refusal, so all 100 rounds prove the no-op
            // semaphore always grants.
            noop.release(noop.tryAcquire(CHART).orElseThrow());
        }
        // An empty snapshot shows its release recorded no duration in the shared usage bean.
        assertTrue(usage.getStatisticsSnapshot(StatisticsTimeRange.TEN_MINUTE).isEmpty());
    }

    @Test
    void closingTheContextShutsTheScheduledExecutorDown() {
        MacroLimiterExecutorServiceProvider provider = context.getBean(MacroLimiterExecutorServiceProvider.class);
        context.close();
        // The executor is taken from its provider bean before closing, so shutdown is checked
        // after the context releases it.
        assertTrue(provider.getExecutorService().isShutdown());
    }

    private int acquireUntilRefused(MonitoredEntity entity) {
        int granted = 0;
        // The ceiling of 10 stops an uncapped entity from looping forever; permits are never
        // released, so each grant counts against the cap.
        while (granted < 10 && limiter.tryAcquire(entity).isPresent()) {
            granted++;
        }
        return granted;
    }

    private long countAt(StatisticsTimeRange timeRange) {
        // Reads only the first bucket of CHART, where every short duration in these tests falls;
        // it throws if CHART has no statistics yet.
        return usage.getStatisticsSnapshot(timeRange).get(CHART).get(0).getRequestsCount();
    }
}
