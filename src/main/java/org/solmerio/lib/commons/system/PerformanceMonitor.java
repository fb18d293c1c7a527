package org.solmerio.lib.commons.system;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

/**
 * Measures the time (and optionally the growth of the used heap) between its creation and {@link #stop()}.
 */
public class PerformanceMonitor {

	/** Measures the elapsed time; started on creation. */
	private final Stopwatch stopwatch = Stopwatch.createStarted();

	/** Whether the used heap memory is measured at creation and stop. */
	private final boolean measureMemory;

	/** Used heap memory in bytes at creation; only set if {@link #measureMemory}. */
	private final long usedMemoryAtStart;

	/** Used heap memory in bytes at stop; only set once stopped with {@link #measureMemory}. */
	private long usedMemoryAtStop;

	private PerformanceMonitor(boolean measureMemory) {
		this.measureMemory = measureMemory;
		this.usedMemoryAtStart = measureMemory ? getUsedMemory() : 0;
	}

	/** Creates and starts a monitor that measures time only. */
	public static PerformanceMonitor create() {
		return create(false);
	}

	/** Creates and starts a monitor, which also measures the growth of the used heap if {@code measureMemory}. */
	public static PerformanceMonitor create(boolean measureMemory) {
		return new PerformanceMonitor(measureMemory);
	}

	/** Returns the currently used heap memory in bytes. */
	private static long getUsedMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}

	/** Stops the monitor (if still running) and returns the measured time in milliseconds. */
	public long stop() {
		if (stopwatch.isRunning()) {
			stopwatch.stop();
			if (measureMemory) {
				usedMemoryAtStop = getUsedMemory();
			}
		}
		return getMilliseconds();
	}

	/** Returns whether {@link #stop()} has been called. */
	public boolean isStopped() {
		return !stopwatch.isRunning();
	}

	/** Returns the time measured so far (or until stop) in milliseconds. */
	public long getMilliseconds() {
		return stopwatch.elapsed(TimeUnit.MILLISECONDS);
	}

	/** Returns the time measured so far (or until stop) in whole seconds. */
	public long getSeconds() {
		return stopwatch.elapsed(TimeUnit.SECONDS);
	}

	/** Returns the measured time and, if measured and stopped, the growth of the used heap. */
	@Override
	public String toString() {
		String result = getMilliseconds() + "ms";
		if (measureMemory && isStopped()) {
			result += ", heap growth " + (usedMemoryAtStop - usedMemoryAtStart) / 1024 + "KB";
		}
		return result;
	}
}
