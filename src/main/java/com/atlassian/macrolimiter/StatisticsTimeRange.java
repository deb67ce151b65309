/*
 * Time windows a caller can ask statistics for.
 */
package com.atlassian.macrolimiter;

public enum StatisticsTimeRange {
    TEN_MINUTE,
    ONE_HOUR,
    ONE_DAY
}
