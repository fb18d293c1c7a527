/*
 * Collects host and JVM information through OSHI and writes it as fragments into a
 * SystemInfoIndex. Construction inserts the one-time operating system fragment and records a
 * baseline of CPU load ticks. start then schedules a daemon timer that runs at once and then every
 * minute, inserting fresh Java, load, abbreviator and health fragments and moving the CPU tick
 * baseline forward. Failures are caught, logged once per distinct message and swallowed, so
 * neither the caller nor the timer thread is stopped.
 */
package com.melnevo.index.system_info;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.UserSatisfactionFeedbackIndex;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;

import oshi.SystemInfo;

/**
 * Collects information on the operating system, the current state of memory and
 * CPU and stores this information in the {@link SystemInfoIndex}.
 */
public class SystemInfoCollector {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The period how often information is collected. */
	private static final Duration UPDATE_PERIOD = DurationUtils.ONE_MINUTE;

	/**
	 * Shared by all instances and remembers messages already logged, so a failure that repeats
	 * every minute appears in the log only once.
	 */
	private static final Set<String> LOGGED_ERROR_MESSAGES = new HashSet<>();

	private final SystemInfoIndex systemInfoIndex;

	private final Optional<File> storageDirectory;

	private final ServerOptionIndex serverOptionIndex;

	private final IndexLayer indexLayer;

	private SystemInfo systemInfo;

	/**
	 * The earlier CPU sample handed to SystemLoadFragment, replaced after each successful run.
	 */
	private long[] recentCpuLoadTicks;

	/** Constructor. */
	public SystemInfoCollector(ServerOptionIndex serverOptionIndex, SystemInfoIndex systemInfoIndex,
							   IndexLayer indexLayer, Optional<File> storageDirectory) {
		this.serverOptionIndex = serverOptionIndex;
		this.storageDirectory = storageDirectory;
		this.systemInfoIndex = systemInfoIndex;
		this.indexLayer = indexLayer;

		try {
			systemInfo = new SystemInfo();
			// Taken here so that the first timer run already has an earlier sample to pass on.
			recentCpuLoadTicks = systemInfo.getHardware().getProcessor().getSystemCpuLoadTicks();

			insertOneTimeInfoFragments(systemInfo);
		} catch (Throwable t) {
			logErrorOnce(t);
		}
	}

	/**
	 * Inserts one time {@link SystemInfoFragmentBase} that cannot change at
	 * run-time of the JVM.
	 */
	private void insertOneTimeInfoFragments(SystemInfo systemInfo)
			throws StorageException {
		systemInfoIndex.insertFragment(
				new OperatingSystemInfoFragment(systemInfo.getOperatingSystem()));
	}

	/**
	 * Starts a timer and registers new {@link SystemInfoFragmentBase}s every
	 * {@link #UPDATE_PERIOD} in the {@link SystemInfoIndex}.
	 */
	public void start() {
		// A daemon thread, so the timer does not keep the JVM alive; it is named after the class.
		Timer timer = new Timer(getClass().getSimpleName(), true);
		// Delay 0 runs the task immediately; with a period, Timer.schedule uses fixed-delay
		// execution, so a slow run pushes later runs back.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					insertFragment(new JavaSystemInfoFragment());
					insertFragment(new SystemLoadFragment(systemInfo, storageDirectory,
							serverOptionIndex, indexLayer.openGlobalIndex(UserSatisfactionFeedbackIndex.class),
							UPDATE_PERIOD.toMillis(), recentCpuLoadTicks));
					insertFragment(new StorageAbbreviatorStatisticsFragment(UPDATE_PERIOD.toMillis()));
					insertFragment(new SystemHealthFragment(UPDATE_PERIOD.toMillis(), indexLayer));

					// Updated only after all four inserts succeed. If one throws, the old baseline
					// is kept and the next load fragment spans a longer interval.
					recentCpuLoadTicks = SystemLoadFragment.determineCpuLoadTicks(systemInfo);
				} catch (Throwable t) {
					logErrorOnce(t);
				}
			}
		}, 0, UPDATE_PERIOD.toMillis());
	}

	/** Inserts a new {@link SystemInfoFragmentBase} into the index. */
	public void insertFragment(SystemInfoFragmentBase fragment)
			throws StorageException {
		systemInfoIndex.insertFragment(fragment);
	}

	/**
	 * Messages serve as keys, so all throwables with a null message share one entry and only the
	 * first of them is logged.
	 */
	private static void logErrorOnce(Throwable t) {
		String errorMessage = t.getMessage();
		if (!LOGGED_ERROR_MESSAGES.contains(errorMessage)) {
			LOGGER.error("Failed to obtain information from OSHI library: {}", errorMessage, t);
			LOGGED_ERROR_MESSAGES.add(errorMessage);
		}
	}
}
