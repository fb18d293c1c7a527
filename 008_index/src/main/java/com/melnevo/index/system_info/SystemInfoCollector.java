package com.melnevo.index.system_info;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.sap.abapsystem.SapConnectionState;
import com.melnevo.index.repository.sap.abapsystem.SapConnectionUtils;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapFullSyncCompletionIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.AsynchronousAbapExportIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;
import org.jspecify.annotations.Nullable;

import oshi.ffm.SystemInfo;

/**
 * Provides system information (e.g., CPU or RAM load) by background-collecting relevant data at a fixed interval. The
 * collector is based on the <a href="https://github.com/oshi/oshi">OSHI</a> library.
 */
public class SystemInfoCollector {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Data update period.
	 */
	private static final Duration UPDATE_PERIOD = DurationUtils.ONE_MINUTE;

	/**
	 * OSHI calls may trigger error that log to the same thing over and over so we just do an approximation and don't
	 * log the same error twice.
	 */
	private static final Set<String> LOGGED_ERROR_MESSAGES = new HashSet<>();

	private final SystemInfoIndex systemInfoIndex;

	/** The storage directory, if any. */
	private final @Nullable File storageDirectory;

	private final ServerOptionIndex serverOptionIndex;

	private final IndexLayer indexLayer;

	private SystemInfo systemInfo;
	/**
	 * We need to cache the last load ticks since the OSHI call only determine the load between the ticks compared to
	 * the current ticks, i.e. from the last time this method was called.
	 */
	private long[] recentCpuLoadTicks;

	/** Constructor. */
	public SystemInfoCollector(ServerOptionIndex serverOptionIndex,
							   SystemInfoIndex systemInfoIndex, IndexLayer indexLayer, @Nullable File storageDirectory) {
		this.serverOptionIndex = serverOptionIndex;
		this.storageDirectory = storageDirectory;
		this.systemInfoIndex = systemInfoIndex;
		this.indexLayer = indexLayer;
		// If any OSHI call here throws, systemInfo or recentCpuLoadTicks may stay null; the error
		// is only logged and start() still schedules the task, whose own catch absorbs the
		// resulting failures.
		try {
			systemInfo = new SystemInfo();
			recentCpuLoadTicks = systemInfo.getHardware().getProcessor().getSystemCpuLoadTicks();
			insertOneTimeInfoFragments(systemInfo);
		} catch (Throwable t) {
			logErrorOnce(t);
		}
	}

	/**
	 * Fragments inserted here are written once at construction and never refreshed by the timer.
	 */
	private void insertOneTimeInfoFragments(SystemInfo systemInfo) throws StorageException {
		systemInfoIndex.insertFragment(new OperatingSystemInfoFragment(systemInfo.getOperatingSystem()));
	}

	/**
	 * Starts background collection.
	 */
	public void start() {
		// A new timer is created on each call, so calling start() twice runs two collectors in
		// parallel.
		Timer timer = new Timer(getClass().getSimpleName(), true);
		// Runs first with no delay and then every UPDATE_PERIOD on a daemon thread, so the timer
		// never keeps the JVM alive.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Fragments are inserted in order and one failure aborts the rest of this run,
				// including the tick update; the next run tries again.
				try {
					insertFragment(new JavaSystemInfoFragment());
					// Passes the ticks captured by the constructor or the previous run; the
					// fragment measures CPU load relative to them.
					insertFragment(new SystemLoadFragment(systemInfo, storageDirectory, serverOptionIndex, UPDATE_PERIOD.toMillis(), recentCpuLoadTicks));
					insertFragment(new StorageAbbreviatorStatisticsFragment(UPDATE_PERIOD.toMillis()));
					insertFragment(new SystemHealthFragment(UPDATE_PERIOD.toMillis(), indexLayer));
					List<SapConnectionState> sapConnectionStates = SapConnectionUtils.getConnectionStates(
							indexLayer.openGlobalIndex(ServerOptionIndex.class),
							indexLayer.openGlobalIndex(SapVersionIndex.class),
							indexLayer.openGlobalIndex(AsynchronousAbapExportIndex.class),
							indexLayer.openGlobalIndex(AbapFullSyncCompletionIndex.class));
					insertFragment(new SapConnectionStateInfoFragment(sapConnectionStates));
					// Ticks must be refreshed only after the SystemLoadFragment has used the
					// previous ones, so each load figure covers exactly one period since the last
					// run.
					recentCpuLoadTicks = SystemLoadFragment.determineCpuLoadTicks(systemInfo);
				} catch (Throwable t) {
					logErrorOnce(t);
				}
			}

		}, 0, UPDATE_PERIOD.toMillis());
	}

	/**
	 * Writes the fine system information object to the index so that the UI can pick it up. Overwrites the old value,
	 * if present.
	 */
	public void insertFragment(SystemInfoFragmentBase fragment) throws StorageException {
		systemInfoIndex.insertFragment(fragment);
	}

	/**
	 * Messages are deduplicated by text for the process lifetime, so a recurring failure is logged
	 * only the first time; a null message counts as one key.
	 */
	private static void logErrorOnce(Throwable t) {
		String errorMessage = t.getMessage();
		if (!LOGGED_ERROR_MESSAGES.contains(errorMessage)) {
			LOGGER.error("Failed to obtain information from OSHI library: {}", errorMessage, t);
			LOGGED_ERROR_MESSAGES.add(errorMessage);
		}
	}

}
