package com.melnevo.index.backup;

import com.melnevo.core.config.InstanceConfiguration;

import java.net.URI;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Represents the backup that is currently created by the {@link IBackupTarget}. It contains identifying information
 * about the backup location.
 */
public class BackupLocationInfo {

	/**
	 * The {@link DateTimeFormatter} used to format timestamps in backup file names.
	 */
	public static final DateTimeFormatter BACKUP_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

	/** The instance configuration of the current instance. */
	private final InstanceConfiguration instanceConfiguration;

	/** The output URI (path, url, etc) of the backup. */
	private final String outputUri;

	/**
	 * The prefix up to the point of the current timestamp. This can be used to identify that a backup belongs to this
	 * location. For example if the output target in the backup option is
	 * <code>s3+http://minio:9000/backups/%h-%t.zip</code>,
	 * <code>s3+http://minio:9000/backups/%h-</code> (with the host name resolved) can be used to identify backups
	 * created from the same host.
	 */
	private final String backupIdentifierPrefix;

	/**
	 * The suffix after the point of the current timestamp. This can be used to identify the Melnevo instance that
	 * created a backup.
	 */
	private final String backupIdentifierSuffix;

	/**
	 * @param instanceConfiguration The instance configuration of the current instance. This is needed to resolve the
	 *                              instance specific variable in the storageLocation parameter.
	 * @param storageLocation       The location on the disk or server to create the backup at. The instance specific
	 *                              variables and the backup timestamp string of the form <code>%t</code> are resolved
	 *                              by this {@link BackupLocationInfo}.
	 * @param now                   The {@link ZonedDateTime} of when the backup is started that is used to extract the
	 *                              timestamp from for the {@link #outputUri} field.
	 */
	public BackupLocationInfo(InstanceConfiguration instanceConfiguration, String storageLocation, ZonedDateTime now) {
		this.instanceConfiguration = instanceConfiguration;
		String instanceSpecificUri = getInstanceSpecificOutputUri(storageLocation);
		// The limit of -1 keeps trailing empty parts, so a location ending in %t still splits into
		// two parts with an empty suffix.
		String[] parts = instanceSpecificUri.split("%t", -1);
		// Without %t the whole URI is the prefix and the suffix is empty, so every identifier ends
		// with it.
		if (parts.length == 1) {
			backupIdentifierPrefix = instanceSpecificUri;
			backupIdentifierSuffix = "";
		} else {
			CCSMAssert.isTrue(parts.length == 2, "Expected exactly one timestamp placeholder.");
			backupIdentifierPrefix = parts[0];
			backupIdentifierSuffix = parts[1];
		}
		// Every %t is replaced, but the assertion above allows only one.
		outputUri = instanceSpecificUri.replaceAll("%t", now.format(BACKUP_DATE_TIME_FORMATTER));
	}

	/**
	 * Replaces all instance specific variables in the given outputPath and returns an instance specific URI.
	 */
	private String getInstanceSpecificOutputUri(String outputPath) {
		CCSMAssert.isFalse(StringUtils.isEmpty(outputPath), "Storage location of backup in option may not be empty!");
		// replaceAll treats the replacement as a regex replacement string, so a '$' or '\' in the
		// substituted value is interpreted rather than inserted literally.
		outputPath = outputPath.replaceAll("%h", SystemUtils.getHostName());
		outputPath = outputPath.replaceAll("%p", getConfiguredPort());
		// The instance name and URL prefix are sanitized because they become part of a file or
		// object path; the host name and port are inserted as is.
		outputPath = outputPath.replaceAll("%i", sanitizePathPart(instanceConfiguration.getInstanceName()));
		outputPath = outputPath.replaceAll("%u", sanitizePathPart(instanceConfiguration.getUrlPrefix()));
		return outputPath;
	}

	private String getConfiguredPort() {
		// The HTTPS port takes precedence; with neither port configured, %p becomes "0".
		int port = instanceConfiguration.getHttpsPort().orElseGet(
				() -> instanceConfiguration.getHttpPort().orElse(0));
		return Integer.toString(port);
	}

	/**
	 * Replaces all characters that are not alphanumeric, a dash or an underscore with an underscore.
	 */
	private static @NonNull String sanitizePathPart(@Nullable String part) {
		if (StringUtils.isEmpty(part)) {
			return "";
		}
		return part.replaceAll("[^a-zA-Z0-9_-]", "_");
	}

	public boolean isBackupsOfCurrentMelnevoInstance(BackupInfo backupInfo) {
		String backupIdentifier = FileSystemUtils.normalizeSeparators(backupInfo.getBackupIdentifier());
		String backupPrefix = backupIdentifierPrefix;
		// A file URI prefix is turned into a file system path first, so it can be compared with
		// identifiers that are plain paths.
		if (backupIdentifierPrefix.startsWith("file:/")) {
			URI uri = URI.create(FileSystemUtils.normalizeSeparators(backupIdentifierPrefix));
			backupPrefix = Path.of(uri).toString();
		}
		// The prefix is compared as an absolute path with normalized separators, matching
		// identifiers that the target reports as absolute paths.
		String absolutePrefix = FileSystemUtils.normalizeSeparators(Path.of(backupPrefix).toAbsolutePath().toString());
		return backupIdentifier.startsWith(absolutePrefix) && backupIdentifier.endsWith(backupIdentifierSuffix);
	}

	public boolean hasSameSuffixAsCurrentMelnevoInstance(BackupInfo backupInfo) {
		String backupIdentifier = FileSystemUtils.normalizeSeparators(backupInfo.getBackupIdentifier());
		// Only the suffix is checked here, so backups written to other locations by an instance
		// with the same suffix also match.
		return backupIdentifier.endsWith(backupIdentifierSuffix);
	}

	public String getBackupIdentifierPrefix() {
		return backupIdentifierPrefix;
	}

	public String getOutputUri() {
		return outputUri;
	}
}
