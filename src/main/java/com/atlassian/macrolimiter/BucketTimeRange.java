/*
 * Sorts a duration in milliseconds into one of ten fixed buckets, each a half-open range from its
 * lower bound up to but not including its upper bound; the bounds join end to end from 0, so every
 * duration from 0 up to Integer.MAX_VALUE falls in exactly one bucket.
 */
package com.atlassian.macrolimiter;

public enum BucketTimeRange {
    ZERO(0, 0, 200),
    ONE(1, 200, 500),
    TWO(2, 500, 1000),
    THREE(3, 1000, 1500),
    FOUR(4, 1500, 2000),
    FIVE(5, 2000, 5000),
    SIX(6, 5000, 10000),
    SEVEN(7, 10000, 20000),
    EIGHT(8, 20000, 30000),
    NINE(9, 30000, Integer.MAX_VALUE);

    private final int bucketIndex;
    private final int lowerBound;
    private final int upperBound;

    BucketTimeRange(int bucketIndex, int lowerBound, int upperBound) {
        this.bucketIndex = bucketIndex;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public int getBucketIndex() {
        return bucketIndex;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    /**
     * Scans in declaration order and returns the first bucket containing the time, so 1500 lands
     * in FOUR, not THREE; negative times and times at or above Integer.MAX_VALUE match nothing and
     * throw IllegalStateException.
     */
    public static BucketTimeRange getBucketTimeRangeByTime(long timeMillis) {
        for (BucketTimeRange bucket : BucketTimeRange.values()) {
            if (isBetween(timeMillis, bucket.lowerBound, bucket.upperBound)) {
                return bucket;
            }
        }
        throw new IllegalStateException(String.format("Couldn't identify bucket for time %s", timeMillis));
    }

    /**
     * Indices equal the declaration positions 0 to 9; any other index throws.
     */
    public static BucketTimeRange getBucketTimeRangeByIndex(int index) {
        for (BucketTimeRange bucket : BucketTimeRange.values()) {
            if (bucket.getBucketIndex() == index) {
                return bucket;
            }
        }
        throw new IllegalStateException(String.format("Couldn't identify bucket with index %s", index));
    }

    private static boolean isBetween(long timeMillis, long lower, long upper) {
        return lower <= timeMillis && timeMillis < upper;
    }
}
