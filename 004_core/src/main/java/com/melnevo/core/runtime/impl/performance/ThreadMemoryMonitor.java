package com.melnevo.core.runtime.impl.performance;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Monitors the memory spent per thread.
 */
public class ThreadMemoryMonitor extends Thread implements IThreadMemoryMonitor {

    /** Management bean to monitor memory usage of threads. */
    private final ThreadMXBean threadMxBean;

    /**
     * Maps thread ids to the maximum allocated bytes observed for that thread since {@link #startRecording(long)} was
     * called for it.
     */
    private final Map<Long, Long> maxMemoryBytesByThreadId = new HashMap<>();

    /** The interval at which memory measurements are read. */
    private final long monitoringIntervalMilliSeconds;

    /**
     * Start the memory monitoring thread.
     *
     * @param monitoringIntervalMilliSeconds The interval at which memory measurements are read.
     * @throws UnsupportedOperationException when the current JVM does not support evaluating per thread memory usage.
     */
    public ThreadMemoryMonitor(long monitoringIntervalMilliSeconds) throws UnsupportedOperationException {
        this.monitoringIntervalMilliSeconds = monitoringIntervalMilliSeconds;
        java.lang.management.ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
        if (!(threadMxBean instanceof com.sun.management.ThreadMXBean)
                || !((com.sun.management.ThreadMXBean) threadMxBean).isThreadAllocatedMemorySupported()) {
            throw new UnsupportedOperationException("Thread memory monitoring is not supported!");
        }
        this.threadMxBean = (com.sun.management.ThreadMXBean) threadMxBean;
        if (!(this.threadMxBean.isThreadAllocatedMemoryEnabled())) {
            // Allocation counting is switched on for the whole JVM, not only for monitored
            // threads.
            this.threadMxBean.setThreadAllocatedMemoryEnabled(true);
        }
        // As a daemon thread, the endless sampling loop does not keep the JVM alive.
        this.setDaemon(true);
        this.setName("Memory monitoring thread");
        // The thread starts from the constructor, so sampling begins before the caller gets the
        // instance.
        this.start();
    }

    @Override
    public void run() {
        while (true) {
            updateThreadMemory();
            ThreadUtils.sleep(monitoringIntervalMilliSeconds);
        }
    }

    /** Updates the {@link #maxMemoryBytesByThreadId} map. */
    private synchronized void updateThreadMemory() {
        long[] ids = maxMemoryBytesByThreadId.keySet().stream().mapToLong(x -> x).toArray();
        // The values are cumulative bytes allocated by each thread, not live heap. A thread that
        // no longer exists reports -1, which max ignores once a value of 0 or more is stored.
        long[] memory = threadMxBean.getThreadAllocatedBytes(ids);
        for (int i = 0; i < ids.length; i++) {
            maxMemoryBytesByThreadId.merge(ids[i], memory[i], Math::max);
        }
    }

    @Override
    public synchronized void startRecording(long threadId) {
        // Resetting to 0 restarts the maximum, but later samples are still cumulative allocation
        // counts.
        maxMemoryBytesByThreadId.put(threadId, 0L);
    }

    @Override
    public synchronized long getMaxMemoryBytes(long threadId) {
        // Threads never registered report 0.
        return maxMemoryBytesByThreadId.getOrDefault(threadId, 0L);
    }
}
