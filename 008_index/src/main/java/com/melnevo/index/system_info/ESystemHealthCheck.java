/*
 * Runs a fixed set of server health checks, each enum constant implementing performCheck against
 * the IndexLayer and returning a CheckResult that pairs a status with a Markdown message. The
 * constants read state from global indexes, the meta index, the license manager, operating system
 * memory or server options. They build their results through the shared error, warn and ok
 * helpers, which map to CRITICAL, WARNING and OK. The disk check also uses the public
 * getPathsToCheck. The checks share only the static thresholds and the logger, and none keeps
 * state between calls, so they can run in any order.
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
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.lang.Markdown;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

import oshi.ffm.SystemInfo;

/** Enumeration of various system health checks. */
public enum ESystemHealthCheck {
	/** Checks for the current mode of the scheduler. */
	SCHEDULER_STATE("Scheduler State") {
		@Override
		public CheckResult performCheck(IndexLayer indexLayer) throws StorageException {
			WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
			ProjectSchedulingFilter schedulingFilter = workerIndex.getSchedulingFilterAccess().get();
			ProjectSchedulingFilter.ESchedulingMode schedulingMode = schedulingFilter.getSchedulingMode();
			// Only ALL counts as normal; any other mode yields a warning that names that mode.
			if (schedulingMode != ProjectSchedulingFilter.ESchedulingMode.ALL) {
				return warn("Scheduling mode: " + schedulingMode);
			}
			return ok("Scheduling mode normal: All jobs are scheduled");
		}
	},

	/** Checks whether any critical system state is persisted. */
	SYSTEM_STATE("System State") {
		@Override
		public CheckResult performCheck(IndexLayer indexLayer) throws StorageException {
			CriticalSystemStateIndex.CriticalSystemStatus systemStatus =
					indexLayer.openGlobalIndex(CriticalSystemStateIndex.class).getStatus();
			// A null status means no critical state is stored; any stored status becomes a
			// CRITICAL result carrying its type's message.
			if (systemStatus != null) {
				return error(systemStatus.getStatusType().getMessage());
			}
			return ok("No critical system event occurred");
		}
	},

