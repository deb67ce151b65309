/*
 * Stand-in for the ThreadFactories builder of an outside concurrency library, holding only what
 * MacroLimiterExecutorServiceProvider calls. The work is handed on to Guava's ThreadFactoryBuilder.
 */
package io.atlassian.util.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.concurrent.ThreadFactory;

public final class ThreadFactories {
    public enum Type {
        /**
         * Only DAEMON exists in this stub; the library's Type also offers USER for non-daemon
         * threads.
         */
        DAEMON
    }

    private ThreadFactories() {
    }

    public static Builder named(String threadNamePrefix) {
        return new Builder(threadNamePrefix);
    }

    public static final class Builder {
        private final ThreadFactoryBuilder builder = new ThreadFactoryBuilder();

        private Builder(String threadNamePrefix) {
            builder.setNameFormat(threadNamePrefix + "-%d");
        }

        public Builder type(Type type) {
            builder.setDaemon(type == Type.DAEMON);
            return this;
        }

        public Builder uncaughtExceptionHandler(UncaughtExceptionHandler handler) {
            builder.setUncaughtExceptionHandler(handler);
            return this;
        }

        public ThreadFactory build() {
            return builder.build();
        }
    }
}
