package com.melnevo.core.rest.client.converter;

import java.lang.reflect.Type;

/**
 * Profiler for body converter.
 */
public interface IBodyConverterProfilingMonitor {
    /** No-op implementation of {@link IBodyConverterProfilingMonitor}. */
    IBodyConverterProfilingMonitor NO_OP_PROFILER = new IBodyConverterProfilingMonitor() {

        // Shared stateless instance for callers that need no profiling, so null checks on the
        // monitor are not required.
        @Override
        public void startProfiling(Type responseBodyClass, String activityName) {
            // do nothing
        }

        @Override
        public void stopProfiling(Type responseBodyClass, String activityName) {
            // do nothing
        }
    };

    /** Start profiling. */
    void startProfiling(Type responseBodyClass, String activityName);

    /** Stop profiling. */
    void stopProfiling(Type responseBodyClass, String activityName);
}
