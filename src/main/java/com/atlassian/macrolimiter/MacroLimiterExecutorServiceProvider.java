/*
 * Owns one scheduled thread pool that other components reach through getExecutorService; it is
 * created when the component is constructed and shut down when the container destroys the bean.
 */
package com.atlassian.macrolimiter;

import io.atlassian.util.concurrent.ThreadFactories;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MacroLimiterExecutorServiceProvider implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(MacroLimiterExecutorServiceProvider.class);

    private final ScheduledExecutorService executorService;
    /**
     * Read once at class load from the system property of that name, falling back to 3 threads
     * when it is unset or not an integer.
     */
    private static final int CORE_POOL_SIZE = Integer.getInteger("macro.limiter.scheduled.executor.core.pool.size", 3);

    @Autowired
    public MacroLimiterExecutorServiceProvider() {
        executorService = Executors.newScheduledThreadPool(CORE_POOL_SIZE, getThreadFactory("macro-limiter-scheduled-executor"));
    }

    public ScheduledExecutorService getExecutorService() {
        return executorService;
    }

    @Override
    public void destroy() throws Exception {
        executorService.shutdown();
    }

    /**
     * Daemon threads never keep the JVM alive; the handler logs the message at warn and the stack
     * trace at debug, and it sees only errors that escape a thread, not exceptions thrown by
     * scheduled tasks, which their futures hold.
     */
    private ThreadFactory getThreadFactory(final String threadNamePrefix) {
        return ThreadFactories.named(threadNamePrefix)
                .type(ThreadFactories.Type.DAEMON)
                .uncaughtExceptionHandler((t, e) -> {
                    log.warn("{}", e.getMessage());
                    log.debug("Detailed stack trace: ", e);
                })
                .build();
    }
}
