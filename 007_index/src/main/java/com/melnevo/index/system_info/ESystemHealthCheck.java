/*
 * Defines the server health checks, each as an enum constant that overrides performCheck. A check
 * reads state from the IndexLayer's global and meta indexes, from the license manager or from the
 * running JVM and operating system. It returns a status/message pair built by the shared error,
 * warn and ok helpers. The disk check walks the paths from getPathsToCheck and then applies
 * thresholds relative to the storage directory size, which it reads from the system info index.
 * The SAML check merges per-provider results by using the declaration order OK < WARNING <
 * CRITICAL of EHealthCheckStatus.
 */
package com.melnevo.index.system_info;

import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.authenticate.saml.SamlUtils;
import com.melnevo.core.index.CriticalSystemStateIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.license.License;
import com.melnevo.core.license.LicenseManager;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

import oshi.SystemInfo;

/**
 * Enumeration of all health checks performed for the Melnevo Installation.
 */
public enum ESystemHealthCheck {
	/**
	 * Any scheduling mode other than ALL yields a warning, and the message names that mode.
	 */
	SCHEDULER_STATE("Scheduler State") {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) throws StorageException {
			WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
			// The scheduling filter is held behind an accessor and is fetched at check time, so
			// each call sees the current mode.
			ProjectSchedulingFilter projectSchedulingFilter = workerIndex.getSchedulingFilterAccess().get();
			ProjectSchedulingFilter.ESchedulingMode schedulingMode = projectSchedulingFilter.getSchedulingMode();

			if (schedulingMode != ProjectSchedulingFilter.ESchedulingMode.ALL) {
				return warn("Scheduling mode: " + schedulingMode);
			} else {
				return ok("Scheduling mode normal: All jobs are scheduled");
			}
		}
	},
	/**
	 * A null status means no critical event is stored. Otherwise the message of the stored status
	 * type is reported as CRITICAL.
	 */
	SYSTEM_STATE("System State") {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) throws StorageException {
			CriticalSystemStateIndex.CriticalSystemStatus criticalSystemStatus = indexLayer
					.openGlobalIndex(CriticalSystemStateIndex.class).getStatus();

			if (criticalSystemStatus != null) {
				return error(criticalSystemStatus.getStatusType().getMessage());
			} else {
				return ok("No critical system event occurred");
			}
		}
	},
	/**
	 * Runs three stages in order: the absolute 1 GB critical limit over all paths, then the 2 GB
	 * warning limit over all paths, then limits relative to the storage directory size.
	 */
	DISK("Disk") {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) throws StorageException {
			try {
				PairList<String, Path> pathsToCheck = getPathsToCheck(indexLayer);
				// All paths are scanned for the critical limit before any is scanned for the
				// warning limit. Without this, an earlier path at the warning level would hide a
				// later path at the critical level.
				for (Path path : pathsToCheck.extractSecondList()) {
					if (limitExceeded(CRITICAL_DISK_LEVEL_GIGABYTES, path)) {
						return error(createDiskSpaceLowMessage(CRITICAL_DISK_LEVEL_GIGABYTES, path)
								+ ". Scheduling mode was set to maintenance jobs only. "
								+ "Refer to System > Execution status to resume.");
					}
				}

				for (Path path : pathsToCheck.extractSecondList()) {
					if (limitExceeded(WARNING_DISK_LEVEL_GIGABYTES, path)) {
						return warn(createDiskSpaceLowMessage(WARNING_DISK_LEVEL_GIGABYTES, path));
					}
				}

				// The relative check runs only when a storage directory is configured. Otherwise
				// the absolute checks alone decide.
				Optional<File> storageDirectory = indexLayer.getStorageDirectory();
				if (storageDirectory.isPresent()) {
					return checkStoragePath(indexLayer, storageDirectory.get().toPath());
				} else {
					return diskSpaceOk();
				}

			} catch (IOException e) {
				// Wraps the IOException so the method keeps the StorageException signature
				// declared by performCheck.
				throw new StorageException(e);
			}
		}

		private static String createDiskSpaceLowMessage(long criticalDiskLevelGigabytes, Path path) {
			return "Disk space for directory " + path + " is below " + criticalDiskLevelGigabytes + " GB";
		}

		/**
		 * Returns true if the usable space at the given path is below the given Gigabyte-limit.
		 */
		private static boolean limitExceeded(long criticalDiskLevelGigabytes, Path path) throws IOException {
			// A path that does not exist never counts as exceeded. The real path is used to find
			// the file store behind symbolic links. The limit is converted to bytes, so 1 GB
			// becomes 1,073,741,824 bytes.
			return Files.exists(path) && Files.exists(path.toRealPath())
					&& Files.getFileStore(path.toRealPath()).getUsableSpace() < criticalDiskLevelGigabytes * 1024 * 1024
							* 1024;
		}

		/**
		 * Checks the free space at the storage path against thresholds relative to the storage directory size.
		 */
		private static Pair<EHealthCheckStatus, String> checkStoragePath(IndexLayer indexLayer,
				Path storagePath)
				throws IOException, StorageException {
			// Only the first SystemLoadFragment among the valid fragments supplies the storage
			// directory size.
			Optional<SystemInfoFragmentBase> systemLoadFragment = indexLayer.openGlobalIndex(SystemInfoIndex.class)
					.getAllValidFragments()
					.stream()
					.filter(fragment -> fragment instanceof SystemLoadFragment)
					.findFirst();
			if (systemLoadFragment.isPresent()) {
				long storageDirectorySize = CCSMAssert.checkedCast(systemLoadFragment.get(),
						SystemLoadFragment.class).getStorageDirectorySize();
				// The critical limit is 5% of the storage directory size, as a long in gibibytes.
				// For a 300 GiB directory this is 15 GiB, and the warning limit is 30 GiB. A limit
				// of 0 is never exceeded, because usable space cannot be negative.
				long criticalThreshold = ByteUnit.BYTES.toGibiBytes(storageDirectorySize * CRITICAL_DISK_LEVEL_PERCENTAGE / 100);
				if (limitExceeded(criticalThreshold, storagePath)) {
					return error(createDiskSpaceLowMessage(criticalThreshold, storagePath));
				} else {
					long warningThreshold = ByteUnit.BYTES.toGibiBytes(storageDirectorySize * WARNING_DISK_LEVEL_PERCENTAGE / 100);
					if (limitExceeded(warningThreshold, storagePath)) {
						return warn(createDiskSpaceLowMessage(warningThreshold, storagePath));
					}
				}
			} else {
				// With no load fragment the relative check is skipped, and the method still
				// reports the disk as ok.
				LOGGER.error("No SystemLoadFragment found in system info index");
			}
			return diskSpaceOk();
		}

		private static @NonNull Pair<EHealthCheckStatus, String> diskSpaceOk() {
			return ok("Disk space is ok");
		}
	},
	/**
	 * Compares the heap the JVM may still grow by (max minus total, in MiB) with the available
	 * RAM. For example, max 8192 and total 2048 leave 6144 MiB, which warns if only 4000 MiB of
	 * RAM is free.
	 */
	MEMORY_SETTINGS("Memory Settings") {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) {
			// A new fragment captures the JVM memory figures at this moment, so each check uses
			// current values.
			JavaSystemInfoFragment javaSystemInfoFragment = new JavaSystemInfoFragment();
			SystemInfo systemInfo = new SystemInfo();
			long ramAvailableMb = SystemLoadFragment.getRamAvailableMB(systemInfo);
			long memoryAllocatableByJvm = javaSystemInfoFragment.getMaxMemory()
					- javaSystemInfoFragment.getTotalMemory();
			if (memoryAllocatableByJvm > ramAvailableMb) {
				return warn("Current JVM configuration (-Xmx) might lead to an Out of Memory error. "
						+ "Decrease the configured heap size or increase the available RAM.");
			} else {
				return ok("Memory settings are ok");
			}
		}
	},
	LICENSE("License") {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) {
			License license = LicenseManager.getInstance().getLicense();
			// A missing license is reported as critical before any date check.
			if (license == null) {
				return error("No valid license found!");
			}

			LocalDate today = DateTimeUtils.withClock(LocalDate::now);
			// Only dates after validTo count as expired, so the validTo day itself still passes on
			// to the expiring-soon test.
			if (today.isAfter(license.getValidTo())) {
				return error("License expired!");
			} else if (license.getExpiresSoon()) {
				// One is added to the remaining days, so with 6 days left the message reads "less
				// than 7 days".
				return warn("License will expire in less than " + (license.daysLeft() + 1) + " days");
			} else {
				return ok("Valid license found with " + license.daysLeft() + " days left");
			}
		}
	},
	SERVER_CERTIFICATE("Server Certificate") {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) throws StorageException {
			// The certificate's validity end is stored as a long in the meta index under
			// SERVER_CERTIFICATE_VALID_DATE_META_INDEX_KEY. When it is absent, the server is taken
			// to run without a certificate.
			Optional<Long> serverCertificateValidDate = indexLayer.openMetaIndex()
					.getLongValue(SERVER_CERTIFICATE_VALID_DATE_META_INDEX_KEY);
			if (serverCertificateValidDate.isPresent()) {
				long validDays = DateTimeUtils.diff(
						DateTimeUtils.now(),
						DateTimeUtils.atZone(serverCertificateValidDate.get())
								.toInstant(),
						TimeUnit.DAYS);
				// At 30 or fewer days left, including negative values after expiry, the result is
				// CRITICAL. From 31 to 60 days it is WARNING, and above 60 days it is OK.
				if (validDays <= 30) {
					return error(createServerCertificateExpirationMessage(validDays));
				} else if (validDays <= 60) {
					return warn(createServerCertificateExpirationMessage(validDays));
				} else {
					return ok("Server certificate valid for " + validDays + " days");
				}
			}
			return ok("No server certificate available (HTTP mode)");
		}
	},
	/**
	 * Checks the certificate of each SAML identity provider in sorted name order and reports the
	 * worst status, with one message per provider joined by "; ".
	 */
	SAML_CERTIFICATES("SAML Certificates") {
		private static final Duration WARNING_LIMIT = Duration.ofDays(30);

		@Override
		public Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) throws StorageException {
			Map<String, SamlAuthenticationOption> samlOptions = getSamlAuthenticationOptions(indexLayer);
			if (samlOptions.isEmpty()) {
				return ok("No SAML Identity Provider available");
			}

			EHealthCheckStatus combinedHealthStatus = EHealthCheckStatus.OK;
			List<String> messages = new ArrayList<>();

			for (String samlOptionName : CollectionUtils.sort(samlOptions.keySet())) {
				SamlAuthenticationOption samlOption = samlOptions.get(samlOptionName);
				Pair<EHealthCheckStatus, String> samlCheckResult = performCheckForSamlCertificate(samlOption);
				EHealthCheckStatus samlCheckStatus = samlCheckResult.getFirst();
				// Enum compareTo follows declaration order, so the combined status only escalates.
				// OK, then WARNING, then OK ends as WARNING.
				if (samlCheckStatus.compareTo(combinedHealthStatus) > 0) {
					combinedHealthStatus = samlCheckStatus;
				}
				// A leading "/" is removed from the option name for display.
				messages.add(StringUtils.stripPrefix(samlOptionName, "/")
						+ ": " + samlCheckResult.getSecond());
			}

			return new Pair<>(combinedHealthStatus, String.join("; ", messages));
		}

		private static Map<String, SamlAuthenticationOption> getSamlAuthenticationOptions(IndexLayer indexLayer)
				throws StorageException {
			ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
			String optionNamePrefix = ESsoAuthenticatorType.SAML.getOptionId();
			Map<String, IOption> options = ServerOptionRegistry.getInstance().getServerOptions(optionNamePrefix,
					serverOptionIndex);

			// The option whose name is exactly the prefix is skipped, only the provider-specific options are kept
			Map<String, SamlAuthenticationOption> samlOptions = new HashMap<>();
			for (Map.Entry<String, IOption> optionEntry : options.entrySet()) {
				if (optionEntry.getValue() instanceof SamlAuthenticationOption
						&& !optionEntry.getKey().equals(optionNamePrefix)) {
					samlOptions.put(optionEntry.getKey(), (SamlAuthenticationOption) optionEntry.getValue());
				}
			}

			return samlOptions;
		}

		private static Pair<EHealthCheckStatus, String> performCheckForSamlCertificate(
				SamlAuthenticationOption samlOption) {
			// The stored certificate bytes are parsed. A provider without a certificate counts as
			// OK.
			Optional<X509Certificate> x509Certificate = samlOption.getCertificate()
					.map(SamlUtils::parseCertificateFromBytes);

			if (x509Certificate.isEmpty()) {
				return new Pair<>(EHealthCheckStatus.OK, "no certificate available");
			}

			Instant certificateValidEnd = x509Certificate.get().getNotAfter().toInstant();
			Duration remainingDuration = Duration.between(DateTimeUtils.now(), certificateValidEnd);
			// A negative duration means the certificate has already expired. Its absolute value is
			// shown as the time since expiry.
			if (remainingDuration.isNegative()) {
				return new Pair<>(EHealthCheckStatus.CRITICAL,
						"certificate expired " + remainingTime(remainingDuration.abs()) + " ago");
			}

			String message = "certificate will expire in " + remainingTime(remainingDuration);
			EHealthCheckStatus status = EHealthCheckStatus.OK;
			// The comparison is strict, so exactly 30 days remaining is still OK.
			if (remainingDuration.compareTo(WARNING_LIMIT) < 0) {
				status = EHealthCheckStatus.WARNING;
			}

			return new Pair<>(status, message);
		}

		// The Duration conversions truncate. 59 minutes gives "59 minutes", 90 minutes gives "1
		// hours", and 25 hours gives "1 days".
		private static @NonNull String remainingTime(Duration remainingDuration) {
			if (remainingDuration.toHours() == 0) {
				return remainingDuration.toMinutes() + " minutes";
			} else if (remainingDuration.toDays() == 0) {
				return remainingDuration.toHours() + " hours";
			} else {
				return remainingDuration.toDays() + " days";
			}
		}
	},
	;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The absolute limits are in gigabytes and are used by limitExceeded. The percentage limits
	 * are taken from the storage directory size.
	 */
	private static final long CRITICAL_DISK_LEVEL_GIGABYTES = 1;
	private static final long WARNING_DISK_LEVEL_GIGABYTES = 2;
	private static final long CRITICAL_DISK_LEVEL_PERCENTAGE = 5;
	private static final long WARNING_DISK_LEVEL_PERCENTAGE = 10;

	/** Key used to persist the validity dates of the server certificate. */
	public static final String SERVER_CERTIFICATE_VALID_DATE_META_INDEX_KEY = "server-certificate-valid-date";

	private static String createServerCertificateExpirationMessage(long validDays) {
		return "Server certificate expires in " + validDays + " days";
	}

	/**
	 * A label for display, fixed per constant by the constructor.
	 */
	private final String readableName;

	ESystemHealthCheck(String readableName) {
		this.readableName = readableName;
	}

	public String getReadableName() {
		return readableName;
	}

	/**
	 * Performs the check and returns its status together with a message.
	 */
	public abstract Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) throws StorageException;

	/**
	 * Failed checks map to CRITICAL. No separate error status exists.
	 */
	private static Pair<EHealthCheckStatus, String> error(String message) {
		return new Pair<>(EHealthCheckStatus.CRITICAL, message);
	}

	private static Pair<EHealthCheckStatus, String> warn(String message) {
		return new Pair<>(EHealthCheckStatus.WARNING, message);
	}

	private static Pair<EHealthCheckStatus, String> ok(String message) {
		return new Pair<>(EHealthCheckStatus.OK, message);
	}

	/**
	 * Returns the list of paths for the disk check (a list of {storageKey, path} pairs)
	 */
	public static PairList<String, Path> getPathsToCheck(IndexLayer indexLayer) throws StorageException {
		// Builds the paths in the order working, installation (if known), storage (if configured),
		// repositories, temp. The disk check scans them in this order and reports the first path
		// over a limit. The keys label each path.
		PairList<String, Path> pathsToCheck = new PairList<>();
		pathsToCheck.add("working",
				FileSystemUtils.getJvmWorkingDirOrTempForDevMode().toPath());
		MelnevoInstallationUtils.getInstallationDirectory().ifPresent(
				directory -> pathsToCheck.add("installation", directory));

		indexLayer.getStorageDirectory()
				.ifPresent(directory -> pathsToCheck.add("storage", directory.toPath()));

		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		pathsToCheck.add("repositories", RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex));
		pathsToCheck.add("temp", FileSystemUtils.getTmpDir().toPath());
		return pathsToCheck;
	}

}
