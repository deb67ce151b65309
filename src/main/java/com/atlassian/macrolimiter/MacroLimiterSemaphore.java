/*
 * Bounds concurrent work per entity: tryAcquire grants permits, release returns them.
 */
package com.atlassian.macrolimiter;

import java.util.Optional;

public interface MacroLimiterSemaphore {
    Optional<MacroProcessingPermit> tryAcquire(MonitoredEntity monitoredEntity);
    void release(MacroProcessingPermit permit);
}