	/** Checks the remaining disk space */
	DISK("Disk") {
		@Override
		public CheckResult performCheck(IndexLayer indexLayer) throws StorageException {
			try {
				PairList<String, Path> pathsToCheck = getPathsToCheck(indexLayer);

				// Every path is tested against the critical limit before any is tested against the
				// warning limit, so a critical path later in the list still wins over a warning on
				// an earlier path.
				for (Path path : pathsToCheck.getSecondList()) {
					if (limitExceeded(CRITICAL_DISK_LEVEL_GIGABYTES, path)) {
						return error(createDiskSpaceLowMessage(CRITICAL_DISK_LEVEL_GIGABYTES,
								path) + ". Scheduling mode was set to maintenance jobs only. Refer to System > Execution status to resume.");
					}
				}

				for (Path path : pathsToCheck.getSecondList()) {
					if (limitExceeded(WARNING_DISK_LEVEL_GIGABYTES, path)) {
						return warn(createDiskSpaceLowMessage(WARNING_DISK_LEVEL_GIGABYTES, path));
					}
				}

				// This is reached only when every path has at least the absolute warning limit
				// free; the storage directory then gets a second, relative check scaled to its own
				// recorded size.
				Optional<File> storageDirectory = indexLayer.getStorageDirectory();
				if (storageDirectory.isPresent()) {
					return checkStoragePath(indexLayer, storageDirectory.get().toPath());
				}

				return diskSpaceOk();
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}

		private static String createDiskSpaceLowMessage(long criticalDiskLevelGigabytes, Path path) {
			return "Disk space for directory " + path + " is below " + criticalDiskLevelGigabytes + " GB";
		}

		private static boolean limitExceeded(long criticalDiskLevelGigabytes, Path path) throws IOException {
			// Paths that do not exist count as not exceeded, so absent optional directories are
			// skipped. The real path is used so that the file store of a symlink target is
			// measured. The limit is converted at 1073741824 bytes per GB: a limit of 2 becomes
			// 2147483648 bytes, so 1.5 GiB usable space exceeds it.
			return Files.exists(path) && Files.exists(path.toRealPath()) && Files.getFileStore(path.toRealPath()).getUsableSpace() < criticalDiskLevelGigabytes * 1073741824;
		}

		private static CheckResult checkStoragePath(IndexLayer indexLayer, Path storagePath) throws IOException,
				StorageException {
			SystemInfoIndex systemInfoIndex = indexLayer.openGlobalIndex(SystemInfoIndex.class);
			// The first SystemLoadFragment among the valid fragments supplies the recorded storage
			// directory size.
			Optional<SystemInfoFragmentBase> systemLoadFragment =
					systemInfoIndex.getAllValidFragments().stream().filter(fragment -> fragment instanceof SystemLoadFragment).findFirst();
			if (systemLoadFragment.isPresent()) {
				long storageDirectorySize =
						CCSMAssert.checkedCast(systemLoadFragment.get(), SystemLoadFragment.class).getStorageDirectorySize();
				// Each threshold is a percentage of the storage directory size, taken in bytes
				// before converting to GiB. For example, a 200 GiB store gives a 10 GiB critical
				// limit (5%) and a 20 GiB warning limit (10%), so 15 GiB of usable space yields a
				// warning.
				long criticalThreshold = ByteUnit.BYTES.toGibiBytes(storageDirectorySize * CRITICAL_DISK_LEVEL_PERCENTAGE / 100);
				if (limitExceeded(criticalThreshold, storagePath)) {
					return error(createDiskSpaceLowMessage(criticalThreshold, storagePath));
				}
				long warningThreshold = ByteUnit.BYTES.toGibiBytes(storageDirectorySize * WARNING_DISK_LEVEL_PERCENTAGE / 100);
				if (limitExceeded(warningThreshold, storagePath)) {
					return warn(createDiskSpaceLowMessage(warningThreshold, storagePath));
				}
			} else {
				// Without the fragment the relative check cannot run; the problem is only logged,
				// and the disk check still reports ok.
				LOGGER.error("No SystemLoadFragment found in system info index");
			}
			return diskSpaceOk();
		}

		private static @NonNull CheckResult diskSpaceOk() {
			return ok("Disk space is ok");
		}
	},

	/** Checks whether the memory settings are set correctly */
	MEMORY_SETTINGS("Memory Settings") {
		@Override
		public CheckResult performCheck(IndexLayer indexLayer) {
			// When this feature toggle is enabled, the check passes without reading any system or
			// JVM memory.
			if (EFeatureToggle.DISABLE_MEMORY_CHECK.isEnabled()) {
				return ok(MESSAGE_OK);
			}
			JavaSystemInfoFragment javaFragment = new JavaSystemInfoFragment();
			SystemInfo systemInfo = new SystemInfo();
			long freeMemoryOnSystem = SystemLoadFragment.getRamAvailableMB(systemInfo);
			// This is the difference between the maximum and the current heap, i.e. how much the
			// heap can still grow. If it exceeds the RAM reported free, for example 6000 against
			// 4000, a warning is returned.
			long freeMemoryToAllocateInJvm = javaFragment.getMaxMemory() - javaFragment.getTotalMemory();
			if (freeMemoryToAllocateInJvm > freeMemoryOnSystem) {
				return warn("Current JVM configuration (-Xmx) might lead to an Out of Memory error." +
						" Decrease the configured heap size or increase the available RAM.");
			}
			return ok(MESSAGE_OK);
		}

		@Markdown
		private static final String MESSAGE_OK = "Memory settings are ok";
	},

	/** Checks whether the license is still valid. */
	LICENSE("License") {
		@Override
		public CheckResult performCheck(IndexLayer indexLayer) {
			License license = LicenseManager.getInstance().getLicense();
			// A missing license is critical; it is checked first so that the later calls never
			// dereference null.
			if (license == null) {
				return error("No valid license found!");
			}

			LocalDate now = DateTimeUtils.withClock(LocalDate::now);
			// Only dates strictly after validTo count as expired, so the last valid day itself
			// goes on to the later checks.
			if (now.isAfter(license.getValidTo())) {
				return error("License expired!");
			}

			if (license.getExpiresSoon()) {
				// Adding one to daysLeft makes the message an upper bound: 5 days left produces
				// "less than 6 days".
				return warn("License will expire in less than " + (license.daysLeft() + 1) + " days");
			}

			return ok("Valid license found with " + license.daysLeft() + " days left");
		}
	},
	/**
	 * Reads the certificate end date stored as a long under
	 * SERVER_CERTIFICATE_VALID_DATE_META_INDEX_KEY and grades the days left until then.
	 */
	SERVER_CERTIFICATE(
			"Server Certificate") {
		@Override
		public CheckResult performCheck(IndexLayer indexLayer) throws StorageException {
			Optional<Long> serverCertificateValidDate =
					indexLayer.openMetaIndex().getLongValue(SERVER_CERTIFICATE_VALID_DATE_META_INDEX_KEY);
			if (serverCertificateValidDate.isPresent()) {
				long validDays = DateTimeUtils.diff(DateTimeUtils.now(),
						DateTimeUtils.atZone(serverCertificateValidDate.get()).toInstant(), TimeUnit.DAYS);
				// Up to 30 days is critical, 31 to 60 days is a warning, and more than 60 is ok;
				// for example, 45 days gives a warning.
				if (validDays <= 30) {
					return error(createServerCertificateExpirationMessage(validDays));
				} else if (validDays <= 60) {
					return warn(createServerCertificateExpirationMessage(validDays));
				} else {
					return ok("Server certificate valid for " + validDays + " days");
				}
			} else {
				return ok("No server certificate available (HTTP mode)");
			}
		}
	},
	/**
	 * Grades the certificate of each configured SAML identity provider and merges the results into
	 * one, whose status is the worst single status and whose message lists every provider.
	 */
	SAML_CERTIFICATES("SAML Certificates") {

		// A certificate with less than this time remaining is graded WARNING; one that has already
		// expired is CRITICAL.
		private static final Duration WARNING_LIMIT = Duration.ofDays(30);

		@Override
		public CheckResult performCheck(IndexLayer indexLayer) throws StorageException {
			Map<String, SamlAuthenticationOption> samlOptions = getSamlAuthenticationOptions(indexLayer);
			if (samlOptions.isEmpty()) {
				return ok("No SAML Identity Provider available");
			}

			EHealthCheckStatus combinedHealthStatus = EHealthCheckStatus.OK;
			List<String> messages = new ArrayList<>();

			// Sorting the names keeps the joined message in a stable order, e.g. "a: ...; b: ...".
			for (String samlOptionName : CollectionUtils.sort(samlOptions.keySet())) {
				SamlAuthenticationOption samlOption = samlOptions.get(samlOptionName);
				Pair<EHealthCheckStatus, String> samlCheckResult = performCheckForSamlCertificate(samlOption);

				EHealthCheckStatus samlCheckStatus = samlCheckResult.getFirst();
				// Keeps whichever status comes later in EHealthCheckStatus declaration order, so
				// the combined status can only rise during the loop.
				if (samlCheckStatus.compareTo(combinedHealthStatus) > 0) {
					combinedHealthStatus = samlCheckStatus;
				}

				messages.add(StringUtils.stripPrefix(samlOptionName, "/") + ": " + samlCheckResult.getSecond());
			}

			return new CheckResult(combinedHealthStatus, String.join("; ", messages));
		}

		private static Map<String, SamlAuthenticationOption> getSamlAuthenticationOptions(IndexLayer indexLayer) throws StorageException {
			ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);

			String optionNamePrefix = ESsoAuthenticatorType.SAML.getOptionId();
			Map<String, IOption> options =
					ServerOptionRegistry.getInstance().getServerOptions(optionNamePrefix, serverOptionIndex);

			Map<String, SamlAuthenticationOption> samlOptions = new HashMap<>();

			for (Map.Entry<String, IOption> optionEntry : options.entrySet()) {
				if (optionEntry.getValue() instanceof SamlAuthenticationOption samlAuthenticationOption &&
						!optionEntry.getKey().equals(optionNamePrefix)) {
					samlOptions.put(optionEntry.getKey(), samlAuthenticationOption);
				}
			}
			return samlOptions;
		}

		private static Pair<EHealthCheckStatus, String> performCheckForSamlCertificate(SamlAuthenticationOption samlOption) {
			Optional<X509Certificate> x509Certificate =
					samlOption.getCertificate().map(SamlUtils::parseCertificateFromBytes);
			// An option without a certificate counts as OK rather than as a failure.
			if (x509Certificate.isEmpty()) {
				return new Pair<>(EHealthCheckStatus.OK, "no certificate available");
			}
			Instant certificateValidEnd = x509Certificate.get().getNotAfter().toInstant();
			Duration remainingDuration = Duration.between(DateTimeUtils.now(), certificateValidEnd);
			// A negative duration means the end date has passed; its absolute value is shown as
			// the time since expiry.
			if (remainingDuration.isNegative()) {
				return new Pair<>(EHealthCheckStatus.CRITICAL,
						"certificate expired " + remainingTime(remainingDuration.abs()) + " ago");
			}
			String message = "certificate will expire in " + remainingTime(remainingDuration);
			EHealthCheckStatus status = EHealthCheckStatus.OK;
			// The comparison is strictly less than: 29 days left gives WARNING, while exactly 30
			// days stays OK.
			if (remainingDuration.compareTo(WARNING_LIMIT) < 0) {
				status = EHealthCheckStatus.WARNING;
			}

			return new Pair<>(status, message);
		}

		private static @NonNull String remainingTime(Duration remainingDuration) {
			// Picks the largest unit with a nonzero whole count, truncating the rest: 45 minutes
			// prints "45 minutes", 90 minutes prints "1 hours", and 36 hours prints "1 days".
			if (remainingDuration.toHours() == 0) {
				return remainingDuration.toMinutes() + " minutes";
			} else if (remainingDuration.toDays() == 0) {
				return remainingDuration.toHours() + " hours";
			} else {
				return remainingDuration.toDays() + " days";
			}
		}
	};

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * These absolute usable-space limits in GB apply to every checked path; the PERCENTAGE
	 * constants instead scale with the recorded storage directory size.
	 */
	private static final long CRITICAL_DISK_LEVEL_GIGABYTES = 1;
	private static final long WARNING_DISK_LEVEL_GIGABYTES = 2;
	private static final long CRITICAL_DISK_LEVEL_PERCENTAGE = 5;
	private static final long WARNING_DISK_LEVEL_PERCENTAGE = 10;

