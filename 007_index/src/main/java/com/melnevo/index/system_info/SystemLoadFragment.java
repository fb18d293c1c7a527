/*
 * Takes a one-off snapshot of CPU, memory, disk space, system time and user-rating statistics for
 * a system-information page. On Unix it prefers Linux cgroup limits and counters over host-wide
 * OSHI figures when those files give usable values. All collection happens in the constructor,
 * which fills every final field and then hands the finished object to the metrics collector. CPU
 * load needs a tick array captured earlier by the caller, either from determineCpuLoadTicks or
 * from OSHI. convertToKeyValuePairs later turns the stored values into labelled display entries,
 * with sizes shown in GB and ratios shown as percentages.
 */
package com.melnevo.index.system_info;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.core.user.UserSatisfactionFeedbackIndex;
import com.melnevo.index.monitoring.prometheus.SystemLoadMetricsCollector;

import java.io.File;
import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.common.util.OsUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.util.FileUtil;

@IndexValueClass
public class SystemLoadFragment extends SystemInfoFragmentBase {

	@Serial
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	private final String cpuDescription;
	private final double cpuCoreCount;
	/**
	 * Fraction of the available cores in use, not yet scaled to percent; convertToKeyValuePairs
	 * multiplies it by 100.
	 */
	private final double cpuLoad;

	private final long ramInstalledMB;
	private final long ramUsedMB;

	private final PathWithSpaceInfo workingDirectory;
	private final @Nullable PathWithSpaceInfo storageDirectory;
	/**
	 * Summed size in bytes of the storage directory tree; stays 0 when no storage directory was
	 * given.
	 */
	private final long storageDirectorySize;
	private final PathWithSpaceInfo repositoriesDirectory;
	private final PathWithSpaceInfo tempDirectory;
	private final String systemTime;

	private final String userSatisfaction;

	/**
	 * Collects the current system load data.
	 *
	 * @param storageDirectory may be absent
	 */
	public SystemLoadFragment(SystemInfo systemInfo, Optional<File> storageDirectory, ServerOptionIndex serverOptionIndex,
							  UserSatisfactionFeedbackIndex userSatisfactionFeedbackIndex,
							  long updateInterval, long[] previousTicks) throws StorageException, IOException {
		super(updateInterval);

		// A failed CPU lookup degrades to placeholder text and zero values instead of aborting the
		// whole snapshot.
		Optional<CentralProcessor> cpuInfo = obtainCpuInfo(systemInfo);
		if (cpuInfo.isPresent()) {
			cpuDescription = cpuInfo.get().getProcessorIdentifier().getName();
			cpuCoreCount = determineCpuCoreCount(cpuInfo.get());
			cpuLoad = determineCpuLoad(cpuInfo.get(), cpuCoreCount, previousTicks);
		} else {
			cpuDescription = "<CPU info cannot be retrieved. See logs.>";
			cpuCoreCount = 0;
			cpuLoad = 0;
		}

		ramInstalledMB = getRamInstalledMB(systemInfo);
		ramUsedMB = getRamUsedMB(systemInfo);

		workingDirectory = new PathWithSpaceInfo(FileSystemUtils.getJvmWorkingDirOrTempForDevMode());
		repositoriesDirectory = new PathWithSpaceInfo(
				RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex).toFile());
		tempDirectory = new PathWithSpaceInfo(FileSystemUtils.getTmpDir());
		// Storage entries are optional, so the field stays null and convertToKeyValuePairs skips
		// its rows.
		if (storageDirectory.isPresent()) {
			this.storageDirectory = new PathWithSpaceInfo(storageDirectory.get());
			storageDirectorySize = obtainStorageDirectorySize(storageDirectory);
		} else {
			this.storageDirectory = null;
			storageDirectorySize = 0;
		}
		systemTime = DateTimeUtils.UI_FORMATTER.format(LocalDateTime.now());
		userSatisfaction = addUserSatisfactionDetails(userSatisfactionFeedbackIndex);

