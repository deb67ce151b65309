/*
 * Serializable count of requests in one interval bounded by fromMillis and toMillis; a list of
 * these fills each node record.
 */
package com.atlassian.macrolimiter;

import java.io.Serializable;

public class UsageStatisticsEntry implements Serializable {
    /**
     * Bounds are boxed Integer and may be null, unlike the primitive long count.
     */
    private final Integer fromMillis;
    private final Integer toMillis;
    private final long requestsCount;

    public UsageStatisticsEntry(Integer fromMillis, Integer toMillis, long requestsCount) {
        this.fromMillis = fromMillis;
        this.toMillis = toMillis;
        this.requestsCount = requestsCount;
    }

    public Integer getFromMillis() {
        return fromMillis;
    }

    public Integer getToMillis() {
        return toMillis;
    }

    public long getRequestsCount() {
        return requestsCount;
    }
}
