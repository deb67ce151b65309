/*
 * Never refuses: each tryAcquire returns a fresh permit stamped with the current time, and release
 * ignores the permit and records nothing.
 */
package com.atlassian.macrolimiter;

import java.util.Optional;

public class NoopMacroLimiterSemaphore implements MacroLimiterSemaphore {
    @Override
    public Optional<MacroProcessingPermit> tryAcquire(MonitoredEntity monitoredEntity) {
        return Optional.of(new MacroProcessingPermit(monitoredEntity, System.currentTimeMillis()));
    }

    @Override
    public void release(MacroProcessingPermit permit) {

    }
}
