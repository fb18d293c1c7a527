package com.melnevo.core.runtime.impl.performance;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.runtime.api.performance.PerformanceDetailEntry;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A profiling monitor implementation that records the time passed between calls to {@link #startProfiling(String)} and
 * {@link #stopProfiling(String)} by section. That way one can record various relevant time intervals and later publish
 * that data.
 */
public class SectionProfilingMonitor implements IProfilingMonitor {

	/** logging. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keys consist of a String that includes both the thread id and the section to differentiate between the same
	 * section being run in multiple threads at the same time and values are the nano times when they previously were
	 * started. If they are removed, they are being logged into {@link #spentNanoTimes}.
	 */
	private final Map<String, Long> startNanoTimes = new HashMap<>();

	/**
	 * Keys are the sections we record and values the time we spent in that section since the start of this monitor in
	 * nanoseconds.
	 */
	private final Map<String, Long> spentNanoTimes = new LinkedHashMap<>();

	@Override
	public void startProfiling(String sectionName) {
		String key = makeStartNanoTimesKey(sectionName);
		synchronized (startNanoTimes) {
			// A second start overwrites the first start time, so the earlier interval is lost.
			if (startNanoTimes.containsKey(key)) {
				LOGGER.warn(
						"Had start profiling event twice for section " + sectionName + " and thread id " + Thread.currentThread().getId());
			}
			startNanoTimes.put(key, System.nanoTime());
		}
	}

	private static String makeStartNanoTimesKey(String sectionName) {
		// The thread id in the key lets the same section run in parallel threads without the two
		// starts clashing.
		return Thread.currentThread().getId() + "-" + sectionName;
	}

	@Override
	public void stopProfiling(String sectionName) {
		String key = makeStartNanoTimesKey(sectionName);
		Long startTime;
		synchronized (startNanoTimes) {
			startTime = startNanoTimes.remove(key);
		}
		// A stop without a matching start is logged and contributes no time.
		if (startTime == null) {
			LOGGER.warn(
					"Stopped profiling for a section that was not even started: " + sectionName + " and thread id " + Thread.currentThread().getId());
			return;
		}
		long time = System.nanoTime() - startTime;
		synchronized (spentNanoTimes) {
			// Times from all threads are added per section, so the total can exceed wall-clock
			// time.
			spentNanoTimes.merge(sectionName, time, Long::sum);
		}
	}

	/** Appends the current {@link #spentNanoTimes} to the given {@link PerformanceDetailEntry} in milliseconds. */
	public void appendToEntry(PerformanceDetailEntry performanceEntry) {
		// This iterates without locking spentNanoTimes. Insertion order of sections is kept.
		for (Map.Entry<String, Long> entry : spentNanoTimes.entrySet()) {
			// Converts nanoseconds to rounded milliseconds. For example, 2,600,000 ns gives 3.
			performanceEntry.addSectionTime(entry.getKey(), Math.round(entry.getValue() / 1000000d));
		}
	}

}
