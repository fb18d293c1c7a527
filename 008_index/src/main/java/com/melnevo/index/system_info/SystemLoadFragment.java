package com.melnevo.index.system_info;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.index.monitoring.prometheus.SystemLoadMetricsCollector;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.common.util.OsUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

import oshi.ffm.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.util.FileUtil;

/**
 * {@link SystemInfoFragmentBase} of the short-term SystemLoadMetrics.
 *
 * Note that this class is serialized in the index.
 *
 */
@IndexValueClass
public class SystemLoadFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** CPU */
	private final String cpuDescription;

	/** Number of CPU cores; may be fractional if limited by a cgroup quota. */
	private final double cpuCoreCount;
	private final double cpuLoad;

	/** RAM */
	private final long ramInstalledMB;
	private final long ramUsedMB;

	/** Working directory */
	private final PathWithSpaceInfo workingDirectory;

	/** Storage directory */
	private final @Nullable PathWithSpaceInfo storageDirectory;

	/** The estimated size of the storage directory in bytes. */
	private final long storageDirectorySize;

	/** Repositories directory */
	private final PathWithSpaceInfo repositoriesDirectory;

	/** Temp directory */
	private final PathWithSpaceInfo tempDirectory;
	private final String systemTime;

	/*
		We need this pattern, because the /sys/fs/cgroup/cpu.max file is formatted with a space,
		unlike the other cpu files that have a line break.
	*/
	private static final Pattern TWO_LONG_VALUES = Pattern.compile("^ *([0-9]+) +([0-9]+)\\s*$");

	/**
	 * Create {@link SystemLoadFragment} with given {@link SystemInfo} instance.
	 */
	public SystemLoadFragment(SystemInfo systemInfo, @Nullable File storageDirectory,
							  ServerOptionIndex serverOptionIndex, long updateInterval, long[] previousTicks) throws StorageException, IOException {
		super(updateInterval);

		{
			// When the processor cannot be read, core count and load are reported as 0 and the
			// description explains why.
			Optional<CentralProcessor> cpuInfo = obtainCpuInfo(systemInfo);

			if (cpuInfo.isPresent()) {
				cpuDescription = cpuInfo.get().getProcessorIdentifier().getName();
				cpuCoreCount = determineCpuCoreCount(cpuInfo.get());
				cpuLoad = determineCpuLoad(
						cpuInfo.get(),
						cpuCoreCount,
						previousTicks
				);
			} else {
				cpuDescription = "<CPU info cannot be retrieved. See logs.>";
				cpuCoreCount = 0.0;
				cpuLoad = 0.0;
			}
		}

		/* RAM */
		{
			ramInstalledMB = getRamInstalledMB(systemInfo);
			ramUsedMB = getRamUsedMB(systemInfo);
		}

		/* Working directory */
		{
			workingDirectory = new PathWithSpaceInfo(FileSystemUtils.getJvmWorkingDirOrTempForDevMode());
		}

		/* Repository directory */
		repositoriesDirectory = new PathWithSpaceInfo(RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex).toFile());

		/* Temp directory */
		tempDirectory = new PathWithSpaceInfo(FileSystemUtils.getTmpDir());

		/* Storage directory */
		if (storageDirectory != null) {
			this.storageDirectory = new PathWithSpaceInfo(storageDirectory);
			storageDirectorySize = obtainStorageDirectorySize(storageDirectory);
		} else {
			this.storageDirectory = null;
			// Size 0 without a storage directory; convertToKeyValuePairs then omits the storage
			// entries.
			storageDirectorySize = 0;
		}

		this.systemTime = DateTimeUtils.UI_FORMATTER.format(LocalDateTime.now());

		// Feeds the metrics collector only after every field is set, since it receives this fully
		// built fragment.
		SystemLoadMetricsCollector.collect(this);
	}

	/**
	 * Estimates the storage directory size while ignoring unreadable files and directories.
	 */
	private static long obtainStorageDirectorySize(File storageDirectory) {
		// Files that vanish or cannot be read during the walk are only logged at debug level, so
		// the returned size may be too small.
		return FileSystemUtils.calculateDirectorySize(storageDirectory.toPath(), failedFiles -> LOGGER.debug(
				"Failed to compute the size of some files in storage directory. Computed directory size may be incorrect. This is not an issue, since files may be moved around during the computation. Failed files are: {}",
				failedFiles));
	}

	private static Optional<CentralProcessor> obtainCpuInfo(SystemInfo systemInfo) {
		try {
			CentralProcessor cpuInfo = systemInfo.getHardware().getProcessor();
			return Optional.of(cpuInfo);
		} catch (Throwable t) /* PMD Catching Throwable is intentional in this context */ {
			LOGGER.error("Error obtaining CPU information with OSHI library: {}", t, t);
			return Optional.empty();
		}
	}

	/**
	 * Uses the information from /sys/fs/cgroup if available and falls back to the parsed value from OSHI. Might return a floating point value.
	 */
	private static double determineCpuCoreCount(CentralProcessor cpuInfo) {
		if (OsUtils.isUNIX()) {

			// CFS quota divided by period (cgroups v1)
			long quota = FileUtil.getLongFromFile("/sys/fs/cgroup/cpu/cpu.cfs_quota_us");
			long period = FileUtil.getLongFromFile( "/sys/fs/cgroup/cpu/cpu.cfs_period_us");

			// A quota of -1 means unlimited in cgroups v1, so only positive values are used; e.g.
			// 150000 / 100000 gives 1.5 cores.
			if (quota > 0 && period > 0) {
				return ((double) quota / period);
			} else {
				// This is the new cpu.max call (compatible with CGroups v2)
				String cpuMax = FileUtil.getStringFromFile("/sys/fs/cgroup/cpu.max");
				// An unlimited cpu.max starts with "max" and does not match, so it falls back to
				// the OSHI core count.
				Matcher matcher = TWO_LONG_VALUES.matcher(cpuMax);
				if (matcher.matches()) {
					return ((double) Long.parseLong(matcher.group(1)) / Long.parseLong(matcher.group(2)));
				}
			}
		}

		return cpuInfo.getLogicalProcessorCount();
	}

	/**
	 * Divides the measured cpu usage ticks by the core count.
	 * This is usually outlined as percentage, e.g. 25% on a 2 core system is 0.5 CPUs.
	 * However, if we find a tick measurement of 25% on a 2 core host system, we get 2*25%=50% on the docker,
	 * meaning the measurement of 25% is actually using 0.5 CPUs. To correct this measurement, we divide
	 * by the core count we found beforehand.
	 */
	private static double determineCpuLoad(CentralProcessor cpuInfo, double coreCount, long[] previousTicks) {
		// Two-element arrays come from the cgroup path of determineCpuLoadTicks as {nanoTime,
		// usage in ns}; any other length is treated as OSHI ticks.
		if(previousTicks.length == 2) {
			// Passing null is only reachable when the cgroup files are still readable; otherwise
			// determineCpuLoadTicks would dereference it.
			long[] currentTicks = determineCpuLoadTicks(null);
			long nanoDiff = (currentTicks[0] - previousTicks[0]);
			long ticksDiff = (currentTicks[1] - previousTicks[1]);
			if (nanoDiff > 0 && ticksDiff > 0) {
				// Usage nanoseconds per wall nanosecond gives busy cores; dividing by coreCount
				// yields a 0..1 fraction, e.g. 1e9 ns used over 1e9 ns on 2 cores gives 0.5.
				return (double) ticksDiff / nanoDiff / coreCount;
			} else {
				return 0d;
			}
		} else {
			return cpuInfo.getSystemCpuLoadBetweenTicks(previousTicks);
		}
	}

	/**
	 * Returns a long array of cpu ticks.
	 * On Unix systems with cgroups it returns the current nano time and the cgroup cpu usage in nanoseconds,
	 * otherwise the tick data from OSHI.
	 */
	public static long[] determineCpuLoadTicks(SystemInfo systemInfo) {
		if (OsUtils.isUNIX()) {
			// Check for docker CPU stats, get time in nanoseconds
			long usage = FileUtil.getLongFromFile("/sys/fs/cgroup/cpu/cpuacct.usage");
			// A missing or empty v1 file reads as 0, which falls through to the v2 check.
			if (usage > 0) {
				return new long[]{System.nanoTime(), usage};
			}

			// The CGroups v2 cpu.stat file reports usage in microseconds, so we multiply it to get nanoseconds.
			Map<String, String> cpuMap =  FileUtil.getKeyValueMapFromFile("/sys/fs/cgroup/cpu.stat", " ");
			String usageString = cpuMap.get("usage_usec");
			if (usageString != null) {
				// cpu.stat reports microseconds; multiplying by 1000 keeps units consistent with
				// the v1 nanosecond counter.
				return new long[]{System.nanoTime(), Long.parseLong(usageString) * 1000};
			}
		}
		return systemInfo.getHardware().getProcessor().getSystemCpuLoadTicks();
	}


	private static long getRamInstalledMB(SystemInfo systemInfo) {
		long installedMemory = 0;
		try {
			installedMemory = checkForCgroup(systemInfo.getHardware().getMemory().getTotal(), "/sys/fs/cgroup/memory/memory.limit_in_bytes", "/sys/fs/cgroup/memory.max");
		} catch (Throwable t) /* PMD Catching Throwable is intentional in this context */ {
			LOGGER.error("Error obtaining memory information with OSHI library: {}", t, t);
		}
		return byteToMegabyte(installedMemory);
	}

	private static long getRamUsedMB(SystemInfo systemInfo) {
		long usedMemory = 0;
		try {
			usedMemory = checkForCgroup((systemInfo.getHardware().getMemory().getTotal() - systemInfo.getHardware().getMemory().getAvailable()), "/sys/fs/cgroup/memory/memory.usage_in_bytes", "/sys/fs/cgroup/memory.current");
		} catch (Throwable t) /* PMD Catching Throwable is intentional in this context */ {
			LOGGER.error("Error obtaining memory information with OSHI library: {}", t, t);
		}
		return byteToMegabyte(usedMemory);
	}

	/**
	 * We assume that a non-zero file contains a limit, hence we check all files if we have anything larger than 0
	 * but smaller than the systemValue.
	 */
	private static long checkForCgroup(long systemValue, String... cgroupFilesToCheck) {
		if(!OsUtils.isUNIX()) {
			return systemValue;
		}
		for(String cgroupFile : cgroupFilesToCheck) {
			long cgroupLimit = FileUtil.getLongFromFile(cgroupFile);
			// A limit above the system value is ignored, because unlimited cgroups report a huge
			// number; the first file with a plausible value wins.
			if(cgroupLimit > 0 && cgroupLimit <= systemValue) {
				return cgroupLimit;
			}
		}
		return systemValue;
	}

	/**
	 * Gets the available RAM in megabytes, i.e. installed minus used RAM.
	 */
	public static long getRamAvailableMB(SystemInfo systemInfo) {
		// Clamped at 0 because installed and used are read separately and may come from different
		// sources.
		return Math.max(0, getRamInstalledMB(systemInfo) - getRamUsedMB(systemInfo));
	}

	/**
	 * Traverses up the directory tree until a path exists, free space is returned for this path.
	 */
	private static long determineFreeSpaceMB(File file) throws IOException {
		// Walks up to the nearest existing ancestor so directories not created yet still report
		// their partition's free space; returns 0 if none exists.
		while(file != null) {
			if(Files.exists(file.toPath())) {
				return byteToMegabyte(Files.getFileStore(file.toPath()).getUsableSpace());
			} else {
				file = file.getParentFile();
			}
		}

		return 0;
	}

	private static long byteToMegabyte(long bytes) {
		// Integer division truncates, e.g. 1572864 bytes gives 1 MB.
		return bytes / 1024 / 1024;
	}

	/** See superclass. */
	@Override
	public String getFragmentCaption() {
		return "System Load and Free Space";
	}

	/** Sort fragments */
	@Override
	public int getFragmentOrder() {
		return 3;
	}

	/** See superclass. */
	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();

		/* System time */
		result.add(SystemInfoEntry.ofString("System time", systemTime));

		/* CPU */
		result.add(SystemInfoEntry.ofString("CPU", cpuDescription));
		result.add(SystemInfoEntry.ofString("CPU logical cores", String.valueOf(cpuCoreCount)));
		// cpuLoad is a 0..1 fraction, so it is scaled to percent for display.
		result.add(SystemInfoEntry.ofPercentage("CPU load", 100 * cpuLoad));

		/* RAM */
		result.add(SystemInfoEntry.ofString("RAM installed", convertToGB(ramInstalledMB, ByteUnit.MEBIBYTES)));
		result.add(SystemInfoEntry.ofString("RAM used", convertToGB(ramUsedMB, ByteUnit.MEBIBYTES)));
		// max(1, ...) avoids division by zero when installed RAM could not be read and is 0.
		double ramUsage = 100 * (double) ramUsedMB / Math.max(1, ramInstalledMB);
		result.add(SystemInfoEntry.ofPercentage("RAM usage", ramUsage));

		/* Working directory */
		result.addAll(listDirectoryInfo("Working directory", workingDirectory));

		/* Storage directory */
		if (storageDirectory != null) {
			result.addAll(listDirectoryInfo("Storage directory", storageDirectory));
			result.add(SystemInfoEntry.ofString("Storage directory total size", convertToGB(storageDirectorySize, ByteUnit.BYTES)));
		}

		result.addAll(listDirectoryInfo("Repository directory", repositoriesDirectory));
		result.addAll(listDirectoryInfo("Temporary directory", tempDirectory));

		return result;
	}

	private static List<SystemInfoEntry> listDirectoryInfo(String prefix, PathWithSpaceInfo pathInfo) {
		return List.of(
				SystemInfoEntry.ofString(prefix, pathInfo.path),
				SystemInfoEntry.ofString(prefix + " free space", convertToGB(pathInfo.freeMB, ByteUnit.MEBIBYTES))
		);
	}

	/**
	 * Formats the given value of the given unit as "value" GB.
	 */
	public static String convertToGB(double value, ByteUnit unit) {
		double gibibytes = unit.toGibiBytes(value);
		return SystemInfoEntry.format(gibibytes) + " GB";
	}

	/**
	 * Formats the given value of the given unit as "value" MB.
	 */
	public static String convertToMB(double value, ByteUnit unit) {
		double mebibytes = unit.toMebiBytes(value);
		return SystemInfoEntry.format(mebibytes) + " MB";
	}

	/**
	 * Path with free space info.
	 */
	@IndexValueClass
	public record PathWithSpaceInfo(
			String path,
			/** The total free space on the partition of the path in mega byte. */
			long freeMB
	) implements Serializable {
		/** Constructor. */
		private PathWithSpaceInfo(File path) throws IOException {
			// Uses the absolute path so getParentFile can walk up to the root even for relative
			// paths.
			this(
					path.getAbsolutePath(),
					determineFreeSpaceMB(path.getAbsoluteFile())
			);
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