	public static final String SERVER_CERTIFICATE_VALID_DATE_META_INDEX_KEY = "server-certificate-valid-date";

	private static String createServerCertificateExpirationMessage(long validDays) {
		return "Server certificate expires in " + validDays + " days";
	}

	/**
	 * The display name passed per constant and returned by getReadableName.
	 */
	private final String readableName;

	ESystemHealthCheck(String readableName) {
		this.readableName = readableName;
	}

	public String getReadableName() {
		return readableName;
	}

	/** Performs the given check on the provided indexes. */
	public abstract CheckResult performCheck(IndexLayer indexLayer) throws StorageException;

	private static CheckResult error(@Markdown String message) {
		return new CheckResult(EHealthCheckStatus.CRITICAL, message);
	}

	private static CheckResult warn(@Markdown String message) {
		return new CheckResult(EHealthCheckStatus.WARNING, message);
	}

	private static CheckResult ok(@Markdown String message) {
		return new CheckResult(EHealthCheckStatus.OK, message);
	}

	/**
	 * Result of a health check.
	 *
	 * @param message The message content of the check result.
	 */
	public record CheckResult(EHealthCheckStatus status, @Markdown String message) {
		/**
		 * The compact constructor rejects a null status or message with a NullPointerException, so
		 * every result carries both.
		 */
		public CheckResult {
			Objects.requireNonNull(status, "status");
			Objects.requireNonNull(message, "message");
		}

		/** Message for the health check formatted as markdown. */
		@Override
		@Markdown
		public String message() {
			return message;
		}
	}

	/** Get all paths to check for disk space issues */
	public static PairList<String, Path> getPathsToCheck(IndexLayer indexLayer) throws StorageException {
		// Pairs a label with each path; DISK reads only the paths, in this insertion order.
		// Working, repositories and temp are always added, while installation and storage are
		// added only when present.
		PairList<String, Path> pathsToCheck = new PairList<>();
		pathsToCheck.add("working", FileSystemUtils.getJvmWorkingDirOrTempForDevMode().toPath());
		MelnevoInstallationUtils.getInstallationDirectory().ifPresent(directory -> pathsToCheck.add("installation",
				directory));
		indexLayer.getStorageDirectory().ifPresent(directory -> pathsToCheck.add("storage", directory.toPath()));
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		pathsToCheck.add("repositories",
				RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex));
		pathsToCheck.add("temp", FileSystemUtils.getTmpDir().toPath());
		return pathsToCheck;
	}
}