		// Runs last so the collector sees every field already assigned.
		SystemLoadMetricsCollector.collect(this);
	}

	private static long obtainStorageDirectorySize(Optional<File> storageDirectory) {
		// Files that fail during the walk are only logged at debug level, so the returned total
		// may undercount when files move during the scan.
		return FileSystemUtils
				.calculateDirectorySize(storageDirectory.get().toPath(),
						failedFiles -> LOGGER.debug(
								"Failed to compute the size of some files in storage directory. Computed directory size may be incorrect. "
										+ "This is not an issue, since files may be moved around during the computation. Failed files are: {}",
								failedFiles));
	}

	private static Optional<CentralProcessor> obtainCpuInfo(SystemInfo systemInfo) {
		try {
			CentralProcessor cpuInfo = systemInfo.getHardware().getProcessor();
			return Optional.of(cpuInfo);
		} catch (Throwable t) {
			LOGGER.error("Error obtaining CPU information with OSHI library: {}", t, t);
			return Optional.empty();
		}
	}

	private String addUserSatisfactionDetails(UserSatisfactionFeedbackIndex userSatisfactionFeedbackIndex) throws StorageException {
		CounterSet<Integer> ratings = new CounterSet<>();
		// The per-entry feedback collections are merged into one set, so feedback objects that
		// compare equal are counted only once.
		Set<UserSatisfactionFeedbackIndex.UserSatisfactionFeedback> userSatisfactionFeedbacks = CollectionUtils
				.unionSetAll(userSatisfactionFeedbackIndex.getAllUserSatisfactionEntries().extractSecondList());
		for (UserSatisfactionFeedbackIndex.UserSatisfactionFeedback userSatisfactionFeedback : userSatisfactionFeedbacks) {
			ratings.inc(userSatisfactionFeedback.rating());
		}
		// The average and median are only computed when there is at least one record, which keeps
		// getMedian and getAverage away from an empty list and a zero total.
		String userSatisfaction = "no data";
		if (!userSatisfactionFeedbacks.isEmpty()) {
			userSatisfaction =
					"Average: " + getAverage(ratings) + ", Median: " + getMedian(ratings) + " (" + userSatisfactionFeedbacks.size()
							+ " feedback records)";
		}
		return userSatisfaction;
	}

	/**
	 * Takes the element at index size/2 of the sorted expanded list; for an even count this is the
	 * upper middle, e.g. ratings [1,2,4,5] give index 2, i.e. 4.
	 */
	private static int getMedian(CounterSet<Integer> ratings) {
		List<Integer> expandingRatings = getExpandedRatingList(ratings);
		return expandingRatings.get(expandingRatings.size() / 2);
	}

	/**
	 * Expands the counter back into one list entry per rating occurrence, e.g. {3→2, 5→1} becomes
	 * [3,3,5], then sorts it for the median lookup.
	 */
	private static @NonNull List<Integer> getExpandedRatingList(CounterSet<Integer> ratings) {
		List<Integer> expandingRatings = new ArrayList<>();
		for (Integer rating : ratings.getKeys()) {
			expandingRatings.addAll(
					CollectionUtils.repeat(
							i -> rating,
							ratings.getValue(rating)
					)
			);
		}
		expandingRatings.sort(Integer::compareTo);
		return expandingRatings;
	}

	private static int getAverage(CounterSet<Integer> ratings) {
		// Integer division truncates the result, e.g. ratings 4 and 5 sum to 9, and 9/2 gives 4,
		// not 4.5.
		return getExpandedRatingList(ratings).stream().mapToInt(i -> i).sum() / ratings.getTotal();
	}

	/**
	 * Regex pattern for two long numbers in one line (separated by whitespaces).
	 */
	private static final Pattern TWO_LONG_VALUES = Pattern.compile("^ *([0-9]+) +([0-9]+)\\s*$");

	/**
	 * The result can be fractional: a cgroup quota of 150000 over a period of 100000 gives 1.5
	 * cores. If neither cgroup source yields a limit, it falls back to the logical processor
	 * count.
	 */
	private static double determineCpuCoreCount(CentralProcessor cpuInfo) {
		if (OsUtils.isUNIX()) {
			long quota = FileUtil.getLongFromFile("/sys/fs/cgroup/cpu/cpu.cfs_quota_us");
			long period = FileUtil.getLongFromFile("/sys/fs/cgroup/cpu/cpu.cfs_period_us");
			// Non-positive values, such as the -1 that cgroup v1 uses for "no quota", skip to the
			// v2 check.
			if (quota > 0 && period > 0) {
				return (double) quota / (double) period;
			}
			// cgroups v2
			String cpuMax = FileUtil.getStringFromFile("/sys/fs/cgroup/cpu.max");
			Matcher matcher = TWO_LONG_VALUES.matcher(cpuMax);
			if (matcher.matches()) {
				return (double) Long.parseLong(matcher.group(1)) / (double) Long.parseLong(matcher.group(2));
			}
		}
		return cpuInfo.getLogicalProcessorCount();
	}

	private static double determineCpuLoad(CentralProcessor cpuInfo, double coreCount, long[] previousTicks) {
		// A two-element array is the cgroup format from determineCpuLoadTicks; any other length is
		// treated as an OSHI tick array.
		if (previousTicks.length == 2) {
			// Computation based on the cgroup ticks from determineCpuLoadTicks
			long[] currentTicks = determineCpuLoadTicks(null);
			long nanoDiff = currentTicks[0] - previousTicks[0];
			long ticksDiff = currentTicks[1] - previousTicks[1];
			if (nanoDiff > 0 && ticksDiff > 0) {
				// Consumed CPU nanoseconds over elapsed wall nanoseconds, per core: 1e9 ticks over
				// 2e9 ns on 2 cores gives 0.25.
				return ((double) ticksDiff) / ((double) nanoDiff) / coreCount;
			}
			// Zero or negative differences, e.g. no time elapsed, yield 0 rather than a division
			// by zero or a negative load.
			return 0.0;
		} else {
			return cpuInfo.getSystemCpuLoadBetweenTicks(previousTicks);
		}
	}

	/**
	 * Determines the CPU load ticks, preferring the cgroup accounting files over
	 * {@link CentralProcessor#getSystemCpuLoadTicks()}.
	 *
	 * @return An array of size 2: first entry is system time in nanos, second entry is the CPU usage ticks in nanos. CPU core
	 * count is not applied.
	 */
	public static long[] determineCpuLoadTicks(SystemInfo systemInfo) {
		if (OsUtils.isUNIX()) {
			// cgroups v1
			long usage = FileUtil.getLongFromFile("/sys/fs/cgroup/cpu/cpuacct.usage");
			// Only the first entry is a timestamp taken here; the second is cumulative container
			// CPU time.
			if (usage > 0) {
				return new long[]{System.nanoTime(), usage};
			}
			// cgroups v2
			Map<String, String> cpuMap = FileUtil.getKeyValueMapFromFile("/sys/fs/cgroup/cpu.stat", " ");
			String usageString = cpuMap.get("usage_usec");
			if (usageString != null) {
				// Value is in micro seconds, convert to nano seconds
				return new long[]{System.nanoTime(), (Long.parseLong(usageString) * 1000)};
			}
		}
		// Fallback to OSHIs implementation
		return systemInfo.getHardware().getProcessor().getSystemCpuLoadTicks();
	}

	private static long getRamInstalledMB(SystemInfo systemInfo) {
		long installedMemory = 0;
		try {
			installedMemory = checkForCgroup(systemInfo.getHardware().getMemory().getTotal(),
					"/sys/fs/cgroup/memory/memory.limit_in_bytes", // cgroups v1
					"/sys/fs/cgroup/memory.max"); // cgroups v2
		} catch (Throwable t) {
			LOGGER.error("Error obtaining memory information with OSHI library: {}", t, t);
		}
		// Falls back to 0 MB when the lookup throws, which convertToKeyValuePairs guards against
		// when computing the usage percentage.
		return byteToMegabyte(installedMemory);
	}

	private static long getRamUsedMB(SystemInfo systemInfo) {
		long usedMemory = 0;
		try {
			usedMemory = checkForCgroup(
					(systemInfo.getHardware().getMemory().getTotal() - systemInfo.getHardware().getMemory().getAvailable()),
					"/sys/fs/cgroup/memory/memory.usage_in_bytes", // cgroups v1
					"/sys/fs/cgroup/memory.current"); // cgroups v2
		} catch (Throwable t) {
			LOGGER.error("Error obtaining memory information with OSHI library: {}", t, t);
		}
		return byteToMegabyte(usedMemory);
	}

	/**
	 * Returns the first cgroup value that is positive and not above the host value. This skips
	 * unset files as well as cgroup v1's huge "unlimited" number; e.g. a host with 16 GiB and a 4
	 * GiB limit yields 4 GiB.
	 */
	private static long checkForCgroup(long systemValue, String... cgroupFilesToCheck) {
		if (!OsUtils.isUNIX()) {
			return systemValue;
		}
		for (String cgroupFile : cgroupFilesToCheck) {
			long cgroupLimit = FileUtil.getLongFromFile(cgroupFile);
			if (cgroupLimit > 0 && cgroupLimit <= systemValue) {
				return cgroupLimit;
			}
		}
		return systemValue;
	}

	public static long getRamAvailableMB(SystemInfo systemInfo) {
		// Clamped at zero because the installed and used values come from separate reads that may
		// disagree.
		return Math.max(0, getRamInstalledMB(systemInfo) - getRamUsedMB(systemInfo));
	}

	/**
	 * Determines the usable space of the closest existing file or ancestor directory.
	 */
	private static long determineFreeSpaceMB(File file) throws IOException {
		// Walks up toward the root so that a configured but not yet created directory still
		// reports the free space of the drive it would live on; 0 only if no ancestor exists.
		while (file != null) {
			if (Files.exists(file.toPath())) {
				return byteToMegabyte(Files.getFileStore(file.toPath()).getUsableSpace());
			}
			file = file.getParentFile();
		}
		return 0;
	}

	private static long byteToMegabyte(long bytes) {
		// Truncates, e.g. 1,572,864 bytes (1.5 MiB) becomes 1.
		return bytes / 1024 / 1024;
	}

	@Override
	public String getFragmentCaption() {
		return "System Load and Free Space";
	}

	@Override
	public int getFragmentOrder() {
		return 3;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("System time", systemTime));
		result.add(new SystemInfoEntry("CPU", cpuDescription));
		result.add(new SystemInfoEntry("CPU logical cores", cpuCoreCount));
		result.add(new SystemInfoEntry("CPU load",
				SystemInfoEntry.FORMAT.format(100 * cpuLoad) + " %", 100 * cpuLoad));
		result.add(new SystemInfoEntry("RAM installed", convertToGB(ramInstalledMB, ByteUnit.MEBIBYTES),
				ramInstalledMB));
		result.add(new SystemInfoEntry("RAM used", convertToGB(ramUsedMB, ByteUnit.MEBIBYTES), ramUsedMB));

		// The max(1, …) avoids dividing by zero when the installed RAM lookup failed and returned
		// 0; e.g. 4096 used of 16384 gives 25.0.
		double ramUsage = (100. * ramUsedMB) / Math.max(1, ramInstalledMB);
		result.add(new SystemInfoEntry("RAM usage", SystemInfoEntry.FORMAT.format(ramUsage) + " %",
				ramUsage));

		result.addAll(listDirectoryInfo("Working directory", workingDirectory));
		if (storageDirectory != null) {
			result.addAll(listDirectoryInfo("Storage directory", storageDirectory));
			// The stored size is in bytes, unlike the MB-based fields, hence the different unit
			// passed here.
			result.add(new SystemInfoEntry("Storage directory total size", convertToGB(storageDirectorySize, ByteUnit.BYTES)));
		}
		result.addAll(listDirectoryInfo("Repository directory", repositoriesDirectory));
		result.addAll(listDirectoryInfo("Temporary directory", tempDirectory));
		result.add(new SystemInfoEntry("User satisfaction", userSatisfaction));

		return result;
	}

	private static List<SystemInfoEntry> listDirectoryInfo(String prefix, PathWithSpaceInfo pathInfo) {
		return List.of(
				new SystemInfoEntry(prefix, pathInfo.path),
				new SystemInfoEntry(prefix + " free space", convertToGB(pathInfo.freeMB, ByteUnit.MEBIBYTES))
		);
	}

	public static String convertToGB(long value, ByteUnit unit) {
		double gibibytes;
		// Depends on the enum's declaration order: units ordered at or before GIBIBYTES are
		// divided by the multiplier between them, and the rest use the unit's own conversion.
		if (unit.compareTo(ByteUnit.GIBIBYTES) <= 0) {
			gibibytes = ((double) value) / ByteUnit.GIBIBYTES.getMultiplier(unit);
		} else {
			gibibytes = unit.toGibiBytes(value);
		}
		return SystemInfoEntry.FORMAT.format(gibibytes) + " GB";
	}

	public static String convertToMB(long value, ByteUnit unit) {
		double mebibytes;
		// Same order-based split as convertToGB, with MEBIBYTES as the pivot.
		if (unit.compareTo(ByteUnit.MEBIBYTES) <= 0) {
			mebibytes = ((double) value) / ByteUnit.MEBIBYTES.getMultiplier(unit);
		} else {
			mebibytes = unit.toMebiBytes(value);
		}
		return SystemInfoEntry.FORMAT.format(mebibytes) + " MB";
	}

	@IndexValueClass
	public record PathWithSpaceInfo(String path, long freeMB) implements Serializable {

		/**
		 * Stores the absolute path and measures free space once, at construction; the record does
		 * not refresh it later.
		 */
		private PathWithSpaceInfo(File path) throws IOException {
			this(path.getAbsolutePath(), determineFreeSpaceMB(path.getAbsoluteFile()));
		}
	}

	public long getStorageDirectorySize() {
		return storageDirectorySize;
	}

	public double getCpuCoreCount() {
		return cpuCoreCount;
	}

	public double getCpuLoad() {
		return cpuLoad;
	}

	public long getRamInstalledMB() {
		return ramInstalledMB;
	}

	public long getRamUsedMB() {
		return ramUsedMB;
	}

	public PathWithSpaceInfo getWorkingDirectory() {
		return workingDirectory;
	}

	public @Nullable PathWithSpaceInfo getStorageDirectory() {
		return storageDirectory;
	}

	public PathWithSpaceInfo getRepositoriesDirectory() {
		return repositoriesDirectory;
	}

	public PathWithSpaceInfo getTempDirectory() {
		return tempDirectory;
	}
}
