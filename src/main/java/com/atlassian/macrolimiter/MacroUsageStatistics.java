/*
 * Keeps per-bucket request counts for one entity over a sliding window built from a fixed number
 * of time slots. addTime increments both the running total and the newest slot, and
 * updateHistoricData appends an empty slot and subtracts the oldest, so the totals track the sum
 * of the slots in the deque and getStatisticsSnapshot reads them without summing.
 */
package com.atlassian.macrolimiter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLongArray;

public class MacroUsageStatistics {
    private static final int TIME_BUCKETS_COUNT = BucketTimeRange.values().length;

    private final AtomicLongArray wholeRangeStatistics = new AtomicLongArray(TIME_BUCKETS_COUNT);
    private final ConcurrentLinkedDeque<AtomicLongArray> historicData;

    public MacroUsageStatistics(StatisticsTimeRange timeRange) {
        historicData = createHistoricDataQueue(timeRange);
    }

    public List<UsageStatisticsEntry> getStatisticsSnapshot() {
        List<UsageStatisticsEntry> statistics = new ArrayList<>(TIME_BUCKETS_COUNT);
        for (int i = 0; i < TIME_BUCKETS_COUNT; ++i) {
            BucketTimeRange bucketTimeRange = BucketTimeRange.getBucketTimeRangeByIndex(i);
            Integer fromMillis = bucketTimeRange.getLowerBound();
            // The open-ended last bucket is reported with a null upper bound instead of
            // Integer.MAX_VALUE.
            Integer toMillis = bucketTimeRange.getUpperBound() == Integer.MAX_VALUE ?
                    null : bucketTimeRange.getUpperBound();

            statistics.add(new UsageStatisticsEntry(fromMillis, toMillis, wholeRangeStatistics.get(i)));
        }
        return statistics;
    }

    public synchronized void updateHistoricData() {
        // Open a new slot and drop the oldest one from the running totals
        historicData.add(new AtomicLongArray(TIME_BUCKETS_COUNT));

        // Adding before polling keeps the slot count fixed; with 10 slots rotated every minute, a
        // count leaves the totals about ten minutes after it was added.
        AtomicLongArray expiredData = historicData.pollFirst();
        if (expiredData != null) {
            for (int i = 0; i < TIME_BUCKETS_COUNT; ++i) {
                wholeRangeStatistics.addAndGet(i, -expiredData.get(i));
            }
        }
    }


    public void addTime(long durationMillis) {
        // Durations below zero or at or above Integer.MAX_VALUE throw IllegalStateException from
        // the bucket lookup.
        BucketTimeRange bucketTimeRange = BucketTimeRange.getBucketTimeRangeByTime(durationMillis);

        wholeRangeStatistics.incrementAndGet(bucketTimeRange.getBucketIndex());
        AtomicLongArray currentTimeBucket = historicData.getLast();
        if (currentTimeBucket != null) {
            currentTimeBucket.incrementAndGet(bucketTimeRange.getBucketIndex());
        }
    }

    private ConcurrentLinkedDeque<AtomicLongArray> createHistoricDataQueue(StatisticsTimeRange timeRange) {
        int historicDataSize = getHistoricDataSize(timeRange);
        ConcurrentLinkedDeque<AtomicLongArray> queue = new ConcurrentLinkedDeque<>();
        // Starting with a full set of empty slots means the first rotations subtract nothing while
        // the window fills over its first span.
        for (int i = 0; i < historicDataSize; ++i) {
            queue.add(new AtomicLongArray(TIME_BUCKETS_COUNT));
        }
        return queue;
    }

    private int getHistoricDataSize(StatisticsTimeRange timeRange) {
        switch (timeRange) {
            case ONE_HOUR:
                return 6;
            case TEN_MINUTE:
                return 10;
            case ONE_DAY:
                return 24;
            default:
                throw new IllegalStateException(String.format("Statistics time range %s not found", timeRange));
        }
    }
}
