/*
 * Immutable pair of request caps, one per user and one per node, passed to the statistics service
 * for an entity or globally.
 */
package com.atlassian.macrolimiter;

public class Limitation {
    /**
     * Both caps are null here, and the getters pass null through unchanged.
     */
    public static final Limitation EMPTY = new Limitation(null, null);
    private final Integer maxRequestsPerUser;
    private final Integer maxRequestsPerNode;

    public Limitation(Integer maxRequestsPerUser, Integer maxRequestsPerNode) {
        this.maxRequestsPerUser = maxRequestsPerUser;
        this.maxRequestsPerNode = maxRequestsPerNode;
    }

    public Integer getMaxRequestsPerUser() {
        return maxRequestsPerUser;
    }

    public Integer getMaxRequestsPerNode() {
        return maxRequestsPerNode;
    }
}
