/*
 * Copies one SystemLoadFragment into four gauges: CPU core count, CPU load, RAM, and free
 * directory space. The gauges are created and registered once, when the class is initialized.
 * Every series is labelled with the fragment's process id, so several processes can report side by
 * side. Megabyte values are converted to bytes before they are set. Each collect call overwrites
 * the previous values for the same process id.
 */
package com.melnevo.index.monitoring.prometheus;

import com.melnevo.index.system_info.SystemLoadFragment;

import io.prometheus.metrics.core.datapoints.GaugeDataPoint;
import io.prometheus.metrics.core.metrics.Gauge;
import io.prometheus.metrics.model.snapshots.Unit;

import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * Collects system load information to be sent to the Prometheus exporter.
 */
public class SystemLoadMetricsCollector {

	/**
	 * Shared first label of all four gauges, filled with the fragment's process id.
	 */
	private static final String PROCESS_LABEL = "process";

	/**
	 * Not instantiable; all state is in the static gauges.
	 */
	private SystemLoadMetricsCollector() {
	}

	/**
	 * Registered during static initialization, so the registration happens once per class load.
	 */
	private static final Gauge CPU_CORE_COUNT = Gauge.builder()
			.name("cpu_core").help("Number of CPU cores.")
			.labelNames(PROCESS_LABEL)
			.register();

	private static final Gauge CPU_LOAD = Gauge.builder()
			.name("cpu_load_ratio").help("CPU load in %")
			.labelNames(PROCESS_LABEL)
			.unit(Unit.RATIO)
			.register();

	/**
	 * The "type" label separates total from used RAM for the same process.
	 */
	private static final Gauge RAM = Gauge.builder()
			.name("ram").help("Metrics about the system RAM in bytes")
			.labelNames(PROCESS_LABEL, "type")
			.unit(Unit.BYTES)
			.register();

	/**
	 * The "directory" label names which directory the free-space value belongs to.
	 */
	private static final Gauge DIRECTORY = Gauge.builder()
			.name("directory_space_bytes").help("Metrics about various directories in bytes.")
			.labelNames(PROCESS_LABEL, "directory")
			.unit(Unit.BYTES)
			.register();

	/** Collects system load information to be sent to the Prometheus exporter. */
	public static void collect(SystemLoadFragment systemLoadFragment) {
		// Core count and CPU load are set as they come from the fragment, without conversion.
		CPU_CORE_COUNT.labelValues(systemLoadFragment.getProcessId()).set(systemLoadFragment.getCpuCoreCount());
		CPU_LOAD.labelValues(systemLoadFragment.getProcessId()).set(systemLoadFragment.getCpuLoad());

		// ByteUnit.MEBIBYTES multiplies by 1,048,576, so a fragment reporting 2048 MB installed
		// gives 2,147,483,648 bytes.
		RAM.labelValues(systemLoadFragment.getProcessId(), "total")
				.set(ByteUnit.MEBIBYTES.toBytes(systemLoadFragment.getRamInstalledMB()));
		RAM.labelValues(systemLoadFragment.getProcessId(), "used")
				.set(ByteUnit.MEBIBYTES.toBytes(systemLoadFragment.getRamUsedMB()));

		// Directory series record free space, not total size.
		DIRECTORY.labelValues(systemLoadFragment.getProcessId(), "working_directory")
				.set(ByteUnit.MEBIBYTES.toBytes(systemLoadFragment.getWorkingDirectory().freeMB()));

		SystemLoadFragment.PathWithSpaceInfo storageDirectory = systemLoadFragment.getStorageDirectory();
		// Without a storage directory no series is set on this call, so a value set earlier for
		// the same process keeps its last value.
		if (storageDirectory != null) {
			DIRECTORY.labelValues(systemLoadFragment.getProcessId(), "storage_directory")
					.set(ByteUnit.MEBIBYTES.toBytes(storageDirectory.freeMB()));
		}

		DIRECTORY.labelValues(systemLoadFragment.getProcessId(), "repositories_directory")
				.set(ByteUnit.MEBIBYTES.toBytes(systemLoadFragment.getRepositoriesDirectory().freeMB()));
		DIRECTORY.labelValues(systemLoadFragment.getProcessId(), "temp_directory")
				.set(ByteUnit.MEBIBYTES.toBytes(systemLoadFragment.getTempDirectory().freeMB()));
	}
}
