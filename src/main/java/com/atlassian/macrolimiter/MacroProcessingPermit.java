/*
 * Ties a permit to its entity and acquisition time so release can measure processing time; without
 * an equals override, permits compare by identity.
 */
package com.atlassian.macrolimiter;

public class MacroProcessingPermit {
    private final MonitoredEntity monitoredEntity;
    private final long acquireTimestamp;

    public MacroProcessingPermit(MonitoredEntity monitoredEntity, long acquireTimestamp) {
        this.monitoredEntity = monitoredEntity;
        this.acquireTimestamp = acquireTimestamp;
    }

    public MonitoredEntity getMonitoredEntity() {
        return monitoredEntity;
    }

    public long getAcquireTimestamp() {
        return acquireTimestamp;
    }
}
