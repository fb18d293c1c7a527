package com.melnevo.core.runtime.impl.performance;

/**
 * Monitors the memory used by threads.
 */
public interface IThreadMemoryMonitor {

    /** The interval at which the memory monitor should sample the thread memory usage. */
    long MEMORY_MONITORING_INTERVAL_MILLIS = Long.getLong("com.melnevo.memory_monitoring_interval_millis", -1);

    /** The implementation of the memory monitor that is used in this run. */
    IThreadMemoryMonitor MEMORY_MONITOR = IThreadMemoryMonitor.create();

    /**
     * Begin measuring the maximum memory used by the thread with the given id.
     */
    void startRecording(long threadId);

    /**
     * @return The maximum memory that a thread with the given id used since the last call to
     *         {@link #startRecording(long)}.
     */
    long getMaxMemoryBytes(long threadId);

    /**
     * Creates a memory monitor instance.
     */
    static IThreadMemoryMonitor create() {
        // The interval property defaults to -1, so monitoring is off unless the property is set to
        // a positive value. Zero or a negative value selects the empty monitor.
        if (MEMORY_MONITORING_INTERVAL_MILLIS > 0) {
            // This may throw UnsupportedOperationException on JVMs without allocation tracking,
            // which fails initialization of MEMORY_MONITOR.
            return new ThreadMemoryMonitor(MEMORY_MONITORING_INTERVAL_MILLIS);
        }
        return new EmptyThreadMemoryMonitor();
    }

}
